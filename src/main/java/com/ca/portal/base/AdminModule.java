/*
 * Serves the portal's administration area. process takes the action and object from URI path
 * segments, loads the static admin menu table from the admin tree XML file (falling back to a
 * backup copy), and admits only full admins or users passing the group admin check. It then either
 * renders a built-in page (frameset, frames, confirm prompts, messages, connection status,
 * languages, XML API test) or uses reflection to run the PortalModule class named in the matching
 * menu row. Child modules get the page buffer and a command array through request attributes. The
 * menu table and the tree counters are static, so all instances share them.
 */
package com.ca.portal.base;

import com.ca.portal.base.admin.LogViewer;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.base.util.XMLCustomParser;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LanguageData;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.io.FileUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdminModule implements PortalModule {
    /**
     * Third URI segment; starts empty so the equalsIgnoreCase matching in dispatch and
     * hasAccessToNode() works when the URI has fewer segments.
     */
    private String object = "";
    /**
     * Second URI segment, trimmed; an empty value selects the frameset page in process.
     */
    private String action = "";
    /**
     * Nothing in this class assigns param3 or param4, so dispatch puts their current values, null
     * by default, into commands[2] and commands[3].
     */
    private String param3;
    private String param4;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private ServletContext servletcontext = null;
    private User user;
    private PortalSession session;
    private Translator translator;
    /**
     * Copied from user.isAdmin() in process; when true, every hasAccessToNode variant grants
     * access without reading the RequiredAdminRole expression.
     */
    private boolean isAdmin = false;

    private static DocumentBuilder builder;
    /**
     * Column indexes into each menuTree row; initTree allocates seven slots per row and
     * traverseDOMBranch(Node,int) fills them from NODE attributes.
     */
    private static final int TITLE     = 0;
    private static final int PARENTINDEX   = 1;
    private static final int CLASSNAME = 2;
    private static final int TRIGGER = 3;
    private static final int DESTINATION = 4;
    private static final int PARAMS = 5;
    private static final int REQUIREDADMINROLE = 6;
    private static final int WIDTH = 7;
    /**
     * Static table shared by every instance and request, one row per NODE element in document
     * order; built once by initTree and rebuilt only on the loadTree action.
     */
    private static String[][] menuTree;
    /**
     * Index of the last filled menuTree row; initTree resets it to -1 before each build so the
     * first NODE lands in row 0.
     */
    private static int nodeCount = -1;
    /**
     * Request attribute keys that dispatch uses to hand the page StringBuffer and the String[4]
     * command array to the child module it runs.
     */
    public static final String BUFFER_NAME = "buffer";
    public static final String COMMANDS_NAME = "commands";
    public static final String SYSTEM_MESSAGES_FILE = "messages.html";

    /**
     * Process this module
     * @exception PortalException
     */
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context)
        throws PortalException
    {
        // The helper methods read req, res, session, action and object from these fields rather
        // than from arguments, so they must be set before anything else runs.
        req = request;
        res = response;
        this.session = session;
        this.servletcontext = context;
        // Index 1 is the action and index 2 the object; the frame URLs built in framesetPage, such
        // as admin/frame/top, give action "frame" and object "top".
        String[] params = ServletRequestUtility.getURIParameters(req);
        if (params.length > 1) action = params[1].trim();
        if (params.length > 2) object = params[2];

        Template template = null;
        translator = session.getTranslator();
        // Any failure here leaves user null, which is reported after the tree has loaded; template
        // can also stay null in that case.
        try {
        	user = session.getUser();
			template = (Template)request.getAttribute("Template");
			isAdmin = user.isAdmin();
		}
        catch (Exception e) {
			Log.log(e);
			user = null;
        }

        // The tree must load first because both access checks and dispatch index menuTree; passing
        // false reuses the cached table when one exists.
        if (!initTree(false)) {
            String pathToAdminTree = GlobalData.installDir + "properties/admintree.xml";
            GlobalData.showError(res, translator.translate("Unable to load {0}", new String[] {pathToAdminTree}), session);
            return;
        }

        if (user == null) {
            GlobalData.showError(res, translator.translate("Unable to find your User information."), session);
            return;
        }
        else if (!user.isAdmin() && !user.hasAdminRole(ObjectRec.TYPE_GROUP)) {
            GlobalData.showError(res, translator.translate("Access Denied."), session);
            return;
        }

        StringBuffer page = new StringBuffer();
        // True means page holds a body fragment for process to write at the end; handlers that
        // wrote their own response, or redirected, leave it false.
        boolean doOutput = false;
        try {
            // The empty action and "frame" are served before the per-node check, so every admitted
            // user gets the frameset and its frames; every other action needs a menu row the user
            // may access.
            if (action.length() == 0) {
                doOutput = framesetPage(page);
            }
            else if (action.equalsIgnoreCase("frame")) {
                doOutput = framePage(page, template, translator);
            }
            else if ( hasAccessToNode() ) {
                if (action.equalsIgnoreCase("loadTree")) {
                    // Rebuilds the table from disk and redraws the whole frameset so the menu
                    // frame reflects the new tree.
                    initTree(true);
                    session.setMsg(translator.translate("Admin Tree reloaded."));
                    doOutput = framesetPage(page);
                }
                else if (action.equalsIgnoreCase("loadCT")) {
                    try {
                        Local.getInstance().loadContentTypes();
                        session.setMsg(translator.translate("Content Types reloaded."));
                        doOutput = framesetPage(page);
                    }
                    catch (IOException e) {
                        GlobalData.showError(res, translator.translate("Error loading content types: {0}", new String[] {e.getMessage()}), session);
                    }
                }
                else if (action.equalsIgnoreCase("restart")) {
                    // Codes 0, 1 and 2 select the restart, shutdown and rebind prompts in
                    // javaScriptConfirm.
                    doOutput = javaScriptConfirm(page, 0);
                }
                else if (action.equalsIgnoreCase("shutdown")) {
                    doOutput = javaScriptConfirm(page, 1);
                }
                else if (action.equalsIgnoreCase("rebind_rmi")) {
                    doOutput = javaScriptConfirm(page, 2);
                }
                else if (action.equalsIgnoreCase("messages")) {
                    doOutput = messagePage(page);
                }
                else if (action.equalsIgnoreCase("dbstatus")) {
                    doOutput = dbStatus(page);
                }
                else if (action.equalsIgnoreCase("supportedlang")) {
                    doOutput = supportedLang(page);
                }
                else if (action.equalsIgnoreCase("form")) {
                    form();
                }
                else if (action.equalsIgnoreCase("active")) {
                    doOutput = activeDesktop(page);
                }
                else if (action.equalsIgnoreCase("xml")) {
                    doOutput = xml(page, translator);
                }
                else if (action.equalsIgnoreCase("xmlproc")) {
                    doOutput = xmlProc();
                }
                else if (action.equalsIgnoreCase("logviewer")) {
                    doOutput = logViewer();
                }
                else {
                    // this is default - all action would dispatched.

                    doOutput = dispatch(page);

                    // these actions write their own response
                    if ("preferencesconfig".equals(action) ||
                        "unicode".equals(action) ||
                        "environment".equals(action) ||
                        "updateportal".equals(action) ||
                        "linkverifier".equals(action) ||
                        "spidering".equals(action) ||
                        "registration".equals(action) ||
                        "defaultworkplace".equals(action) ||
                        "who".equals(action) ||
                        "querybasedtaxonomy".equals(action))
                        doOutput = false;
                }
            }
            else {
                // A user without access to the requested node still gets doOutput true with an
                // empty page, so an empty body is rendered.
                doOutput = true;
            }
        }
        catch (NumberFormatException e) {
            // A NumberFormatException thrown by any handler is shown as a bad format error instead
            // of propagating to the servlet.
            GlobalData.showError(res, translator.translate("Bad Format: {0}", new String[] {e.getMessage()}), session);
        }
        catch (PortalException e) {
            GlobalData.showError(res, translator.translate("Admin Exception: {0}", new String[] {e.getMessage()}), session);
        }
        // Non-frameset templates get the page without template wrapping, under a fixed translated
        // title.
        if (doOutput && !template.isFrameset()) {
            GlobalData.doOutputNoTemplate(res, page.toString(), session, translator.translate("Administrative Detail"));
            doOutput = false;
            return;
        }
        else if (doOutput) {
            // Frameset templates have the page wrapped by GlobalData.doOutput.
            GlobalData.doOutput(res, page.toString(), session);
        }
    }

    /**
     * Finds the first menu row whose Trigger matches the request, instantiates its ClassName and
     * lets that module write into page. A Trigger is split on "/" into base and optional tail.
     * "users/list" matches only action "users" with object "list", while "stats" matches action
     * "stats" with any object.
     */
    private boolean dispatch(StringBuffer page) {
        boolean doOutput = false;
        boolean foundMatch = false;
        Class classDef = null;
        PortalModule menuItem = null;
        Constructor constructor = null;
        StringTokenizer parameters = null;
        String base = null;
        String tail = null;

        for (int i = 0; i < menuTree.length; i++) {
            parameters = new StringTokenizer(menuTree[i][TRIGGER], "/", false);
            base = parameters.hasMoreTokens() ? parameters.nextToken() : "";
            tail = parameters.hasMoreTokens() ? parameters.nextToken() : null;
            if ((base.equalsIgnoreCase(action) && (tail == null)) || (base.equalsIgnoreCase(action) && object.equalsIgnoreCase(tail))) {

                try {
                    // A matching row that the user cannot access, or that has a blank ClassName,
                    // still ends the search but runs nothing, so the result stays false.
                    if (hasAccessToNode(i) && menuTree[i][CLASSNAME].trim().length() > 0) {
                        if (GlobalData.debugMod(DefaultPortalConstants.MOD_ADMIN)) {
                            Log.log("In AdminModule, classname="+menuTree[i][CLASSNAME]);
                            Log.log("In AdminModule, params   ="+menuTree[i][PARAMS]);
                        }
                        String classname = menuTree[i][CLASSNAME];
                        // The class needs a no-argument constructor and must implement
                        // PortalModule; otherwise the cast or reflection fails and the generic
                        // catch below shows the error.
                        classDef = Class.forName(classname);

                        constructor = classDef.getDeclaredConstructor( );
                        menuItem = (PortalModule)constructor.newInstance( );

                        session.getUserContext();

                        // Layout the child module reads: [0] is the row's Params attribute, [1]
                        // the URI object, [2] and [3] the param3 and param4 fields.
                        String[] commands = new String[4];
                        commands[0] = menuTree[i][PARAMS] ;
                        commands[1] = object;
                        commands[2] = param3;
                        commands[3] = param4;
                        // The child appends its body to this same page buffer, which process
                        // writes once dispatch returns true.
                        req.setAttribute(AdminModule.BUFFER_NAME, page);
                        req.setAttribute(AdminModule.COMMANDS_NAME, commands);
                        menuItem.process(req, res, session, servletcontext);
                        doOutput = true;
                        // Class names ending in groups, usermanager or applet (case-insensitive)
                        // are treated as writing their own response, so the outer output is
                        // suppressed.
                        if (classname.toLowerCase().endsWith("groups") ||
                            classname.toLowerCase().endsWith("usermanager") ||
                            classname.toLowerCase().endsWith("applet"))
                            doOutput = false;
                    }
                }
                catch (PortalException e) {
                    GlobalData.showError(res, translator.translate("Error: {0}", new String[] {e.getMessage()}), session);
                    doOutput = false;
                }
                catch (Exception e) {
                    Log.log(translator.translate("Error trying to resolve class: {0}", new String[] {menuTree[i][CLASSNAME]}));
                    Log.log(e);
                    GlobalData.showError(res, translator.translate("Error: {0}", new String[] {e.getMessage()}), session);
                    doOutput = false;
                }
                // Only the first matching row is used, even when a later row has the same trigger.
                foundMatch = true;
                break;
            }
        }
        return doOutput;
    }


   /**
    * Builds a two-row frameset: a 40-pixel top frame (admin/frame/top), then a bottom frameset
    * split into a 250-pixel menu frame (admin/frame/menu) and the adminMain frame starting at
    * admin/stats, which menu links target. It writes the page itself and returns false so process
    * doesn't output it twice.
    */
   private boolean framesetPage(StringBuffer page) throws PortalException {
        page.append("<HTML>\n") .append("<TITLE>") .append(translator.translate("Portal Administration")) .append("</TITLE>")
        .append("<FRAMESET ROWS=\"40,*\" COLS=\"*\" FRAMEBORDER=\"NO\" FRAMESPACING=\"0\" BORDER=\"0\" >\n")
        .append("<FRAME SRC=\"") .append(PathUtility.getServletRootPath()) .append("admin/frame/top\" NAME=\"top\" TITLE=\"")
        .append(translator.translate("Admin Top")).append("\" MARGINWIDTH=\"12\" MARGINHEIGHT=\"0\" SCROLLING=\"no\" FRAMEBORDER=\"NO\" NORESIZE >\n")
        .append("</FRAME>")
        .append("<FRAMESET ROWS=\"*\" COLS=\"250,*\" NAME=\"bottom\">\n")
        .append("<FRAME SRC=\"") .append(PathUtility.getServletRootPath()) .append("admin/frame/menu\" NAME=\"menu\" TITLE=\"")
        .append(translator.translate("Admin Menu")).append("\" MARGINWIDTH=\"\" MARGINHEIGHT=\"0\" SCROLLING=\"AUTO\" FRAMEBORDER=\"NO\" >\n")
        .append("</FRAME>")
        .append("<FRAME SRC=\"") .append(PathUtility.getServletRootPath()) .append("admin/stats\" NAME=\"adminMain\" TITLE=\"")
        .append(translator.translate("Admin Main")).append("\" MARGINWIDTH=\"\" MARGINHEIGHT=\"0\" SCROLLING=\"AUTO\" FRAMEBORDER=\"NO\" >\n")
        .append("</FRAME>\n") .append("</FRAMESET></FRAMESET></HTML>\n");
        GlobalData.doFrame(res, page.toString(), session);
        return false;
    }

    /**
     * Emits a page whose script asks a confirm question; OK opens admin?escmd=<command> in the top
     * window, Cancel goes back in history.
     */
    private boolean javaScriptConfirm(StringBuffer page, int type) {
        String question;
        String command;
        page.append("<HTML>\n")
        .append(" <HEAD>\n")
        .append("  <SCRIPT LANGUAGE=\"JavaScript\">\n")
        .append("    if ( confirm(\"");
        // Any type other than 0 or 1 falls through to the rebind prompt.
        if (type == 0) {
            question = translator.translate("Restart this Portal?") ;
            command = "restart" ;
        }
        else if (type == 1) {
            question = translator.translate("Shutdown this Portal?") ;
            command = "shutdown" ;
        }
        else {
            question = translator.translate("Rebind the RMI Server?");
            command = "rebind_rmi";
        }
        page
        .append(question).append("\") ) {\n")
        .append(new StringBuffer()
                .append("    open('").append(PathUtility.getServletRootPath()) .append("admin").append("?") .append("escmd") .append("=").append(command) .append("','_top');\n").toString())
                .append("  } else {\n")
                .append("    history.back();\n")
                .append("  }\n")
                .append("  </SCRIPT>\n")
                .append(" </HEAD>\n")
                .append(" <BODY></BODY>\n")
                .append("</HTML>\n");
                // The page is written here, so false stops process from writing it again.
                GlobalData.doFrame(res, page.toString(), session);
                return false;
   }

   // to generate javascript (Client side) of admin tree
   private static int nodeCounter = 0;
   /**
    * Static counters shared by both tree builders and their traversals, reset at the start of each
    * build: nodeCounter numbers expandable sublists (sublistN and expand(N)), and treeItemCounter
    * counts rendered entries so buildJavascript can emit matching lItem styles and divs.
    */
   private static int treeItemCounter = 0;
   final private static boolean DEBUG = false;

   /**
    * Template text loaded on first use and kept for later calls; a failed load leaves it null, so
    * the next call tries again.
    */
   private static String globalAdmintreeTemplateContent = null;

   /**
    * Produces the script-based tree page for admin/frame/oldmenu. It reparses admintree.xml, which
    * is separate from menuTree, turns each accessible node into List calls, adds a Jump to Portal
    * list when other servers exist, and substitutes the results into the placeholders of
    * admintree_template.html.
    */
   private String buildJavascript (){

       // static template file

  	   String admintreeTemplateFile = "admintree_template.html";
  	   String admintreeTemplateContent = null;
       // Checks the static cache, not the local variable, so the file is read at most once after a
       // successful load.
       if ( AdminModule.globalAdmintreeTemplateContent == null ){
          try {
    	        String filepath = GlobalData.contentDir + "html/admin/" + admintreeTemplateFile;
                File file = new File(filepath);
                AdminModule.globalAdmintreeTemplateContent = FileUtility.loadFileAsString(file);
           }
           catch (Exception e){
               Log.log(e);
           }
       }
       admintreeTemplateContent = AdminModule.globalAdmintreeTemplateContent;

       // dynamic assemble javascript code

       StringBuffer listBuffer = new StringBuffer();

       try {

           // Resets the static counters so sublist numbers and lItem ids start again at 1 and 0
           // for each page.
           this.nodeCounter = 0;
           this.treeItemCounter = 0 ;

   	       String pathToAdminTree = GlobalData.installDir + "properties/admintree.xml";
           // Create the document.
           Document doc = this.createDocument(new FileInputStream(pathToAdminTree));

	  	   Element root = doc.getDocumentElement();
		   boolean hasChild = root.hasChildNodes();

		   String rootList = "rootlist";

	       if ( hasChild ) {
              NodeList nl = root.getChildNodes();
              int len = nl.getLength();

              // Top-level elements attach to the script variable "rootlist"; text nodes between
              // them are skipped by traverseDOMBranch.
              for (int i=0; i < nl.getLength(); i++){
                 traverseDOMBranch( nl.item(i), listBuffer, rootList );
              }
	       }

           // for jump to portal
           List servers = ServerDbAdapter.getServers();
  		   // The jump list appears only when more than one server is registered; it gets one item
  		   // per server whose key differs from the local server's. Each item links to that
  		   // server's admin URL with the current session id.
  		   if ( servers.size() > 1 ){

  			   this.nodeCounter++;

    	       String sublist = new StringBuffer().append("sublist").append(this.nodeCounter).toString();
    	       listBuffer.append(new StringBuffer().append(sublist).append(" = new List(false, width, height, bgcolor);\n").toString());

    	       // Built now but appended after the server items, matching traverseDOMBranch, where
    	       // a sublist's addList call follows its children.
    	       String entryForJump =
    	    	   new StringBuffer()
        	        .append(rootList).append(".addList(")
        	        .append(sublist).append(", \"")
        	        .append("<A HREF='javascript:expand(").append(this.nodeCounter).append(");'>")
        	        .append(translator.translate("Jump to Portal"))
        	        .append("</A>\");\n")
      	        	.toString();

               this.treeItemCounter++;

               int serverCount = 0;

               for(Iterator i = servers.iterator(); i.hasNext(); ) {
                    Server server =  (Server)i.next();
                    if (server.getServerKey() != Local.getServer().getServerKey()) {
            	    	this.treeItemCounter++;
            	    	serverCount++;
            	    	String serverName = server.getServerRec().getName();
            	    	String serverAccessURL = new StringBuffer().append(MiscUtils.portalAddress(server)).append("admin?SESSION=").append(session.getId()).toString();

            	        listBuffer.append( new StringBuffer().append(sublist).append(".addItem(\"<A HREF='").append(serverAccessURL).append("' target='bottom'>").append(serverName).append("</A>\");\n").toString() );
                    }
  	  	    }

  	  	    // append jump to peer entry
  	  	    listBuffer.append( entryForJump );
  		 }

  		 // Declare position absolute for necessary level

  		 StringBuffer styleBuffer = new StringBuffer();

         // Both loops run to treeItemCounter inclusive, so three counted entries produce ids
         // lItem0 through lItem3.
         for ( int i=0; i <= this.treeItemCounter; i++){
         	styleBuffer.append( new StringBuffer().append("#lItem").append(i).append(" { position:absolute; } \n").toString());
         }

         StringBuffer divBuffer = new StringBuffer();
         for ( int i=0; i <= this.treeItemCounter; i++){
         	divBuffer.append( new StringBuffer().append("<DIV ID=\"lItem").append(i).append("\" NAME=\"lItem").append(i).append("\"></DIV>\n").toString());
         }

         // These three strings replace the LIST, STYLE and DIV placeholders; the media and servlet
         // root path placeholders are filled after them.
         String listHolder = listBuffer.toString();
         String styleHolder = styleBuffer.toString();
         String divHolder = divBuffer.toString();

         // Fill the placeholders of the template

	  	       admintreeTemplateContent = StringUtility.replaceAll(admintreeTemplateContent, "<% LIST_HOLDER %>", listHolder);
	  	       admintreeTemplateContent = StringUtility.replaceAll(admintreeTemplateContent, "<% STYLE_HOLDER %>", styleHolder);
	  	       admintreeTemplateContent = StringUtility.replaceAll(admintreeTemplateContent, "<% DIV_HOLDER %>", divHolder);

	  	       admintreeTemplateContent = StringUtility.replaceAll(admintreeTemplateContent, "<% MEDIA_ROOT_PATH %>", PathUtility.getMediaRootPath());
	  	       admintreeTemplateContent = StringUtility.replaceAll(admintreeTemplateContent, "<% SERVLET_ROOT_PATH %>", PathUtility.getServletRootPath());

	   	       return admintreeTemplateContent;

       }
       catch (Exception e){
           Log.log(e);
       }
	   // Reached only after an exception, so the template comes back with its placeholders
	   // unfilled, or null if the template file itself could not be read.
	   return admintreeTemplateContent;
  }

  /**
   * Produces the plain HTML list menu for admin/frame/menu by walking the same XML with
   * traverseDOMBranchForList. The Jump to Portal group here is shown only to full admins. Any
   * exception yields an empty string, which drops the style block as well.
   */
  private String buildJavascriptList () {

       StringBuffer listBuffer = new StringBuffer();
       listBuffer.append("<STYLE>\n{\n") .append("BR { margin-top:0; margin-bottom:0; }\n") .append("UL { margin-top:0; margin-bottom:0; }\n") .append("LI { margin-top:0; margin-bottom:0; }\n") .append("</STYLE>\n\n");

       try {

           this.nodeCounter = 0;
           this.treeItemCounter = 0 ;

   	       String pathToAdminTree = GlobalData.installDir + "properties/admintree.xml";
           // Create the document.
           Document doc = this.createDocument(new FileInputStream(pathToAdminTree));

	  	   Element root = doc.getDocumentElement();
		   boolean hasChild = root.hasChildNodes();

		   String rootList = "rootlist";

	       if ( hasChild ) {
              NodeList nl = root.getChildNodes();
              int len = nl.getLength();

              for (int i=0; i < nl.getLength(); i++){
                 traverseDOMBranchForList( nl.item(i), listBuffer );
              }
	       }

           // for jump to portal
           List servers = ServerDbAdapter.getServers();
  		   // Unlike buildJavascript, this also requires isAdmin, so users with only a delegated
  		   // role never see the other servers.
  		   if ( servers.size() > 1  &&  isAdmin) {
  			   this.nodeCounter++;

               // Closes the last section's list before the jump title, then opens the list its
               // server links go into.
               listBuffer.append("</UL>\n") .append(translator.translate("Jump to Portal")) .append("<BR><UL>\n");
               this.treeItemCounter++;

               int serverCount = 0;

               for(Iterator i = servers.iterator(); i.hasNext(); ) {
                    Server server =  (Server)i.next();
                    if (server.getServerKey() != Local.getServer().getServerKey()) {
            	    	this.treeItemCounter++;
            	    	serverCount++;
            	    	String serverName = server.getServerRec().getName();
            	    	String serverAccessURL = new StringBuffer().append(MiscUtils.portalAddress(server)).append("admin?SESSION=").append(session.getId()).toString();

            	    	listBuffer.append("<LI><A HREF='") .append(serverAccessURL) .append("' target='bottom'>") .append(serverName) .append("</A></LI>\n");

                    }
  	  	    }

  	  	    listBuffer.append("</UL>");
  		 }

  	   	 return listBuffer.toString();

       }
       catch (Exception e){
           Log.log(e);
       }

       return "";
  }


  /**
   * Treats a Title as "<id> <text>": the part before the first space is passed to
   * translator.translate together with the rest. For "adm.users User Manager", id is "adm.users"
   * and the text is "User Manager". Titles without a space are returned unchanged.
   */
  private String localizeTitle(String title) {
    int index = title.indexOf(" ");
    if ( index != -1 ) {
        String id = title.substring(0, index);
        String actualtitle = title.substring(index+1);
        title = translator.translate(id, actualtitle);
    }
    return title;
  }

  /**
   * Walk through the elements of the Current Node.
   */
  private void traverseDOMBranch(Node node, StringBuffer sb , String parentName ) {
	  String requiredAdminRole;
	  boolean accessToNode;

	  String nodeentry = "";

	  // Only elements named "node" (any case) are rendered, and an inaccessible node hides its
	  // whole subtree. hasChildNodes also counts text nodes, so a node containing only whitespace
	  // becomes an empty sublist rather than a link.
	  boolean hasChild = node.hasChildNodes();

      String nodeName = node.getNodeName();
      NamedNodeMap attrs = node.getAttributes();

      if ( nodeName.equalsIgnoreCase("node") ) {
          requiredAdminRole = this.getAttribute("RequiredAdminRole",attrs);
    	  accessToNode = hasAccessToNode( requiredAdminRole);

    	  if (accessToNode){

    		  if ( hasChild  ) {

    			  nodeCounter++;
    			  treeItemCounter++;

	    		  String title = this.localizeTitle(this.getAttribute("Title",attrs));

	   	    	  String sublist = new StringBuffer().append("sublist").append(nodeCounter).toString();
	   	    	  sb.append(new StringBuffer().append(sublist).append(" = new List(false, width, height, bgcolor);\n").toString());

		    	  NodeList nl = node.getChildNodes();

			      // Built before recursing, so it carries this node's number; children increment
			      // the static counter as they go.
			      nodeentry =  new StringBuffer().append(parentName).append(".addList(").append(sublist).append(", \"<A HREF='javascript:expand(").append(this.nodeCounter).append(");'>").append(title).append("</A>\");\n").toString();

  			      for ( int i =0; i < nl.getLength(); i++){
   			          traverseDOMBranch( nl.item(i), sb, sublist );
   			      }

  			      sb.append(nodeentry);
		    }
          else {

        	// Leaves link to admin/<Trigger> in the adminMain frame; process resolves that URL
        	// through the same Trigger matching.
        	this.treeItemCounter++;
    	    String title = this.localizeTitle(this.getAttribute("Title",attrs));

        	String urlString = new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/").append(getAttribute("Trigger",attrs)).toString();

          	sb.append( new StringBuffer().append(parentName).append(".addItem(\"<NOBR><A HREF='").append(urlString).append("' target='adminMain'>").append(title).append("</A></NOBR>\");\n").toString() );
        }
      }
    }
   }

  /**
   * Walk through the elements of the Current Node.
   */
  private void traverseDOMBranchForList(Node node, StringBuffer sb ) {

	  String requiredAdminRole;
	  boolean accessToNode;

	  // Uses the same node filtering and access rule as traverseDOMBranch, but writes nested HTML
	  // lists instead of script calls.
	  boolean hasChild = node.hasChildNodes();

      String nodeName = node.getNodeName();
      NamedNodeMap attrs = node.getAttributes();

      // construct the <LI> list.

      if ( nodeName.equalsIgnoreCase("node") ) {
          requiredAdminRole = this.getAttribute("RequiredAdminRole",attrs);
    	  accessToNode = hasAccessToNode( requiredAdminRole);

    	  if ( accessToNode ){

    		  if ( hasChild ) {

    			  nodeCounter++;
    			  treeItemCounter++;

	    		  String title = this.localizeTitle(this.getAttribute("Title",attrs));

	    		  String nodeentry =  "";
	    		  // The first section opens with a line break; each later one first closes the
	    		  // previous section's list, so sections come out in sequence rather than nested.
	    		  if ( nodeCounter > 1 ){
	    			  nodeentry =  new StringBuffer().append("</UL>\n") .append(title).append("\n").toString();
   			      }else {
   			    	  nodeentry =  new StringBuffer().append("<br>\n").append(title).append("\n").toString();
   			      }

   			      nodeentry = new StringBuffer().append(nodeentry).append("<UL>\n").toString();

    			  sb.append(nodeentry);

		    	  NodeList nl = node.getChildNodes();

  			      for ( int i =0; i < nl.getLength(); i++){
   			          traverseDOMBranchForList( nl.item(i), sb );
   			      }

	    		}
    		  else {

    			  this.treeItemCounter++;

    			  String title = this.localizeTitle(this.getAttribute("Title",attrs));
    			  String urlString = new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/").append(getAttribute("Trigger",attrs)).toString();

    			  sb.append( new StringBuffer().append("<LI><NOBR><A HREF='").append(urlString).append("' target='adminMain'>").append(title).append("</A></NOBR></LI>\n").toString() );
    		  }
    	  }
      }
  }

   /**
    * Full admins always pass. Otherwise the RequiredAdminRole expression is read left to right:
    * the first token sets the mask to ROLE_USER_ADMIN or ROLE_GROUP_ADMIN, and each following "&"
    * or "|" folds the next name in bitwise. For "User|Group" the mask is ROLE_USER_ADMIN |
    * ROLE_GROUP_ADMIN. An empty expression, or unknown names only, leave the mask at 0 and deny
    * access.
    */
   public boolean hasAccessToNode( String adminRequiredRole) {
	   boolean render = true;
	   boolean first = true;
	   int role=0;

	   if (!isAdmin) {

		   // The true flag returns "|" and "&" as tokens of their own, so each operator is read
		   // and then immediately followed by a nextToken call for its operand.
		   StringTokenizer adminRoles = new StringTokenizer(adminRequiredRole, "|&", true);
		   while ( adminRoles.hasMoreTokens() ) {
	    	  String adminRole = adminRoles.nextToken();

	    	  if ( first ){

	    		  if ( adminRole.equals("User")) role = RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group")) role = RelationshipRec.ROLE_GROUP_ADMIN;

	    		  first = false;
	    		  continue;
	    	  }
	    	  // A trailing operator makes this nextToken throw NoSuchElementException, which this
	    	  // method does not catch.
	    	  if ( adminRole.equals("&") ) {
	    		  adminRole = adminRoles.nextToken();
	    		  if ( adminRole.equals("User") ) role = role & RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group") ) role = role & role & RelationshipRec.ROLE_GROUP_ADMIN;
	    	  }
	    	  else if (adminRole.equals("|")){
	    		  adminRole = adminRoles.nextToken();
	    		  if ( adminRole.equals("User")) role = role | RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group")) role = role | RelationshipRec.ROLE_GROUP_ADMIN;
	    	  }
		   }

		   // user is non-null here because process returns earlier when it is null.
		   if ( role == 0 || !user.hasRole(role) ) render = false;
	   }

	   return render;
   }



   /**
    * Fills menuTree from admintree.xml, falling back to admintree.xml_bak when the primary file
    * cannot be read or parsed. Returns false, with a session message, when both fail or when the
    * file has no NODE elements.
    */
   private boolean initTree(boolean create) {
       // menuTree[TITLE] indexes the first row here, whose length is the column count, so a built
       // table is reused unless create is true.
       if (!create && menuTree != null && menuTree[TITLE].length != 0) {
           return true;
       }

       int cnt = 0;
       // At most two passes: cnt 0 reads the primary file and cnt 1 the backup.
       while(cnt < 2) {
           try {
               nodeCount=-1;
       	       String pathToAdminTree = GlobalData.installDir + "properties/admintree.xml";
               if ( cnt != 0 ) { // Try the backup file.
                   pathToAdminTree = GlobalData.installDir + "properties/admintree.xml_bak";
               }
               // Create the document.
               Document doc = this.createDocument(new FileInputStream(pathToAdminTree));
               // getElementsByTagName is case-sensitive, so the table is sized from uppercase NODE
               // elements only. For example, 12 NODE elements give 12 rows.
               int menuLength=doc.getElementsByTagName("NODE").getLength();
               // This return is outside the catch, so a parsable file with no nodes does not fall
               // back to the backup.
               if (menuLength<=0) {
                   session.setMsg(translator.translate("Admin XML tree has no nodes."));
                   return false;
               }
               menuTree = new String[menuLength][7];
               Element root = doc.getDocumentElement();
               // This will be the root node "<PORTAL>"
               this.traverseDOMBranch(root,-1);
           }
           catch(Exception e) {
               Log.log(e);
               // Only the first failure retries; the second ends the loop with false. Both set a
               // session message that is shown with the error page.
               if ( cnt == 0 ) {
                   session.setMsg(translator.translate("Bad admin XML tree, using backup."));
                   ++cnt;
                   continue;
               }
               else {
                   session.setMsg(translator.translate("Bad backup admin XML tree."));
                   return false;
               }
           }
           break;
       }
       return true;
   }

   /**
    * Builds a new namespace-aware factory and parser for each call and parses the whole stream
    * into a DOM.
    */
   private static Document createDocument(InputStream in) throws Exception {
 	  InputSource src = new InputSource(in);
 	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
 	  dbf.setNamespaceAware(true);
 	  DocumentBuilder db;

 	  db = dbf.newDocumentBuilder();

 	  Document doc = db.parse(src);
 	  return doc;
   }

   /**
    * Walk through the elements of the Current Node.
    */
   private void traverseDOMBranch(Node node, int parent) {
       // Preorder walk giving each node element the next row, with its parent's row index stored
       // as text. For root>A(>B), C the rows are A (parent -1), B (parent 0), C (parent -1).
       // Children of any other element receive -1 as their parent, not the enclosing node's index.
       String nodeName = node.getNodeName();
       int self = -1;

       if ( nodeName.equalsIgnoreCase("node") ) {
           // Increments before use, which is why initTree resets nodeCount to -1.
           self=++nodeCount;
           NamedNodeMap attrs = node.getAttributes();
           menuTree[nodeCount][TITLE]     = getAttribute("Title",attrs);
           menuTree[nodeCount][CLASSNAME] = getAttribute("ClassName",attrs);
           menuTree[nodeCount][TRIGGER]   = getAttribute("Trigger",attrs);
           menuTree[nodeCount][DESTINATION]   = getAttribute("Destination",attrs);
           menuTree[nodeCount][PARAMS]    = getAttribute("Params",attrs);
           menuTree[nodeCount][REQUIREDADMINROLE] = getAttribute("RequiredAdminRole",attrs);
           menuTree[nodeCount][PARENTINDEX] = (new Integer(parent)).toString();
       }
       if ( node.hasChildNodes() ) {
           NodeList nl = node.getChildNodes();
           for ( int i =0; i < nl.getLength(); i++)
               traverseDOMBranch( nl.item(i), self );
           return;
       }
   }

   /**
    * Returns "" both when the attribute is missing and when attrs is null (as for text nodes).
    * This keeps every menuTree cell non-null, which the StringTokenizer and trim calls on those
    * cells depend on.
    */
   private String getAttribute(String name, NamedNodeMap attrs) {
       String value = "";
       try {
           value = attrs.getNamedItem(name).getNodeValue();
       }
       catch(NullPointerException npe) {
       }
       return value;
   }

  /**
   * Writes the frame content of the admin page:
   * admin/frame/top -- the title frame
   * admin/frame/oldmenu -- the javascript tree menu
   * admin/frame/menu -- the list menu
   */
  private boolean framePage(StringBuffer page, Template template, Translator translator) throws PortalException {
      // "top" writes the title frame into page, which is sent by the doFrame call at the end.
      // "oldmenu" and "menu" write their own responses and return early.
      if (object.equalsIgnoreCase("top")) {
          page.append("<HTML><HEAD>\n")
          .append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\" ></META>")
          .append("<link rel=stylesheet type=text/css href=").append(template.getTemplatePath()).append(template.getMainCss()).append(">\n")
          .append("<TITLE>") .append(translator.translate("Portal Administration")) .append("</TITLE>")
          .append("<SCRIPT language=\"JavaScript\" SRC=\"") .append(PathUtility.getJavaScriptRootPath()).append("lib/Browser.js\"></script>\n")
          .append("<SCRIPT>\n")
          .append("if(browser.isIE)\n" ) .append("{ document.write( '<link rel=stylesheet type=text/css href=") .append(template.getTemplatePath()).append(template.getIECss()).append(">' ); }").toString();

          page.append("</SCRIPT>\n</HEAD><BODY>\n")
          .append("<FONT SIZE=+2 CLASS=title>").append(translator.translate("Portal Administration")).append("</FONT>\n");
             page.append("<SCRIPT>\n")
             .append("<!--\n")
             .append("    window.focus();\n")
             .append("//-->\n")
             .append("</SCRIPT>\n")
             .append("\n</BODY></HTML>\n");

      } else if(object.equalsIgnoreCase("oldmenu")) {
          // Streams the script tree straight to the response writer and flushes it, bypassing
          // GlobalData.
          try{
	          String content;
	          content = this.buildJavascript();
	          BufferedReader in = new BufferedReader(new StringReader(content));
	          BufferedWriter out = new BufferedWriter(res.getWriter());
	          DataPump.pump(in, out);
	          in.close();
	          out.flush();
	          return false;
          }
          catch ( Exception e ) { Log.log (e); }
      } else if(object.equalsIgnoreCase("menu")) {
          // Sends the list menu without template wrapping under a translated title.
          try{
	          String content;
	          content = this.buildJavascriptList();
	          GlobalData.doOutputNoTemplate(res, content, this.session, translator.translate("Administration Menu"));
	          return false;
            }
           catch ( Exception e ) { Log.log (e);	 }
      }

      // Reached for "top", for unknown objects, and when oldmenu or menu throws; in the latter
      // cases page is still empty, so an empty frame is sent.
      GlobalData.doFrame(res, page.toString(), session);
      return false;
  }

   /**
    * Same operator parsing as the String variant, applied to the RequiredAdminRole column of the
    * given menuTree row.
    */
   public boolean hasAccessToNode( int nodeNumber) {
	   boolean render = true;
	   boolean first = true;
	   int role=0;

	   if (!isAdmin) {

		   StringTokenizer adminRoles = new StringTokenizer(this.menuTree[nodeNumber][REQUIREDADMINROLE], "|&", true);
		   while ( adminRoles.hasMoreTokens() ) {
	    	  String adminRole = adminRoles.nextToken();

	    	  if ( first ){

	    		  if ( adminRole.equals("User")) role = RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group")) role = RelationshipRec.ROLE_GROUP_ADMIN;

	    		  first = false;
	    		  continue;
	    	  }
	    	  if ( adminRole.equals("&") ) {
	    		  adminRole = adminRoles.nextToken();
	    		  if ( adminRole.equals("User") ) role = role & RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group") ) role = role & role & RelationshipRec.ROLE_GROUP_ADMIN;
	    	  }
	    	  else if (adminRole.equals("|")){
	    		  adminRole = adminRoles.nextToken();
	    		  if ( adminRole.equals("User")) role = role | RelationshipRec.ROLE_USER_ADMIN;
	    		  else if ( adminRole.equals("Group")) role = role | RelationshipRec.ROLE_GROUP_ADMIN;
	    	  }
		   }

		   if ( role == 0 || !user.hasRole(role) ) render = false;
	   }

	   return render;
   }
   /**
    * Maps the current action and object to the first row that dispatch would also pick, then
    * checks access to it. With no matching row a non-admin is refused, so even built-in actions
    * such as messages or dbstatus need a menu row whose trigger matches.
    */
   private boolean hasAccessToNode() {
       if (isAdmin) return true;
       StringTokenizer parameters = null;
       String base = null;
       String tail = null;
       for (int i=0; i<menuTree.length; i++) {
           parameters = new StringTokenizer(menuTree[i][TRIGGER],"/",false);
           base = (parameters.hasMoreTokens()) ? parameters.nextToken() : "";
           tail = (parameters.hasMoreTokens()) ? parameters.nextToken() : null;
           if ((base.equalsIgnoreCase(this.action) && (tail == null)) || (base.equalsIgnoreCase(this.action) && this.object.equalsIgnoreCase(tail))) {
               return hasAccessToNode(i);
           }
       }
       return false;
   }


  /**
   * The form posts msg and SEND to admin/form, which form() handles. The textarea is prefilled
   * with GlobalData.newSystemMessage, which sendMessage sets.
   */
  private boolean messagePage(StringBuffer page) throws PortalException {
  	page.append("<FONT CLASS=title>").append(translator.translate("System Messages")).append("</FONT>")
  	.append("<FORM NAME=\"SEND\" ACTION=\"").append(PathUtility.getServletRootPath()).append("admin/form\" METHOD=\"POST\">\n")
  	.append( PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()) )
  	.append("<TABLE BORDER=0 cellspacing=0 cellpadding=4>")
  	.append("<TR valign=top><TD><B><LABEL FOR=msg>").append(translator.translate("Message Content:")).append("</LABEL></B></TD>\n")
  	.append("<TD>\n")
  	.append("<textarea id=msg name=msg cols=30 rows=4 wrap=virtual>") .append(GlobalData.newSystemMessage) .append("</textarea>") .append("</TD></TR>\n")
  	.append("</B></TD></TR>\n") .append("<TR><TD COLSPAN=\"3\">")
  	.append("<INPUT TYPE=\"SUBMIT\" NAME=\"SEND\" VALUE=\"") .append(translator.translate("OK")) .append("\">")
  	.append("  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"") .append(translator.translate("Cancel")) .append("\" ONCLICK=\"history.back();\">\n")
  	.append("</TD></TR></TABLE></FORM>\n");
  	return true;
  }

  /**
   * Both tables walk the same supported-language array; the second keeps only the languages that
   * LicensedLanguageController reports as licensed.
   */
  private boolean supportedLang(StringBuffer page) {
      LanguageData[] data = EncodingManager.getSupportedLanguageData();
      page.append("<FONT CLASS=title>") .append(translator.translate("Supported Languages")) .append("</FONT><P>")
      .append("<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=1 WIDTH=100%>")
      .append("<TR bgcolor=#eeeeee CLASS=lightwash><TD WIDTH=50%><B>") .append(translator.translate("Language"))
      .append("</B></TD>\n<TD WIDTH=50%><B>") .append(translator.translate("Charset"))
      .append("</B></TD>\n</TR><B>");
      for (int i=0; i<data.length; i++) {
          page.append("<TR><TD>").append(data[i].getFriendlyLanguageName()).append("</TD><TD>").append(data[i].getCharset()).append("</TD></TR>");
      }
      page.append("</TABLE>");
      page.append("<BR><FONT CLASS=title>") .append(translator.translate("Licensed Languages")) .append("</FONT><P>")
      .append("<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=1 WIDTH=100%>")
      .append("<TR bgcolor=#eeeeee CLASS=lightwash><TD WIDTH=50%><B>") .append(translator.translate("Language"))
      .append("</B></TD>\n<TD WIDTH=50%><B>") .append(translator.translate("Charset"))
      .append("</B></TD>\n</TR><B>");
      for (int i=0; i<data.length; i++) {
    	  if( LicensedLanguageController.isLicensed(data[i].getLanguage()) ){
    		  page.append("<TR><TD>").append(data[i].getFriendlyLanguageName()).append("</TD><TD>").append(data[i].getCharset()).append("</TD></TR>");
    	  }
      }
      page.append("</TABLE>");
     return true;
  }

  /**
   * On a request carrying CONN values, it closes each named pool connection and redirects back to
   * admin/dbstatus, so the page is rebuilt with a fresh GET. Otherwise it lists every pool slot
   * with a checkbox, id, status, creation time and connection text.
   */
  private boolean dbStatus(StringBuffer page) {
  	String[] conns = req.getParameterValues("CONN");
  	// A failed close is ignored so the remaining selected connections are still attempted.
  	if (conns != null && conns.length > 0) {
  		for (int i=0; i<conns.length; i++) {
				try {
  				String connID = conns[i];
  				PortalDatabase.getInstance().getPool().closeConn(connID);
				} catch (Exception e) {}
  		}
  		try {
                res.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/dbstatus").toString());
  		} catch (IOException e) {
  			Log.log(e);
  		}
              return false ;
  	}
  	page.append("<FONT CLASS=title>") .append(translator.translate("Connection Status")) .append("</FONT>") .append("<FORM ACTION=\"") .append(PathUtility.getServletRootPath()) .append("admin/dbstatus\" METHOD=\"POST\">\n") .append( PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()) ) .append("<B>") .append(translator.translate("Current Date and Time:")) .append(" ") .append("</B>") .append(DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL, translator.getLocale()).format((new Date(System.currentTimeMillis())))) .append("<BR></BR>") .append("<TABLE BORDER=0 cellspacing=1 cellpadding=1 width=100%>") .append("<TR bgcolor=#eeeeee CLASS=lightwash><TD><B>") .append(translator.translate("Reset")) .append("</B></TD>\n<TD><B>") .append(translator.translate("ID")) .append("</B></TD>\n<TD><B>") .append(translator.translate("Status")) .append("</B></TD>\n<TD><B>") .append(translator.translate("Created")) .append("</B></TD>\n<TD><B>") .append(translator.translate("Connection")) .append("</B></TD>\n</TR>\n");
  	long min = -1 ;
  	long current = -1 ;
  	PortalDatabase.getInstance();
  	// A slot can be null; it is then shown with "---" placeholders and an empty checkbox value.
  	PreparedConnection[] prepconns = PortalDatabase.getPool().getConnections();
  	for (int i=0; i<prepconns.length; i++) {
  		PreparedConnection conn = prepconns[i];
  		String id = "---";
  		String status = "---";
  		String created = "---";
  		String connstr = "";
  		String connstrdisp = "---";
  		if (conn != null) {
  			id = Integer.toString(conn.getID());
  			status = conn.isAvailable() ? translator.translate("Free") : translator.translate("Busy");
  			created = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM, translator.getLocale()).format((new Date(conn.getCreateDate())));
  			connstr = conn.toString();
  			// Shows only the text after the first "@" of toString(); for "x@y" the label is "y".
  			// The checkbox value keeps the full string, which is what closeConn receives.
  			if (connstr.indexOf("@") > -1) {
  				connstrdisp = connstr.substring(connstr.indexOf("@")+1,connstr.length());
  			} else {
  				connstrdisp = connstr;
  			}
  		}
  		page.append("<TR><TD>")
  		.append("<INPUT TYPE=\"CHECKBOX\" ID=\"CONN").append(i).append("\" NAME=\"CONN\" VALUE=\"").append(connstr).append("\"></INPUT>")
  		.append("</TD><TD>").append(id)
  		.append("</TD><TD>").append(status)
  		.append("</TD><TD><NOBR>").append(created)
  		.append("</TD><TD><NOBR><LABEL FOR=\"CONN").append(i).append("\">").append(connstrdisp).append("</LABEL></NOBR>")
  		.append("</TD>\n</TR>");
  	}
  	page.append("</TABLE>")
  	.append("<P></P>")
  	.append("<INPUT TYPE=\"SUBMIT\" VALUE=\"").append(translator.translate("Reset Selected")).append("\">\n")
  	.append("</INPUT>")
  	.append("</FORM>");
  	return true;
  }

  /**
   * Prefills a test request envelope carrying the current session key, with a DOCTYPE pointing at
   * the loopback host using the configured scheme and port. The form posts the text as XML to
   * admin/xmlproc in the adminMain frame.
   */
  private boolean xml(StringBuffer page, Translator translator) throws PortalException {
    page.append("<FONT CLASS=title>") .append(translator.translate("XML-API Test")) .append("</FONT><p>") .append("<LABEL FOR=XML>") .append(translator.translate("Enter XML Below:")) .append("</LABEL><p>") .append("<FORM ACTION=\"") .append(PathUtility.getServletRootPath()) .append("admin/xmlproc\" METHOD=POST TARGET=\"adminMain\"><TABLE>")
    .append("<TR><TD><TEXTAREA COLS=66 ROWS=20 ID=XML NAME=XML>")
    .append("&lt;?xml version=\"1.0\" encoding=\"")
    .append(GlobalData.getXMLEncoding())
    .append("\"?&gt;\n")
	.append("&lt;!DOCTYPE PORTAL SYSTEM \"") .append( Local.getInstance().get("host.protocol.scheme")) .append("://127.0.0.1")
	.append(":")
	.append( Local.getInstance().get("host.port")) .append( PathUtility.getMediaRootPath() ) .append("xml/api/request.dtd\"&gt;\n&lt;PORTAL TransId=\"test\"&gt;\n&lt;AUTH&gt;\n&lt;SESSION Key=\"")
	.append(session.getId()) .append("\"/&gt;\n&lt;/AUTH&gt;\n\n&lt;!-- ") .append(translator.translate("Insert XML to process here")) .append(" --&gt;\n\n&lt;/PORTAL&gt;\n</TEXTAREA></TD></TR><TR><TD><INPUT TYPE=SUBMIT> <INPUT TYPE=RESET VALUE=\"") .append(translator.translate("Reset")) .append("\"></TD></TR></TABLE>");
    return true;
  }

  /**
   * Parses the posted XML with this module passed to the parser, then sends the parser's response
   * unless the parser has already handled the output. A missing XML parameter throws, and process
   * shows that as an admin exception.
   */
  private boolean xmlProc() throws PortalException {
    String xml = Misc.getParameter(req,"XML");
	if (xml != null) {
	  XMLCustomParser xcp = new XMLCustomParser();
	  try { // want to catch this right here
          // Converts the text to bytes using the encoding mapped from the translator's locale, so
          // the bytes match the user's language settings.
          byte[] bytes = xml.getBytes(EncodingManager.getEncodingFromLocale(translator.getLocale()));
          xcp.parse( new ByteArrayInputStream(bytes), true, this );
	  }
	  catch(Exception e) {}
	  // Parse exceptions are swallowed above, so this still runs and sends whatever response the
	  // parser produced.
	  if(!xcp.alreadyHandled()) {
	    String responseBack = xcp.getXMLResponse();
        String xmlHeader = Local.getInstance().get("xml.api.headers");
        String userAgent = req.getHeader("User-Agent");
	    // Plain text is used when xml.api.headers is "false" or the browser is detected as
	    // Netscape; every other case gets text/xml.
	    if ((xmlHeader != null && xmlHeader.trim().equalsIgnoreCase("false")) ||
	        BrowserDetector.getBrowserType(userAgent) == BrowserDetector.BROWSER_TYPE_NETSCAPE)
	    	GlobalData.doContent(res, responseBack, "text/plain", session);
		else
			GlobalData.doContent(res, responseBack, "text/xml", session);
	  }
	  return false;
	}
	else {
		// Reached only when the XML parameter is absent.
		throw new PortalException(translator.translate("Unable to process XML right now, please send request later"));
	}
  }

  /**
   * Delegates the whole response to LogViewer, so false keeps process from writing anything more.
   */
  private boolean logViewer() {
      try {
          PortalModule menuItem = new LogViewer();
          menuItem.process(req, res, session, servletcontext);
      }
      catch (PortalException e) {
          GlobalData.showError(res, translator.translate("Error: {0}", new String[] {e.getMessage()}), session);
      }
      return false;
  }


 /**
  * Exposes the raw response stream; xmlProc passes this object to XMLCustomParser.parse.
  */
 public OutputStream getOutputStream() throws IOException {
	    return res.getOutputStream();
 }

 /**
  * Acts only when the SEND button was posted; without it nothing is written, because process
  * leaves doOutput false for the form action.
  */
 private void form() {

 	if ( Misc.getParameter( req, "SEND" ) != null ) {
 		String message = Misc.getParameter( req, "msg" ).trim();
 		boolean isSystemMessage = true;
     	// Passes -1 as the object key and false as isUser with the system-message flag set; the
     	// redirect then shows the messages page again.
     	ProxyCommand.sendMessage(message, -1L, false, isSystemMessage);
     	try {
     		res.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()) .append("admin/messages").toString());
    	}
    	catch (IOException e) {
    		Log.log(e);
    	}
 	}
 }

  /**
   * Handles only system messages; other calls do nothing here. It clears the current system
   * message and puts the license error first when the server language is unlicensed. It then
   * appends the new text and records it for messagePage's textarea.
   */
  public static void sendMessage(String message, long objectKey, boolean isUser, boolean systemMessage) {
	if ( systemMessage ) {
  		GlobalData.clearSystemMessage();
  		boolean isLicensed = LicensedLanguageController.isServerLanguageLicensed();
  		if(!isLicensed)
  			GlobalData.setSystemMessage(LicensedLanguageController.getErrorMessage());
  		GlobalData.addToSystemMessage(message);
  		GlobalData.newSystemMessage = message;
  	}
  }

  /**
   * Placeholder page: always renders the translated "Unavailable." text and asks process to output
   * it.
   */
  private boolean activeDesktop(StringBuffer page) {
      page.append(translator.translate("Unavailable."));
      return true;
  }

  /**
   * Returns defaultValue when the parameter is missing or only whitespace; for "  " the default
   * comes back.
   */
  private static String getParameter(HttpServletRequest request,
                                     String name,
                                     String defaultValue) {
      String retValue = Misc.getParameter(request, name);
      return (retValue == null || retValue.trim().length() == 0)
         ? defaultValue
         : retValue;
  }
 }
