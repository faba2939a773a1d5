/*
 * Serves one portal document per request after checking that a user is signed in. process takes
 * its action and options from a SERVE_PARAMETERS request attribute or from the URI path, and
 * removes the SESSION parameter from the query string. A FILE parameter serves a file from the
 * content directory after expanding its macros. A URL parameter fetches a remote page. Otherwise
 * the document is found by numeric key, or by getDocumentGivenDecodedURI under several decodings,
 * then checked with canRead and validate and handed to a redirect, a special renderer or the
 * content-handler chain before the repository entry is streamed. doProxy, isCustomEnabled and
 * customGroup are static and shared by all requests.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.handler.content.ExternalQueryString;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.handler.content.ContentHandlerContextImpl;
import com.ca.portal.base.handler.content.ContentHandlerException;
import com.ca.portal.base.handler.content.ContentHandlerInfo;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.DefaultDocumentContext;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Custom;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryException;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.base.util.VariableURLUtility;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletContainerHelper;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.CharacterIO;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This class verifies a user has access to a document, and serves the document. 
 *
 * @see		PortalModule
 */
public class ServeModule implements PortalModule {
    
    private final static boolean DEBUG = false;

    // in/out constants
    public final static String CONTENTHANDLER = "CONTENTHANDLER";
    /**
     * When true, a record size of 0 sends an empty reply and a negative size streams the body
     * without a Content-Length. When false, the record size is always used as the length.
     */
    private static final boolean ASSUME_MULTIPLE_FILES = true;

    /**
     * Static, so one setting covers every request; setProxyAvailable changes it. When false,
     * serving a link whose record asks for proxying throws instead of redirecting to the proxy
     * module.
     */
    private static boolean doProxy = true;
    
    /**
     * Both values are read once when the class loads and change only through reloadCustom.
     */
    private static boolean  isCustomEnabled  = Custom.getInstance().isCustomEnabled();
    private static long     customGroup      = Custom.getInstance().getCustomWorkgroup();
    
    /**
     * The main process method that serves a document.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context) throws PortalException {
        String action = null;
        String option = null;
        String option2 = null;
        String option3 = null;

        // Opened only on the document-streaming path; the outer finally closes it if it is still
        // non-null, so the paths that close it themselves set it back to null.
        OutputStream out = null;  // defined later
        Translator translator = session.getTranslator();   // the translator
        User user = null;

        // Becomes true only when a forwarding module set the CONTENTHANDLER attribute to the
        // string "true". Without it, a request by numeric key is redirected instead of having its
        // content streamed here.
        boolean contentHandlerRequest = false;

        // Several steps below may set the length; this flag makes the first one win, so later
        // assignments are skipped.
        boolean contentLengthSet = false;  // If we've set the content length on a response.. don't do it again.

        // see if we get info from original request URI
        String[] params = ServletRequestUtility.getURIParameters(request);

        // Return the object requested.
        // Logic to handle URL parameters.
        ServeParameters extraParams = (ServeParameters)request.getAttribute("SERVE_PARAMETERS");
        // A forwarded SERVE_PARAMETERS object overrides path segments 1 and 2. option2 and option3
        // always come from the path. For example, a parameter array of length 3 gives action =
        // params[1] and option = params[2], and leaves option2 and option3 null.
        if (extraParams != null) {
            action = extraParams.getAction();
            option = extraParams.getOption();
        } else {
            if (params.length > 1)
                action = params[1];
            if(params.length > 2)
                option = params[2];
        }
        // Segments 3 and 4 are only used to rebuild a shortcut redirect further down.
        if(params.length > 3)
            option2 = params[3];

        if(params.length > 4)
            option3 = params[4];

        // A failure to load the user is logged and treated like a missing user, so the client gets
        // the error page below and no exception escapes.
        try {
            user = session.getUser();
        } catch(Exception e) {
            Log.log(e);
            user = null;
        }

        if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("[Debug:ServeModule:setParams]");

        // showError writes the page and the method returns normally; no exception reaches the
        // caller.
        if(user == null) {
            GlobalData.showError(response, translator.translate("User information not found."), session);
            return;
        }

        // rebuild the request URI, without the session id
        String uri = request.getRequestURI();
        // The rebuilt uri is used later for lookup by location (guessDocGivenURI) and for the
        // .iar/.e_i extension test, so it must carry the query string but not the session id.
        String queryString = request.getQueryString();

        if (queryString != null) {

            // Encoded forms of "&SESSION=" are normalized first so that the single lastIndexOf
            // search below finds the parameter however the client encoded it.
            queryString = BufferedReplacer.replace(queryString, "%26SESSION=", "&SESSION=", "g");
            queryString = BufferedReplacer.replace(queryString, "%26SESSION%3D", "&SESSION=", "g");
            queryString = BufferedReplacer.replace(queryString, "SESSION%3D", "SESSION=", "g");

            // we don't want sessionids in the uri
            int sessionLoc = queryString.lastIndexOf("SESSION=");

            // Everything from SESSION= to the end is cut, including any later parameters, and one
            // separator before it goes too when there is one. For example, "a=1&SESSION=x&b=2"
            // becomes "a=1", and "SESSION=x" becomes an empty string.
            if (sessionLoc != -1 ) {
                if (sessionLoc > 0)
                    queryString = queryString.substring(0,sessionLoc-1);
                else
                    queryString = queryString.substring(0,sessionLoc);
            }

            // An empty query leaves the uri without a trailing "?".
            if(queryString.length() != 0)
                uri = uri + "?" + queryString;
        }

        // if bypassTemplate is true, then don't put document
        // into portal template, just return it on its own
        boolean byPassTemplate = false;

        // FILE is tested before URL, and both are tested before the key-based path, so either
        // parameter takes the request away from document lookup.
        String fServe = Misc.getParameter(request, "FILE");
        String fURL   = Misc.getParameter(request, "URL");

        if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:object=" + action);

        // serve by file
        if(fServe != null) {
            if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:fServe=" + fServe);

            // if we are passed a frameset, append template
            if(fServe.equals("FRAMESET")){
                // Only FILE=FRAMESET together with FRAME is rewritten to a file in the session's
                // template directory. Without FRAME the literal "FRAMESET" stays and fails the
                // content-directory test below.
                String frame;
                if((frame = Misc.getParameter(request, "FRAME")) != null) {
                    fServe = GlobalData.contentDir + "templates/" + session.getTemplateKey() + "/" + frame;
                    byPassTemplate = true;
                }
            }

            // for security reasons we don't allow someone to
            // serve up documents foreign to CA-Portal or out of the
            // content directory
            boolean legal = true;

            // make sure there is no .. in the pathname
            while(fServe.indexOf("..") != -1) {
                    // Each pass turns every ".." into "." and the loop runs until none is left.
                    // For example, "...." becomes ".." and then ".".
                    fServe = BufferedReplacer.replace(fServe, "..", ".");
            }

            // The path must begin with contentDir, and the text after it must begin with one of
            // the six names below. Each test is a plain string prefix check.
            if(!fServe.startsWith(GlobalData.contentDir)) {
                
                legal = false;
            
            } else {
                
                // check for any invalid subdir under content dir
                String remainder = fServe.substring(GlobalData.contentDir.length());
            
                if(!(remainder.startsWith("docs")) &&
                   !(remainder.startsWith("html")) &&
                   !(remainder.startsWith("images")) &&
                   !(remainder.startsWith("java")) &&
                   !(remainder.startsWith("templates")) &&
                   !(remainder.startsWith("xml"))) {
                        legal = false;
                } else {
                    legal = true;
                }
            } // end of else
            
            // Rejected paths throw instead of writing an error page, so the caller decides how to
            // report them.
            if(!legal) 
                throw new PortalException("Unable to serve document " + fServe);
            
            String buff = null;
            // The whole file is read into memory and its macros are expanded with this session
            // before any output.
            try {
                // Read file and parse E-Macros
                
                buff = MiscIO.loadFileAsString(new File(fServe));
                buff = Emacro.parse(buff, session);
            } catch(IOException e) { 
                GlobalData.showError(response, translator.translate("IOException: {0}",  new String[] {e.getMessage()}), session);
                return;
            }

            if(!byPassTemplate) {
                // Only the exact tags "<BODY" and "<body" are searched, so other letter cases fall
                // back to offset 0 and the whole text is output.
                int offset = buff.indexOf("<BODY");
                if(offset < 0) {
                    // maybe it's lower case?
                    offset = buff.indexOf("<body");
                }
                    
                if(offset < 0) {
                    offset = 0;
                } else {
                    // This moves past the tag's closing '>'. If no '>' follows, indexOf gives -1
                    // and the +1 gives 0, so the full text is kept. For example, "<html><body
                    // x=1>Hi" leaves "Hi".
                    offset = buff.indexOf(">", offset) + 1;
                }
                // Only the body content goes into the portal page; the file path is passed as the
                // last argument.
                GlobalData.doOutputNoTemplate(response, buff.substring(offset), session, fServe);
            } else {
                GlobalData.doFrame(response, buff, session);
            }
            // The file branch always ends here, so the URL and key branches run only without FILE.
            return;
        }

        // serve by url
        if(fURL != null) {
            if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:fURL=" + fURL);
            StringBuffer textBuff = new StringBuffer();  // holds the html
            try {
                // A malformed URL raises MalformedURLException, an IOException, so it reaches the
                // error page in the catch below.
                URL url = new URL(fURL);
                URLConnection uc = url.openConnection();
                uc.setDoOutput(false);
                uc.setDoInput(true);

                // The connection is read-only, and HttpHeaders adds the configured request headers
                // before the first read.
                uc.setAllowUserInteraction(false);

                // set headers
                HttpHeaders.addHeaders(uc);

                // read in from server
                String s;
                // The reader uses the platform default charset, and readLine drops line
                // terminators, so the lines are joined with no separator.
                BufferedReader d
                  = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                while ((s = d.readLine()) != null) {
                    textBuff.append(s);
                }
                d.close();

                // make buff a single string
                String buff = textBuff.toString();

                // null out textBuff so we don't use it accidently later
                textBuff = null;

                // The same body extraction as in the file branch: text after the first "<BODY" or
                // "<body" tag, or the whole page when none is found.
                if(!byPassTemplate) {
                    int offset = buff.indexOf("<BODY");
                    if(offset < 0) {
                        // maybe it's lower case?
                        offset = buff.indexOf("<body");
                    }

                    if(offset < 0) {
                        offset = 0;
                     } else {
                        offset = buff.indexOf(">", offset) + 1;
                    }
                    GlobalData.doOutputNoTemplate(response, buff.substring(offset), session, fURL);
                } else {
                    GlobalData.doFrame(response, buff, session);
                }
            } catch(IOException e) {
                // Connection and read failures become an error page. The reader is not closed on
                // this path.
                GlobalData.showError(response, translator.translate("IOException: {0}",  new String[] {e.getMessage()}), session);
            }
        } else {
            // Only IOException is caught at this level. Other exceptions, including
            // PortalException, go to the caller after the finally block closes out.
            try{
                // make sure we received a filename to be served
                if(!action.equals("")) {
                    // An empty action is the bare serve path; the final else of this block
                    // redirects it to the explorer.
                    long tempDocKey;
                    boolean doMark = true;
                    boolean permissionDenied = false;
                    Document doc = null;
                
                    // if N, file was not just clicked on, just viewed
                    // so we don't need to check this copy of this file out
                    if(action.equals("N")) {
                        action = option;
                        doMark = false;
                    }
                
                    try {            
                        // A non-numeric action raises NumberFormatException, which sends the
                        // request into the by-location lookup below.
                        tempDocKey = Long.parseLong(action);
                        
                        // A null result skips this block and reaches the not-found check after the
                        // try.
                        doc = DocumentDbAdapter.getDocument(tempDocKey);

                        if(doc != null) {
                            // If it's a discussion board then redirect the user to it
                            if(doc.isDiscussion()) {
                                serveDiscussionDocument(doc, user, response);
                                return;
                                
                            // If it's a search then redirect the user to it
                            } else if(doc.isSearchCriteria()) {
                                serveSearchDocument(doc, user, request, response);
                                return;
                            
                            } else {
                                // When the flag is false, every remaining document type returns
                                // inside this block, through serveVariableURLDocument or
                                // sendRedirect. Only forwarded content-handler requests fall
                                // through to the serving code below.
                                contentHandlerRequest = "true".equals(request.getAttribute(CONTENTHANDLER));
                                if(!contentHandlerRequest) {
                                
                                    // A variableURL should stop here
                                    if("portal/variable-url".equals(doc.getDocumentRec().getMimeType())) {
                                        serveVariableURLDocument(doc, user, session, response);
                                        return;
                                    
                                    } else {
                                    
                                        // when hyperlinks are served by key, check the rights
                                        // here before redirecting
                                        if("true".equalsIgnoreCase(Local.getInstance().get("serve.hyperlinks.by.key"))) {
                                            
                                            // With serve.hyperlinks.by.key on, sendRedirect sends
                                            // links straight to their target, so read rights and
                                            // the object password are checked before the redirect.
                                            if(!user.canRead(doc)){
                                                // The flag lets the catch-all below rethrow this
                                                // exception instead of replacing it with the
                                                // not-found message.
                                                permissionDenied = true;
                                                throw new PortalException(translator.translate("You do not have permission to view the requested contents."));
                                            }

                                            if(!user.isAdmin()) {
                                                // A false result means validate already wrote the
                                                // password page, so nothing more may be written.
                                                if (!this.validate(doc.getObjectRec(), request, response, session)){
                                                    return;
                                                }
                                            }
                                        }
                                        sendRedirect(doc, response, session.getId());
                                        return;
                                    }
                                }
                            }
                        }
                    } catch(NumberFormatException nfe) {
                        // not an object id, look the document up by location.
                        // guessDocGivenURI will throw a portal exception if
                        // it cannot find a document
                        doc = guessDocGivenURI(uri, translator);
                        
                        // A document found by location is checked only for search and discussion
                        // here; every other type continues to the checks below.
                        if(doc.isSearchCriteria()){
                            serveSearchDocument(doc, user, request, response);
                            return;
                        }
                        else if(doc.isDiscussion()){
                            serveDiscussionDocument(doc, user, response);
                            return;
                        }
                    } catch(Exception e) {
                        // rethrow the permission denied we caught,
                        // otherwise report the document as not found
                        if(permissionDenied) {
                            // Only the permission error keeps its message. Any other failure in
                            // the try, including an exception from validate or from a redirect,
                            // becomes the not-found message.
                            throw (PortalException) e;
                        }
                        throw new PortalException(translator.translate("Document not found and is no longer available."));
                    }
                        
                    // This covers a key that matched no document.
                    if(doc == null) {
                        throw new PortalException(translator.translate("Document not found and is no longer available."));
                    } 

                    // Any value above -1 names the target object. The remaining path segments are
                    // kept in the redirect. For example, shortcut 42 with option "view" and an
                    // empty option2 redirects to serve/42/view.
                    long shortCut = doc.getDocumentRec().getShortcut();
                    if (shortCut > -1) {
                        // redirect to the shortcut target
                        if(option.length() > 0) {
                            if(option2.length() > 0) {
                                if(option3.length() > 0) {  
                                   response.sendRedirect(PathUtility.getServletRootPath()+"serve/"+ shortCut + "/"+ option +"/" + option2 +"/"+option3);
                                } 
                                else {
                                   response.sendRedirect(PathUtility.getServletRootPath()+"serve/"+ shortCut + "/"+ option +"/" + option2);
                                }
                            } 
                            else {
                                response.sendRedirect(PathUtility.getServletRootPath()+"serve/"+ shortCut + "/"+ option);                           
                            }
                        } else {
                            response.sendRedirect(PathUtility.getServletRootPath()+"serve/"+shortCut);
                        }
                        return;
                    }

                    // The referer only feeds the debug log.
                    String referer = request.getHeader("REFERER");  //might be HTTP_REFERER?
                    if (referer == null)
                       referer = request.getHeader("HTTP_REFERER");

                    if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("Referer: " + referer);

                    // This is the main read check for documents found by location and for
                    // forwarded requests. Admins skip validate, which may stop the request by
                    // writing a password page.
                    if(!user.canRead(doc))
                        throw new PortalException(translator.translate("You do not have permission to view the requested contents."));

                    // If not super admin, perform authorization checks (potentially need to get a password)
                    if(!user.isAdmin() && !this.validate(doc.getObjectRec(), request, response, session)) {
                        return;
                    }
                    
                    // The MIME type from the record selects the branch below. The handler chain
                    // later may replace it in the context.
                    String docType = doc.getDocumentRec().getMimeType();
                    if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:doctype=" + docType);

                    // The counter and the transaction log entry are written before the type
                    // dispatch, so folders and redirect-only types are also counted and logged.
                    // The timestamp is in seconds.
                    GlobalData.documentsServed++;
            
                    // Create a transaction record.
                    TransLogRecDbAdapter.insert(System.currentTimeMillis() / 1000L, TransLogRec.CONTENT_SERVED_ACTION, doc.getDocumentRec().getFileName(), session.getUserKey(), doc.getObjectKey());

                    // Folders go to the explorer listing. IQ documents are redirected to the FILE
                    // branch of this method with mount plus location plus key, so that path must
                    // pass the content-directory checks there.
                    if(doc.getObjectType() == ObjectRec.TYPE_FOLDER) {
                        response.sendRedirect(PathUtility.getServletRootPath()+"explorer/listfolder/" + doc.getObjectKey());
                        return;
            
                    } else if(docType.equals("iacs/iqdoc")) {
                        // serve up an IQ document
                        // we redirect to serve to get the correct 
                        // location for that file
                        response.sendRedirect(PathUtility.getServletRootPath()+"serve?FILE=" + URLEncoder.encode(Mount.getMount(doc.getDocumentRec().getMountPointer()) + doc.getDocumentRec().getLocation()+"/"+doc.getObjectKey()));
                        return;
                    }
                    else if (docType.equalsIgnoreCase("portal/dynamic-content")) {
                        // handle dynamically generated html 
                        DynamicContentScheduleAdapter nc = null;
                        // If loading the preferences throws, the exception is only logged and the
                        // variable stays null.
                        Preferences dynamicContentHashmap = null;
                        
                        try {
                            // The preferences are stored per document key and user key.
                            dynamicContentHashmap = PreferencesRecDbAdapter.load(doc.getObjectKey(), session.getUserKey(), null);
                        } catch (Exception e) {
                            Log.log(e);
                        }
                        
                        String names [] = dynamicContentHashmap.getNames();
                        HashMap preferences = new HashMap();

                        String value = "";
                        // The rendered view posts its settings back to this workplace URL for the
                        // same object key.
                        String postHandler = PathUtility.getServletRootPath()+"workplace/saveconfig/" + doc.getObjectKey() + "/save";
                        // Every stored name is copied into a plain HashMap, the form
                        // getComponentView takes.
                        for (int i=0; i<names.length; i++) {
                            value = (String) dynamicContentHashmap.get(names[i]);
                            preferences.put(names[i], value);
                        }
                        
                        try {
                            try {
                                // A missing element is reported as the usual not-found message.
                                nc = ElementManager.getInstance().getElement(doc.getObjectKey(), doc.getFileName());
                            } catch (Exception e) {
                                throw new PortalException(translator.translate("Document not found and is no longer available."));
                            }
                            
                            // The dynamic view is rendered for this user's context and written
                            // without the portal template.
                            String content = nc.getComponentView(session.getUserContext(),preferences,postHandler);
                            GlobalData.doOutputNoTemplate(response, content, session, false, doc.getFileName());
                            return;
                        } catch (PortalException pe) {
                            // PortalException passes to the caller unchanged. Any other exception
                            // is only logged, and the request ends with no further output from
                            // this method.
                            throw pe;
                        } catch (Exception e) {
                            Log.log(e);
                        }
                    }    
                    else if (docType.equalsIgnoreCase("portal/rss-url")) {
                        // RSS and preparsed URLs both get their bytes from
                        // ScheduledContentManager. Only the preparsed call passes the session
                        // along.
                        serveRSSURLDocumement(doc, user, response);
                        return;
                    }
                    else if (docType.equalsIgnoreCase("portal/preparsed-url")) {
                        servePreparsedURLDocument(doc, user, response, session);
                        return;
                    }    
                    else if (docType.equalsIgnoreCase("portal/variable-url")) {
                        // The variable-URL test in the key branch only runs for requests without
                        // the flag. This one covers documents found by location and forwarded
                        // requests.
                        serveVariableURLDocument(doc, user, session, response);
                        return;
                    }                        
                    else if(doc.isLink() && (doc.getDocumentRec().getProxy() == 1)) {
                        long objectid = doc.getObjectKey();
                        String filename = doc.getFileName();
                        StringBuffer redirectURL = new StringBuffer();
                        redirectURL.append(PathUtility.getServletRootPath()).append("proxy/").append(objectid).append("/").append(filename);
                        response.sendRedirect(redirectURL.toString());
                        return;
                    } else {
                        // The handle name comes from the option segment, and the handler manager
                        // uses it to pick a handler.
                        String handleTypeName = option;
                        // Attempt to decode the handleName argument
                        try {
                            // The one-argument decode uses the platform default charset. A null
                            // option makes it throw, so the name stays null.
                            handleTypeName = URLDecoder.decode(handleTypeName);
                        } catch(Exception e) {
                            // keep the undecoded name
                        }
                    
                        // The context wraps the document, the user context, the handle name and
                        // the live request and response. Handlers may change its MIME type, file
                        // name, handle name and input stream.
                        ContentHandlerContextImpl ctx = new ContentHandlerContextImpl(new DefaultDocumentContext(doc), session.getUserContext(), handleTypeName, request, response);
                    
                        // Check to see if there is a handler for the request
                        // and if it modifies the input stream
                        boolean handled = true;
                        // Records whether any handler changed the context. This later turns off
                        // the 304 reply, the repository length and the zip step, and for forwarded
                        // requests it causes a redirect.
                        boolean hasBeenHandled = false;

                        // Any exception from the chain is logged and the request ends without
                        // output from this method.
                        try {
                            // Several handlers may run on the same document context,
                            // so keep handling until one serves the content or the
                            // context stops changing.
                            while(handled) {
                    
                                // The name, MIME type and file extension are taken before each
                                // round so the loop can tell whether the context really changed.
                                String lastHandleName = ctx.getHandleTypeName();
                                String lastHandleType = ctx.getDocumentCtx().getMimeType();
                                String lastHandleFileExt = "";
                                int idx;
                                // The extension keeps its dot. A leading dot, as in ".profile",
                                // gives index 0 and counts as no extension.
                                if( 0 < (idx = ctx.getDocumentCtx().getFileName().lastIndexOf('.')) ) {
                                    lastHandleFileExt = ctx.getDocumentCtx().getFileName().substring(idx);
                                }
                             
                                // A true result means a handler wrote the whole response, so the
                                // method returns and the document is counted a second time.
                                if(GlobalData.contentHandlerManager.handleContent(ctx, request, response)) {
                                    if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:object=" + action + " handled by content handler");
                                    GlobalData.documentsServed++;
                                    return;
                                }
                                
                                // if we got a ctx back and a filter was used but we did not return
                                handled = ctx.getHandled();
                    
                                // If the handle name, MIME type and extension all match the
                                // previous round, another round would see the same input, so the
                                // loop stops. For example, a change from "a.txt" to "a.html"
                                // differs in extension and runs the chain again.
                                if(handled) {
                                    hasBeenHandled = true;
                                    if (lastHandleName.equals(ctx.getHandleTypeName()) && lastHandleType.equals(ctx.getDocumentCtx().getMimeType()) &&
                                        ( 0 < (idx = ctx.getDocumentCtx().getFileName().lastIndexOf('.'))  
                                          ? lastHandleFileExt.equals(ctx.getDocumentCtx().getFileName().substring(idx))
                                          : lastHandleFileExt.equals("") )) {
                                        break;
                                    }
                                }
                                if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:object=" + action + " handled by content handler");
                            }
                        } catch(ContentHandlerException che) {
                            Log.log(che);
                            return;
                        } catch(Exception e) {
                            Log.log(e);
                            return;
                        }

                        // A forwarded request whose context was changed is redirected to the
                        // document's own URL instead of being streamed here.
                        if(contentHandlerRequest && hasBeenHandled) {
                            sendRedirect(doc, response, session.getId());
                            return;
                        }

                        File tempZipFile = null;
                        RepositoryEntry entry = null;
                        long lastMod;
                        boolean justHead;
                        boolean zipFile;

                        String filename = doc.getObjectName();

                        // get file from repository
                        try {
                            // A lookup failure is only logged. Links don't need the entry; for
                            // other documents a null entry throws below.
                            entry = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(doc);
                        } catch (RepositoryException re) {
                            Log.log(re);
                        }
                        
                        if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) 
                            Log.log("ServeModule:process:serving content:" + 
                                Mount.getMount(doc.getDocumentRec().getMountPointer()) + 
                                doc.getDocumentRec().getLocation()+"/"+doc.getObjectKey());

                        // default
                        justHead = false;
                        zipFile = false;

                        // Links never stream content; they return after a redirect. The output
                        // stream opened here is closed by the outer finally.
                        if (doc.isLink()) {
                            out = new BufferedOutputStream(response.getOutputStream());
                            // Any non-zero proxy value goes through the proxy module. The
                            // link-with-proxy-1 branch above has already returned, so other
                            // non-zero values reach this point.
                            if (doc.getDocumentRec().getProxy() != 0) {
                                //this does nothing.
                                String filename2 = ctx.getDocumentCtx().getFileName();
                
                                // send server proxy redirect browser
                                String redirectURL = PathUtility.getServletRootPath()+"proxy/" + doc.getObjectKey() + "/" + doc.getDocumentRec().getFileName();
                                boolean proxyEnabled = true;

                                // This depends on the shared static flag that setProxyAvailable
                                // sets.
                                if (doProxy){
                
                                    response.sendRedirect(redirectURL);

                                }else
                                    throw new PortalException(translator.translate("Unable to proxy link, proxy not configured."));
                            } else{
                                // The link target is read from the handler context, so a handler
                                // may have rewritten it.
                                String filename2 = ctx.getDocumentCtx().getFileName();
                                if  (filename2.startsWith("file:///")) {
                                    sendMetaRedirect(filename2, response);
                                } else {
                                    response.sendRedirect(filename2);
                                }
                            }
                            return;
                        }

                        // From here on the entry is non-null, so the null checks on it below
                        // always pass.
                        if(entry == null) 
                            throw new PortalException(translator.translate("Object Not Found: {0}",  new String[] {doc.getObjectName()}));

                        // GET streams the body. HEAD is answered with 501. Other methods, such as
                        // the password form's POST, only get headers unless the form's hidden
                        // pwBypass field is present; in that case the body is streamed.
                        if(request.getMethod().equalsIgnoreCase("get")) {  // get data and send(send also header)
                            justHead = false;
                        } 
                        else if(request.getMethod().equalsIgnoreCase("head")) { // send header only
                            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);  // we had NOT_IMPLEMENTED
                            return;
                        } else {
                            if ((Misc.getParameter(request, "pwBypass"))==null)
                                justHead = true; 
                        }

                        // OK is set first; the cache check and the header-only path may replace it
                        // with 304.
                        response.setStatus(HttpServletResponse.SC_OK);

                        lastMod = System.currentTimeMillis();

                        if(entry != null) {
                            // The entry's time replaces the current-time default and becomes the
                            // Last-modified header.
                            lastMod = entry.getLastModified();
                        }
                        // getDateHeader returns -1 when the header is absent. Both times are
                        // compared in whole seconds because HTTP dates carry no milliseconds. For
                        // example, 5123 ms and 5000 ms both give 5, so a 304 is sent.
                        long ifModSince = request.getDateHeader("If-Modified-Since");

                        // let the browser use its cached copy of an unchanged, unhandled document
                        if(ifModSince != -1 && (ifModSince/1000) == (lastMod/1000) && !hasBeenHandled) {
                            // A document changed by a handler never gets a 304, because its output
                            // may differ from the stored entry.
                            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);  // 304
                            justHead = true;
                        }

                        // The type comes from the handler context, so a converted document is sent
                        // with the converted type.
                        String contentType = ctx.getDocumentCtx().getMimeType();
                        // setLangHeaders runs before the explicit content type, which is set only
                        // for text/html.
                        GlobalData.setLangHeaders(response, contentType, session);

                        if ("text/html".equals(contentType))
                                response.setContentType(contentType);
        
                        /*
                         * For Netscape 7 outside the ja and zh locales, plain text that is
                         * not UTF-8 is sent with an explicit ISO-8859-1 charset.
                         */
                        if ("text/plain".equals(contentType)  &&
                                ((request.getHeader("User-Agent")).indexOf("Netscape/7")) > 0 && 
                                (!Local.getInstance().get("host.locale").equals("ja") )   && 
                                (!Local.getInstance().get("host.locale").equals("zh") )   && 
                                (!Local.getInstance().get("host.locale").equals("zh_TW")) ){
                            // The whole entry is read into memory to test it for UTF-8. Reading
                            // uses up the stream, so the entry is fetched again right after.
                            try {
                                // When the sample is not valid UTF-8, the reply is labeled
                                // ISO-8859-1.
                                byte[] samplebuf = com.ca.portal.util.io.CharacterIO.readAsBytes(entry.getInputStream());
                                if (!com.ca.portal.util.io.CharacterIO.checkUTF8(samplebuf)){
                                    response.setContentType(contentType + " ;charset=ISO-8859-1");
                                }
                                // the sample consumed the stream, fetch the entry again
                                entry = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(doc);
                            } catch (RepositoryException re) {
                                Log.log(re);
                            }
                        }
                        // Three header forms depend on the user agent. The first matched version
                        // gets an RFC 2183 attachment with an URL-encoded, us-ascii-tagged
                        // filename* value. Agents without either of the two older version tokens
                        // get a plain attachment filename. Agents with one of those tokens get an
                        // inline filename only when encode.urls is "false", and otherwise no
                        // disposition header.
                        String userAgent = request.getHeader("User-Agent");
                        // see RFC 2183 for the format of the Content-Disposition header
                        if (userAgent.indexOf("Netscape/7") > 0)
                        {
                                // The single-argument encode uses the platform default charset for
                                // non-ASCII names.
                                response.setHeader("Content-Disposition", "attachment; filename*=us-ascii''"+URLEncoder.encode(doc.getDocumentRec().getFileName()));
                        }     
                        else if(userAgent.indexOf("MSIE 5") ==-1 && userAgent.indexOf("MSIE 6") ==-1)
                            response.setHeader("Content-Disposition", "attachment; filename="+doc.getDocumentRec().getFileName());
                        else{
                            // Internet Explorer 5 and 6 get an inline disposition
                            // with the file name in its native encoding
                            if ("false".equals(Local.getInstance().get("encode.urls")))
                            {
                                // The name is turned into bytes (Shift_JIS for a Japanese host
                                // locale, the platform default otherwise), and the bytes are read
                                // back as ISO-8859-1, so the header carries those raw bytes one
                                // char per byte.
                                if ("ja".equalsIgnoreCase(Local.getInstance().get("host.locale")))
                                    response.setHeader("Content-Disposition", "inline; filename="+new String(doc.getDocumentRec().getFileName().getBytes("Shift_JIS"),"8859_1"));
                                else
                                    response.setHeader("Content-Disposition", "inline; filename="+new String(doc.getDocumentRec().getFileName().getBytes(),"8859_1"));                                                        
                            }                                	

                        }


                        // This stream, not a writer, carries the body, so the bytes reach the
                        // client without charset conversion.
                        out = new BufferedOutputStream(response.getOutputStream());

                        // A header-only reply always sets length 0 first and marks it set. The
                        // repository-length step that follows is therefore skipped, and the reply
                        // ends as 304 with an empty body.
                        if(justHead) {
                            if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:justHead:" + justHead);
                            // set the content length
                            if(!contentLengthSet) {
                                response.setContentLength(0);
                                contentLengthSet = true;
                            }

                            if(entry != null && !contentLengthSet){
                                response.setContentLength((int)entry.getContentLength());
                                contentLengthSet = true;
                            }
        
                            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                        } else {

                            // See if we need to zip up a file 
                            if(zipFile  && !hasBeenHandled) {
                                // When zipping is on and no handler changed the context, the
                                // content is zipped into a temp file that is streamed and deleted
                                // below.
                                try {
                                    String fName = ctx.getDocumentCtx().getFileName();
                                    tempZipFile = zipUp(entry.getInputStream(), fName);
                                } catch(Exception e) { Log.log(e); }
                            }

                            // The repository length and Last-modified are sent only for unchanged
                            // content. Because this sets the flag, the document-size step below
                            // only sets a length for content a handler changed.
                            if(!hasBeenHandled) {
                                // content length defaults to what the repository said it was
                                try {
                                    // The cast to int keeps only the low 32 bits of the size. Any
                                    // failure here is ignored and the body is sent without a
                                    // length.
                                    if(!contentLengthSet) {
                                        response.setContentLength((int)entry.getContentLength()); 
                                        contentLengthSet = true;
                                    }
                                } catch (Exception e) {}
                                response.setDateHeader("Last-modified", lastMod);
                            }

                            // The temp zip file is streamed in place of the entry. Read errors are
                            // dropped without logging.
                            if (zipFile && !hasBeenHandled) {
                                try {
                                    BufferedInputStream in 
                                        = new BufferedInputStream(new FileInputStream(tempZipFile));
                                    try {
                                        DataPump.pump(in, out);
                                    } finally {
                                        in.close();
                                    }
                                    out.flush();
                                    out.close();
                                } catch (IOException e) {
                                    // don't worry about it!                                            
                                }
                            } else {
                                // The uri extensions .iar and .e_i stream from the handler
                                // context's input. Every other request streams the repository
                                // entry, even after a handler changed the context.
                                try {
                                    // Stream straight to the user
                                    if(uri.endsWith(".iar") || uri.endsWith(".e_i")) {
                                        // Read from the handler context
                                        BufferedInputStream in = 
                                            new BufferedInputStream(ctx.getDocumentCtx().getInputStream());
                                        try {
                                            DataPump.pump(in, out);
                                        } finally {
                                            in.close();
                                        }
                                        out.flush();
                                        out.close();
                    
                                    } else {
                                        // doc is non-null on this path, so only the record check
                                        // decides whether its size is used.
                                        if (doc!=null)
                                        {
                                            DocumentRec drec = doc.getDocumentRec();
                                            if (drec!=null)
                                            {
                                                // For example, size 2048 sets Content-Length 2048 if
                                                // no earlier step set it. Size 0 sends an empty 200.
                                                // A negative size streams the entry with no length.
                                                long size = drec.getDocSize();
                                                if ((size>0) || (!ASSUME_MULTIPLE_FILES))
                                                {
                                                    if(!contentLengthSet) {
                                                        response.setContentLength((int)size);
                                                        contentLengthSet = true;
                                                    }
                                                }
                                                // special case for empty files:
                                                // close the stream and return
                                                else if (size==0)
                                                {
                                                    // Status and length are set again so the empty file
                                                    // is answered as 200 with length 0, whatever was set
                                                    // above.
                                                    response.setStatus(HttpServletResponse.SC_OK);
                                                    response.setContentLength(0);
                                                    contentLengthSet = true;
                                                    out.flush();
                                                    out.close();
                                                    return;
                                                }
                                            }
                                        }
                                        // The entry stream is closed in the finally even if
                                        // pumping fails.
                                        BufferedInputStream in = 
                                            new BufferedInputStream(entry.getInputStream());
                                      
                                        try {
                                            DataPump.pump(in, out);
                                        } finally {
                                            in.close();
                                        }
                                        out.flush();
                                        out.close();
                                    }

                                } catch(Exception e) {
                                    // post a notice inside the output html stream
                                    try {
                                        // An error is written into the same output stream as an
                                        // HTML notice. If that fails too, for example because the
                                        // stream is already closed, both exceptions are logged.
                                        showError(doc, translator, response, out, e, session.getTemplateKey());
                                        return;
                                    } catch(Exception showEx) {
                                        Log.log(e);
                                        Log.log(showEx);
                                    }
                                }
                            }

                            // Clearing out keeps the outer finally from closing a stream that was
                            // closed above.
                            out = null;
                            // The temp zip file is removed after it has been streamed.
                            if (zipFile && !hasBeenHandled) {
                                zipFile = false;
                                tempZipFile.delete();
                            }
                            if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("ServeModule:process:file has been served");
                        }
                    }
                } else {
                    // nothing to serve, go to the explorer
                    response.sendRedirect(PathUtility.getServletRootPath()+"explorer");                       
                }
            } catch(IOException e) {
                // The error page is written only when no Content-Type header has been set, because
                // once headers are set a response has begun.
                Log.log(e);
                if(!response.containsHeader("Content-Type")) {
                    GlobalData.showError(response, e.getMessage(), session);
                }
            } finally {
                // This closes the stream left open by the link and header-only paths and by early
                // returns or exceptions.
                if(out != null) {
                    try {
                        out.close();
                    } catch(IOException e) {
                        Log.log(e);
                    }
                }
            }
        }

        if(GlobalData.debugMod(DefaultPortalConstants.MOD_SERVE)) Log.log("[Debug:ServeModule:process:exit]");
        return;
    }


    /*
        Try numerous things to get an (as accurate as possible) document.  This
        avoided coding a page that depended on the encoding of the original URI.
        @param uri - The uri used to request the document.
        @param translator - The translator to be used for error messages.
    */
    private Document guessDocGivenURI( String uri, Translator translator ) throws PortalException {

        // Tries up to six lookups, each only when all earlier ones found nothing. For each later
        // step, a thrown exception means not found, so the next step still runs.
        Document doc = null;

        String repairedURL = uri;
        try {
            // A failed repair keeps the raw uri.
            repairedURL =  ServletContainerHelper.repairURL( repairedURL );
        } catch( Exception e ) {}
 
        // Try to find using the repaired URL, if there.
        doc = getDocumentGivenDecodedURI(repairedURL);

        // In case we have %XX encodings in the name.
        if(doc==null) {
            // This plain URL decode is not guarded, so an IllegalArgumentException from a
            // malformed escape leaves the method.
            String decodedURI = URLDecoder.decode( repairedURL );
            doc = getDocumentGivenDecodedURI(decodedURI);

        }
        
        // note it may have been decoded twice.
        if(doc==null) {

            try {
                // encodingDecode also picks a charset for the decoded bytes, which suits names
                // that were decoded once already.
                doc = getDocumentGivenDecodedURI(encodingDecode(repairedURL) );
            } catch (Exception ignoreme) {
                doc = null;
            }
        }
        
        // decode only the part starting at file:/
        if(doc==null) {
            try {
                // With no "file:/" in the URL, indexOf gives -1 and substring throws, which the
                // catch turns into a miss. For example, "/p/serve/file:/a%20b" decodes only
                // "file:/a%20b".
                int index = repairedURL.indexOf("file:/");
                String rightSide = repairedURL.substring(index);
                String leftSide = repairedURL.substring(0,index);
                rightSide = encodingDecode(rightSide);
                String newRepairedURL = leftSide + rightSide;
                doc = getDocumentGivenDecodedURI(newRepairedURL);

            } catch (Exception ignoreme) {
                doc = null;
            }
        }

        // try decoding a url repaired without encoding
        if (doc == null) {
            try {
                // This repairs the original uri again with the second repairURL argument false
                // before decoding.
                doc = getDocumentGivenDecodedURI(encodingDecode(ServletContainerHelper.repairURL( uri, false )) );
            } catch (Exception ignoreme) {
                doc = null;
            }
        }

        // try URL decoding of variable_url arg
        if (doc == null) {
            try {
                // This last decode maps each escape to one char with no charset step.
                doc = getDocumentGivenDecodedURI(variableUrlDecode(repairedURL));
            } catch (Exception ignoreme) {
                doc = null;
            }
        }
        
        // Really can't find it!
        if(doc==null) {
            // Only a lookup that misses under all six forms reaches this exception.
            throw new PortalException(translator.translate("Document not found and is no longer available."));
        }

        return doc;
    }
     
    /*
        Get the contentname as portal uses it from the rest of the URI path.
        This is everything after the object ID like:

        /Game/Pac/man.html

    */
    private static String getContentNameFromURI( long objectKey, String uri ) {
    
        // Decoding failures keep the raw uri. The result is the text after the first occurrence of
        // the key's digits plus one separator char. For example, key 12 and
        // "/portal/serve/12/Game/Pac/man.html" give "Game/Pac/man.html", and a uri without the
        // digits gives an empty string.
        String decodedURI = uri;
        try {
            decodedURI = URLDecoder.decode( uri );
        } catch (Exception e) {}
    
        String objectKeyStr = String.valueOf(objectKey);
        int start = decodedURI.indexOf(objectKeyStr);
        if( start == -1 ) {
            return "";
        }
        
        String contentName = decodedURI.substring(start + objectKeyStr.length() + 1 );
        return contentName;
        
        
    }

    /*
        Get the filename from the contentname.
    */
    private static String getFileNameFromURI( String contentName ) {
    
        // Returns the text after the last slash with "%20" turned into spaces. For example,
        // "Game/my%20man.html" gives "my man.html". A name without a slash is returned unchanged,
        // with no "%20" replacement.
        int lastSlash = contentName.lastIndexOf("/");
        if( lastSlash == -1 ) {
            // assume its a filename
            return contentName;
        }
        
        String filename = contentName.substring(lastSlash + 1);
        return StringUtil.replaceAll ( filename, "%20", " " );

    }
  
  /**
   * Reloads both custom settings from Custom so later requests see the new values.
   */
  public static void reloadCustom(){  isCustomEnabled  = Custom.getInstance().isCustomEnabled();
                                      customGroup      = Custom.getInstance().getCustomWorkgroup();
  } 
  
  
    /**
     * Zips the given stream into a temporary file under the install temp directory.
     */
    private File zipUp(InputStream is, String fileName) 
        throws FileNotFoundException, IOException {

        // The archive is created in the install temp directory and the caller must delete it. The
        // returned file is complete only after the finally closes the zip stream, which writes the
        // archive's end records.
        File zipFile = File.createTempFile("temp_", "", 
                                           new File(GlobalData.installDir + "temp"));
        ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zipFile));

        // Zip entry names use '/', so platform separators are converted before the entry is
        // created.
        fileName = fileName.replace(File.separatorChar, '/');

        ZipEntry ze = new ZipEntry(fileName);
        // -1 selects the deflater's default compression level.
        os.setLevel( -1 );
        os.putNextEntry(ze);

        int len = 0;
        byte[] buf = new byte[1024];

        try {
            // Copies in 1024-byte chunks until read returns zero or less. Both streams are closed
            // even when a write fails.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            return zipFile;
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException ignore) { }
            try {
                if(os != null) {
                    os.close();
                }
            } catch (IOException ignore) { }
        }
    }



    /**
     * The stored bytes for this document are decoded with the platform default charset and written
     * through the response writer as text/html. Every failure is only logged, so the caller may
     * return with nothing sent.
     */
    private void serveRSSURLDocumement(Document doc, User user, HttpServletResponse response) {
        try {
            byte[] b = null;
            b = ScheduledContentManager.getInstance().getContentForDocument(doc.getObjectKey());
            String stringFromBytes = new String(b);
            
            String mimeType = "text/html";  
            GlobalData.setLangHeaders(response, mimeType, null);
            PrintWriter out = response.getWriter();
            out.write(stringFromBytes);
            out.close();
            
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Calls the session-taking overload with a null session.
     */
    private void servePreparsedURLDocument(Document doc, User user, HttpServletResponse response) {
       servePreparsedURLDocument(doc, user, response, null); 
    }
    
    /**
     * Like the RSS case, except the session goes to ScheduledContentManager along with the key.
     * Failures are only logged.
     */
    private void servePreparsedURLDocument(Document doc, User user, HttpServletResponse response, PortalSession portalsession) {
        try {
            byte[] b = null;
            b = ScheduledContentManager.getInstance().getContentForDocument(doc.getObjectKey(), portalsession);
            String stringFromBytes = new String(b);
            
            String mimeType = "text/html";  
            GlobalData.setLangHeaders(response, mimeType, null);
            PrintWriter out = response.getWriter();
            out.write(stringFromBytes);
            out.close();
            
        } catch (Exception e) {
            Log.log(e);
        }
    }
    
    /**
     * The document's file name holds the URL pattern, and VariableURLUtility fills it in for this
     * user and session. Proxied documents get the proxy/<key>/ prefix. The use.meta.redirect
     * setting picks a meta refresh or a Location redirect. A blank pattern throws, which the catch
     * logs, so nothing is sent.
     */
    private void serveVariableURLDocument(Document doc, User user, PortalSession session, HttpServletResponse response) {
        try {
            String url = doc.getFileName();
            if ( (url != null) && !(url.trim()).equals("")) {
                String redirectURL;
                redirectURL = VariableURLUtility.getPersonalURL(url, user, session); 
                                                
                if(doc.getDocumentRec().getProxy() == 1) {
                    long objectid = doc.getObjectKey();
                    StringBuffer redirectProxyURL = new StringBuffer();
                    redirectProxyURL.append(PathUtility.getServletRootPath()).append("proxy/").append(objectid).append("/").append(redirectURL);
                    redirectURL = redirectProxyURL.toString();
                    if ("true".equals(Local.getInstance().get("use.meta.redirect")))
                        sendMetaRedirect(redirectURL,response);
                    else
                        response.sendRedirect(redirectURL);
                } else {
                    if ("true".equals(Local.getInstance().get("use.meta.redirect")))
                        sendMetaRedirect(redirectURL,response);                
                    else
                        response.sendRedirect(redirectURL);
                }
                
            } else
                throw new PortalException();
        } catch (Exception e) {
            Log.log(e);
        }
    }
                                                        
    /**
     * Loads the stored SEARCH preference for the document with user key -1 and redirects to the
     * search module with it URL-encoded as the query. A missing preference gives an empty query.
     * showtemplate=true is passed on. Every failure is only logged.
     */
    private void serveSearchDocument(Document doc, User user, HttpServletRequest request, HttpServletResponse response) throws PortalException {
            
        String queryString = "";
        Preferences prefs = null;
        String urlString = "";
        try {
            prefs = PreferencesRecDbAdapter.load(doc.getObjectKey(), -1, "SEARCH");
            
            // make sure to URL encode queryString
            queryString = (String)prefs.get("SEARCH");
            if(queryString != null) {
                queryString = URLEncoder.encode(queryString);
            } else {
                queryString = "";
            }

            // showtemplate indicates whether search results are shown in a new
            // template or using the current template
            String showTemplate = Misc.getParameter(request, "showtemplate");
            
            if (showTemplate!=null && showTemplate.equalsIgnoreCase("true")) {            
                urlString = PathUtility.getServletRootPath()+"search/execute?served=true&query=" + queryString + "&showtemplate=true";
            } else {                        
                urlString = PathUtility.getServletRootPath()+"search/execute?served=true&query=" + queryString;
            }
            response.sendRedirect(urlString);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * A discussion shortcut opens its target's board, and anything else opens its own key.
     * Redirect failures are only logged.
     */
    private void serveDiscussionDocument(Document doc, User user, HttpServletResponse response) throws PortalException {
        long docToServe = doc.getObjectKey();
        if(doc.isShortcut()) {
            docToServe = doc.getDocumentRec().getShortcut();
        }
        try {
            String urlString = PathUtility.getServletRootPath()+"discussion/" + docToServe;
            response.sendRedirect(urlString);
        } catch (Exception e) {
            Log.log(e);
        }

    }
    
    // Based on Decoded URI, check Persistence store for the appropriate Document.
    private Document getDocumentGivenDecodedURI(String decodedURI) throws PortalException {

        // Looks up by the path after the first slash that follows the servlet root path. For
        // example, root "/portal/" (length 8) and "/portal/serve/Game/man.html" give
        // "Game/man.html".
        Document aDocument=null;
        String URIAfterServe=null;
        String URIAfterQueryStripped=null;
        
        int portalPathLength = PathUtility.getServletRootPath().length();
        // The slash search starts at the root path's length and assumes the URI begins with that
        // root.
        int indexOfSlashAfterServe = decodedURI.indexOf("/",portalPathLength);

        // position of a query string after the path
        int startOfQuery = decodedURI.indexOf("?", indexOfSlashAfterServe);
        
        if( indexOfSlashAfterServe == -1 ) {
            return null;
        }

        URIAfterServe = decodedURI.substring( indexOfSlashAfterServe + 1);
        aDocument = DocumentDbAdapter.getDocument(URIAfterServe);
        if(aDocument==null) {
            // Possibly UTF-8 misinterpreted... try conversion back
            aDocument = DocumentDbAdapter.getDocument(convertFromUTF8(URIAfterServe));
            // The query is dropped only after both full-path lookups fail, and then the plain and
            // UTF-8-repaired forms are tried again.
            if(aDocument==null && startOfQuery != -1) { // Check to see if query is on the end...
                URIAfterQueryStripped = decodedURI.substring(indexOfSlashAfterServe + 1, startOfQuery);
                aDocument = DocumentDbAdapter.getDocument(URIAfterQueryStripped);
                if(aDocument==null) {
                    // Possibly UTF-8 misinterpreted... try conversion back
                    aDocument = DocumentDbAdapter.getDocument(convertFromUTF8(URIAfterQueryStripped));
                    if (aDocument==null) {
                        // at this point assume there are no valid URIs in here.
                        return aDocument;
                    }
                }
                
                // The document was only found without the query string, so accept
                // it only if one of its content handlers takes an external query string.
                String extension = "";
                int idx;
                if( 0 < (idx = aDocument.getFileName().lastIndexOf('.')) ) {
                    extension = aDocument.getFileName().substring(idx);
                }
            
                // A document matched only without its query string is accepted only when a handler
                // for its extension implements ExternalQueryString. With no handlers, or none of
                // that kind, the lookup counts as a miss.
                ArrayList hdlrs = GlobalData.contentHandlerManager.getContentHandlers(aDocument,extension);
                if (hdlrs == null) {                    
                    return null;
                }
                for(int i=0; i<hdlrs.size(); i++) {
                    ContentHandlerInfo handlerInfo = (ContentHandlerInfo) hdlrs.get(i);
                    if (handlerInfo.getContentHandler() instanceof ExternalQueryString) {
                        return aDocument;
                    }
                }                
                return null;
            }
            return aDocument;
        }
        return aDocument;
    }

    /**
     * Re-encodes the string in the licensed server language's encoding and reads those bytes as
     * UTF-8, which undoes a UTF-8 byte sequence that was decoded in the server encoding. An
     * unsupported encoding returns the input unchanged.
     */
    private String convertFromUTF8(String utf8String) {
        try {
            String serverEncoding = EncodingManager.getEncodingFromLocaleString( 
                            LicensedLanguageController.getLicensedServerLanguage());

            String localString = new String( utf8String.getBytes( serverEncoding ), "UTF-8" );
            return localString;    
        } catch (java.io.UnsupportedEncodingException uee) { return utf8String;
        }
    }

    /**
     * Returns the static flag shared by all requests.
     */
    public static boolean getProxyAvailable(){
    	return doProxy;
    }

	/**
	 * Changes proxy behavior for all later requests, since the field is static.
	 */
	public static void setProxyAvailable(boolean doProxy){
    	ServeModule.doProxy = doProxy;
    }
    
	
	/**
	 * Returns true when the object has no password, a blank one, or the session has already passed
	 * it. With no docPassword parameter it writes the password page and returns false, and callers
	 * must then stop writing. A wrong password throws. A correct one is stored in the session so
	 * later requests skip the prompt.
	 */
	public static boolean validate(ObjectRec obRec, HttpServletRequest request, HttpServletResponse response, PortalSession session) throws PortalException{
    	
        // Object password check
        String obPassword = obRec.getPassword();
        if(obPassword != null) {
            obPassword = obPassword.trim();
            if((obPassword.length() > 0) && 
               (!session.isSessionAuthorizedForObject(obRec.getObjectKey()))) {
                String pw = Misc.getParameter(request, "docPassword");
                if(pw == null) {                    
                    // not yet validated for this session, prompt for a password
                    passwordPage(request, response, session);
                    return false;
                } else if(!pw.equals(obPassword)) {
                    Translator translator = session.getTranslator(); 
                    throw new PortalException(translator.translate("Invalid password for this object."));
                } else {
                    // otherwise, SAVE the fact that they got the password
                    // correct so they do not have to again until the
                    // session logs out or times out
                    session.setSessionAuthorizedForObject(obRec.getObjectKey());
                }
            }
        }
    	return true;    	
    }

	/**
	 * Sends an HTML page that refreshes to the target at once, encoded in the server encoding and
	 * labeled with the same charset. The URL goes into the tag as given.
	 */
	private void sendMetaRedirect(String redirectURL, HttpServletResponse response) throws IOException
	{
        OutputStream out = new BufferedOutputStream(response.getOutputStream());					                            
        String serverEncoding = EncodingManager.getEncodingFromLocaleString(LicensedLanguageController.getLicensedServerLanguage());
        response.setContentType("text/html;charset="+serverEncoding);
        String meta = "<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0;URL="+redirectURL+"\"/>";
        byte[] data = meta.getBytes(serverEncoding);                                        
        out.write(data, 0, data.length);
        out.flush();
        out.close();		
	}
	
	// Send Redirect to the server
    private void sendRedirect(Document doc, HttpServletResponse response, String session) throws IOException{
        // Canonical redirects: a proxied document goes to the proxy module, a folder or channel to
        // the explorer, a link (with serve.hyperlinks.by.key on) straight to its target with no
        // root prefix, and anything else to serve/<relative URI>. For example, "12/a.html" becomes
        // serve/12/a.html?SESSION=<id>.
        String redirectURL = null;                                                        
        if(doc.getDocumentRec().getProxy() == 1) {
            String filename = doc.getFileName();
            filename = ServletContainerHelper.encodeURL(filename, doc.isLink());

            redirectURL = "proxy/" + doc.getObjectKey() + "/" + filename;
            //NOTE!!!! the url comes out looking like the following
            // http:// server /proxy/ docid / filename
                                         
        } else if(doc.isFolder() || doc.isChannel()) {
            redirectURL = "explorer/listfolder/" + doc.getObjectKey();
            
        } else if (doc.isLink() && "true".equalsIgnoreCase(Local.getInstance().get("serve.hyperlinks.by.key"))) {            
            redirectURL = doc.getFileName();
            response.sendRedirect(redirectURL);            
            return;
		} else {
            String encodedDocRelativeURI = ServletContainerHelper.encodeURL(doc.getRelativeURI(),doc.isLink());    
            redirectURL = "serve/" + encodedDocRelativeURI;
            // A raw or encoded '?' already in the path means a query exists, so the session is
            // appended with '&'. process strips this SESSION parameter again on the next request.
            if ((redirectURL.indexOf("?") == -1) && (redirectURL.indexOf("%3F") == -1))
                redirectURL = redirectURL + "?SESSION=" + session;
            else 
                redirectURL = redirectURL + "&SESSION=" + session;
                                                      
        }                                                                                                               
        response.sendRedirect(PathUtility.getServletRootPath()+redirectURL);
    }
    
    /**
     * Rebuilds the current URL with every request parameter so the form posts back to the same
     * document. The form's hidden pwBypass field makes process stream the body on that POST, and
     * docPassword carries the password to validate.
     */
    public static void passwordPage(HttpServletRequest request, HttpServletResponse response, PortalSession session) {
        StringBuffer target = new StringBuffer(HttpUtils.getRequestURL(request).toString());

        String name = null;
        String value = null;

        Enumeration e = request.getParameterNames();
        Translator translator = session.getTranslator(); 
        
        // used to help us return user to page they were looking for
        while(e.hasMoreElements()) {
            // name is null only before the first parameter, so "?" is added once and "&" goes
            // between later pairs.
            if(name == null) {
                target.append("?");
            }
            name = (String)e.nextElement();
            value = Misc.getParameter(request, name);

            try {
                // Values are read through Misc.getParameter. An encoding failure is logged and
                // that pair is left partly written.
                target.append(URLEncoder.encode(name)).append("=").append(URLEncoder.encode(value));
            } catch(Exception ex) {
                Log.log(ex);
            }

            if(e.hasMoreElements()) {
                target.append("&");
            }
        }
       
        // note w/ iframes the redirect doesn't work so we do the html here
        StringBuffer passPage = new StringBuffer();
        passPage.append("<CENTER>\n <FONT SIZE=+2><B>")
                .append(translator.translate("This object requires an additional password."))
                .append("</B></FONT><P></P>\n <FONT SIZE=+2>")
                .append(translator.translate("Please enter it below."))
                .append("</FONT>\n <FORM ACTION=\"").append(target.toString()).append("\" METHOD=POST>")
                .append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()))
                .append(translator.translate("Password:"))
                .append(" <INPUT TYPE=PASSWORD NAME=\"docPassword\"><INPUT TYPE=\"HIDDEN\" NAME=\"pwBypass\" VALUE=\"1\">  <INPUT TYPE=\"SUBMIT\" VALUE=\"")
                .append(translator.translate("Submit"))
                .append(" \">  </FORM> </CENTER>");
		
        // The form is written directly instead of redirecting because a redirect does not work
        // inside an iframe.
        GlobalData.doOutputNoTemplate(response, passPage.toString(), session, translator.translate("Password Necessary"));
    }
 

    /**
     * The notice uses the session template's stylesheet and is written as platform-default bytes
     * into the caller's stream, which is then closed. It does not reset any status or headers
     * already sent.
     */
    private static void showError(Document doc, Translator translator, HttpServletResponse 
				  response, OutputStream out, Exception e, int templatekey) throws Exception{
        
        String message = new StringBuffer()
                .append("<HTML>\n<HEAD>\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n")
                .append("<TITLE>").append(translator.translate("Error Serving Documents"))
                .append("</TITLE>\n")
                .append("<LINK REL=stylesheet TYPE=text/css HREF=\"")
                .append(PathUtility.getMediaRootPath())
                .append("templates/")
                .append(templatekey)
                .append("/")
                .append("styles.css\" TITLE=TEMP_STYLES>\n")
                .append("</HEAD>\n<BODY BGCOLOR=#FFFFFF TEXT=BLACK MARGINHEIGHT=0 MARGINWIDTH=2 LEFTMARGIN=2 TOPMARGIN=0 RIGHTMARGIN=2 BOTTOMMARGIN=2>")
                .append("\n<DIV CLASS=\"message\" STYLE=\"width:100%\">")
                .append(translator.translate("Unable to serve document: {0}.",  new String[] {doc.getObjectName()}))
                .append("</DIV>\n</BODY>\n</HTML>\n")
                .toString();
        
        response.setContentType("text/html");       
        response.setHeader("Expires", "0");
        out.write(message.getBytes());
        out.close();
    }

    /**
        returns true if key in in pathlist or is current directory
    */
    public static boolean inPathList(long key, String[] pathList, long currentDir) {
        // pathList holds pairs with the key at each even index, so odd entries are skipped. For
        // example, {"5","Docs","9","Sub"} with key 9 returns true. A non-numeric even entry throws
        // NumberFormatException.
        if(currentDir == key) {
            return true;
        } else {
            for(int i = 0; i < pathList.length; i += 2) {
                if(Long.parseLong(pathList[i]) == key)
                    return true;
            }
        }
        return false;
    }

    /*
      The old decoding method, works with 8 bit strings only.
    */
    private String encodingDecode(String s) {
        // '+' becomes a space and each %XX becomes one char from 0 to 255. Bad hex throws
        // IllegalArgumentException, and a "%" too close to the end throws from substring.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case 43: // '+'
                sb.append(' ');
                break;

                case 37: // '%'
                try {
                    sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                }
                catch(NumberFormatException e) {
                    throw new IllegalArgumentException();
                }
                break;

                default:
                sb.append(c);
                break;
            }
        }
        String decoded = sb.toString();
        try {
            // The chars are treated as ISO-8859-1 bytes. Valid UTF-8 is decoded as UTF-8,
            // otherwise a Japanese host locale uses JISAutoDetect and any other locale the
            // platform default. For example, "%C3%A9" gives bytes C3 A9, which decode to "é".
            byte[] bytes = decoded.getBytes("8859_1");
            if(CharacterIO.checkUTF8(bytes)) {
                decoded = new String(bytes, "UTF8");
            } else {
                if(Local.getInstance().get("host.locale").equalsIgnoreCase("ja")) {
                    decoded = new String(bytes, "JISAutoDetect");
                } else {
                    decoded = new String(bytes);
                }
            }
        } catch(UnsupportedEncodingException e) { 
            Log.log(e);
        }
        return decoded;
    }

    /*
     * a different URLDecode method for our variable URL stuff.
     */
    private String variableUrlDecode(String s) {
        // Same '+' and %XX rules as encodingDecode, but each escape stays one char with no charset
        // step. For example, "a%2Fb+c" gives "a/b c", and a UTF-8 sequence stays as separate
        // chars.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 43: // '+'
                    sb.append(' ');
                    break;
                case 37: // '%'
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        i += 2;
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException();
                    }
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

}
