/*
 * Routes explorer requests by URI segment: the second segment picks an action, the third an object
 * key and the fourth a comma-separated key list. Page actions forward to JSPs under the JSP root.
 * Listing and menu actions hand the same request to one of five helper modules. Delete, move,
 * shortcut and paste change documents in the database and then redirect the browser to the
 * listfolder view of the current folder. Validators read the instance field tr, which process sets
 * from the session. Folder paste copies breadth-first through a queue of "newParent,child" key
 * pairs, and two static helpers add and prune channel shortcuts for a document.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.explorer.BaseTree;
import com.ca.portal.base.explorer.ExplorerFolderList;
import com.ca.portal.base.explorer.ExplorerListChannels;
import com.ca.portal.base.explorer.ExplorerMenu;
import com.ca.portal.base.explorer.NavigatorModule;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.util.DocumentUtility;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletContainerHelper;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.DataPump;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExplorerModule implements PortalModule 
{
    private static final boolean    DEBUG       = false;

    /**
     * Set from the session on each process call and read by the validation and paste code for
     * translated error messages; the two static helpers use their own local translator instead.
     */
    private Translator             tr          = null;

    private static HashMap htmlStringsMap      = new HashMap();
    
    /**
     * Helper modules that receive the unchanged request, response, session and context when their
     * action is selected; each ExplorerModule instance owns its own set.
     */
    private PortalModule        explorerFolderList  = new ExplorerFolderList();
    private PortalModule        navigatorModule = new NavigatorModule();
    private PortalModule        explorerMenu    = new ExplorerMenu();
    private PortalModule        baseTree    = new BaseTree(); 
    private PortalModule       channelsList    = new ExplorerListChannels();
    
    /**
     * Action value handled before all other routing: it sends the request to baseTree and ends
     * processing.
     */
    private static final String EXPLORER_BASETREE = "basetree";

    private static final String EXPLORER_MAIN_JSP                       = "explorer/main.jsp";
    private static final String EXPLORER_BASE_MAIN_JSP               	= "explorer/basemain.jsp";

    private static final String EXPLORER_TOP_JSP                        = "explorer/top.jsp";
    private static final String EXPLORER_BOTTOM_JSP                     = "explorer/bottom.jsp";
    private static final String EXPLORER_RIGHT_JSP                      = "explorer/right.jsp";
    private static final String WORKPLACE_TOP_LEFT_JSP                  = "workplace/configtopleft.jsp";
    private static final String EXPLORER_BASE_RIGHT_JSP                 = "explorer/baseright.jsp";
    private static final String EXPLORER_TOP_LEFT_JSP                   = "explorer/topleft.jsp";
    private static final String EXPLORER_LEFT_JSP                       = "explorer/left.jsp";
    private static final String EXPLORER_BOTTOM_LEFT_JSP                = "explorer/bottomleft.jsp";
    private static final String EXPLORER_DND_TREE_JSP                   = "explorer/dndtree.jsp";
    private static final String EXPLORER_DND_TREE_BOTTOM_JSP            = "explorer/dndtreebottom.jsp";
    private static final String EXPLORER_FOLDER_TABS_JSP                = "explorer/foldertabs.jsp";
    private static final String EXPLORER_POPUP_RIGHT_BASE_JSP           = "channels/popuprightbase.jsp";

    /**
     * Read once when the class loads; copyDocument copies preferences of portal/dynamic-content
     * documents only while this is true.
     */
    private static boolean copyDynamicContentConfig = false;
    
    static {
    	// Only a value equal to "true", ignoring case, enables copying; any other value, a missing
    	// key or an exception while reading the configuration leaves the flag false.
    	try {
    		String copyConfigString = Local.getInstance().get("copy.dynamic.content.config");
    		if("true".equalsIgnoreCase(copyConfigString)) {
    			copyDynamicContentConfig = true;
    		}
    		else {
    			copyDynamicContentConfig = false;
    		}
    	}
    	catch(Exception e) {
    		copyDynamicContentConfig = false;
    	}
    	
    }
    
	/**
	 * Parses the URI parameters (index 0 is not read here), records objectid as a request
	 * attribute, then runs at most one branch. An action that matches no branch produces no output
	 * from this method, while a null action reaches one of the two main pages.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context) throws PortalException 
	{
        // the flag is used to indicate which jsp page will be showed
        boolean showBaseTree = false;
        
        String[] params = ServletRequestUtility.getURIParameters(request);
        String location = null;
        String action = null;
        String objectID = null;
        // Stays -1 when the third segment is missing, blank or not a number; this value becomes
        // the target folder of bulk actions and the folder shown after their redirects.
        long objectKey = -1;
        
        String cutCopyPasteDeleteList = null ;
        
        // Blank segments become null so that an empty action selects the main page instead of
        // matching no branch.
        if (params.length > 1) {
            action = params[1];
            if(action != null && action.trim().length()==0) {
            	action = null;
            }
        }
        
        if (params.length > 2) {
            objectID = params[2]; 
            if (objectID != null && objectID.trim().length()==0)
            {
            	objectID = null;
            }
            
            try
            {
                // A null or non-numeric id, for example "abc", throws here and is ignored, leaving
                // objectKey at -1 while objectID keeps the raw text "abc", which is then stored as
                // the objectid attribute.
                objectKey = Long.parseLong(objectID);
            }
            catch (Exception e)
            {
             // user will return to -1 (starting) folder
            }
            
        }
        // The fourth segment carries the keys for delete, move, shortcut and paste, e.g.
        // "12,15,18"; those branches tokenize it on commas and expect it to be present.
        if (params.length > 3) {
		    cutCopyPasteDeleteList = params[3];
        	 if (cutCopyPasteDeleteList != null && cutCopyPasteDeleteList.trim().length()==0)
             {
        		 cutCopyPasteDeleteList = null;
             }
		 }
       
        if( EXPLORER_BASETREE.equals( action ) )
        {
        	     showBaseTree = true;
        }
        
       User user = null;
       // Failures here are only logged: user may stay null and tr keeps whatever value an earlier
       // call set, and later branches use both.
       try {
            user = session.getUser();
            session.getUserContext();
            tr = session.getTranslator();
       }
       catch (Exception e) {
          Log.log (e);
       }
       
        request.getQueryString();
       
          String browser = null;
          String userAgent = request.getHeader("User-Agent");
          // browser is "ie" unless the user agent is detected as Netscape or the
          // ada.508.compliance setting equals "true" exactly; either condition selects "base",
          // which only changes the page chosen when there is no action.
          if(BrowserDetector.BROWSER_TYPE_NETSCAPE != BrowserDetector.getBrowserType(userAgent) &&
        		  !"true".equals(Local.getInstance().get("ada.508.compliance"))) {
        	  browser = "ie";
          }
          else {
        	  browser = "base";
          }
      
        // Downstream code always finds an objectid attribute, with "-1" standing for the starting
        // folder when no id was given; serveFile and showProperty parse this attribute.
        if (objectID == null || objectID.length() == 0) {
        	request.setAttribute("objectid", "-1");
        }
        else {
            request.setAttribute("objectid", objectID);
        }

        // Handled first and returned from, so a basetree request never reaches the action branches
        // below.
        if (showBaseTree)
        {
        	baseTree.process(request, response, session, context);
        	return;
        }
        
        
        if (action == null && (browser.equals("ie")))
        {
           dispatchPage (EXPLORER_MAIN_JSP, request, response, context);
        }
        else if (action == null && (browser.equals("base")))
        {
           dispatchPage (EXPLORER_BASE_MAIN_JSP, request, response, context);
        }
        else if (action.equals("listfolder") || action.equals("simplefolder") )
        {
            String docKey = (String)request.getAttribute("objectid");
            
            // simplefolder sets a "true" flag for the folder list and adds simplefolderoptions
            // only when the simple.folder.options setting is "true" ignoring case; listfolder sets
            // the flag to "false" and never adds options.
            if(action.equals( "simplefolder" )) {
            	request.setAttribute("simplefolder", "true" );
                String simpleFolderOptions = Local.getInstance().get("simple.folder.options");
                if("true".equalsIgnoreCase(simpleFolderOptions)) {
                	request.setAttribute("simplefolderoptions", "true" );
                }
            }
            else {
            	request.setAttribute("simplefolder", "false" );
            }
            
            if (docKey != null) {
                request.setAttribute("objectid", docKey);
            }
                explorerFolderList.process(request, response, session, context);

        }
        else if (action.equals("listchannels"))
        {
            channelsList.process(request, response, session, context);
        }
        else if (action.equalsIgnoreCase("delete"))
        {
            // Each token must parse as a long; delete, move, shortcut and paste all redirect to
            // the listfolder view of objectKey when they finish normally.
            StringTokenizer tokenizer = new StringTokenizer(cutCopyPasteDeleteList, ",");
		    String[] deleteObjectIdentifiers = StringUtility.tokenStringArray(tokenizer);
		    this.delete(deleteObjectIdentifiers, objectKey, request, response, session, user, context);
        }
        else if (action.equalsIgnoreCase("move"))
        {
            StringTokenizer tokenizer = new StringTokenizer(cutCopyPasteDeleteList, ",");
		    String[] moveObjectIdentifiers = StringUtility.tokenStringArray(tokenizer);
		    this.move(moveObjectIdentifiers, objectKey, request, response, session, user, context);
        }
        else if (action.equalsIgnoreCase("shortcut"))
        {
            StringTokenizer tokenizer = new StringTokenizer(cutCopyPasteDeleteList, ",");
		    String[] pasteObjectIdentifiers = StringUtility.tokenStringArray(tokenizer);
		    this.shortcut(pasteObjectIdentifiers, objectKey, request, response, session, user, context);
        }
        else if (action.equalsIgnoreCase("paste"))
        {
             StringTokenizer tokenizer = new StringTokenizer(cutCopyPasteDeleteList, ",");
             String[] pasteObjectIdentifiers = StringUtility.tokenStringArray(tokenizer);
             this.paste(pasteObjectIdentifiers, objectKey, request, response, session, user, context);
        
        }
        else if (action.equalsIgnoreCase("top"))
        {
            dispatchPage (EXPLORER_TOP_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("left"))
        {
            dispatchPage (EXPLORER_LEFT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("bottom"))
        {
            dispatchPage (EXPLORER_BOTTOM_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("right"))
        {
            dispatchPage (EXPLORER_RIGHT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("baseright"))
        {
            dispatchPage (EXPLORER_BASE_RIGHT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("basetopleft"))
        {
            dispatchPage (WORKPLACE_TOP_LEFT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("topleft"))
        {
            dispatchPage (EXPLORER_TOP_LEFT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("bottomleft"))
        {
            dispatchPage (EXPLORER_BOTTOM_LEFT_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("dragdroptree"))
        {
            dispatchPage (EXPLORER_DND_TREE_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("dragdroptreebottom"))
        {
            dispatchPage (EXPLORER_DND_TREE_BOTTOM_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("foldertabs"))
        {
            dispatchPage (EXPLORER_FOLDER_TABS_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("listchannelsright"))
        {
            {
                // Built from the parsed key, so a missing or non-numeric id yields "-1" and the
                // popup gets an empty channel array without a database query.
                String objectkey = Long.toString(objectKey);
                // The readonly request parameter, when present, is passed through to the JSP
                // unchanged.
                String readonly = request.getParameter("readonly");

                if (objectkey != null) {
                    request.setAttribute("objectkey", objectkey);
                }

                if (readonly != null) {
                    request.setAttribute("readonly", readonly);
                }

                Document[] assignedChannels = null;

                try {
                	if("-1".equalsIgnoreCase(objectkey)) {
                		assignedChannels = new Document[0];
                	}
                	else {
                		// If this lookup throws PortalException it is logged and the attribute
                		// below is set to null, not to an empty array.
                		assignedChannels = DocumentDbAdapter.getAssignedChannels(objectKey);
                	}
                }
                catch (PortalException e) {
                    Log.log(e);
                }

                request.setAttribute("assignedChannels", assignedChannels);
            }

            dispatchPage (EXPLORER_POPUP_RIGHT_BASE_JSP, request, response, context);
        }
        else if (action.equalsIgnoreCase("showtree"))
        {
            navigatorModule.process(request, response, session, context);
        }
        else if (action.equalsIgnoreCase("showmode") || 
        		 action.equalsIgnoreCase("showchannelmenu"))
        {
            explorerMenu.process(request, response, session, context);
        }
        else if (action.equalsIgnoreCase("servefile"))
        {
            serveFile(request, response, session);
        }
        else if (action.equalsIgnoreCase("showproperty"))
        {
            showProperty(request, response);
        }        
    }

    /**
     * Redirects to servlet root + "serve/" + the document's relative URI, with the session id
     * added as a SESSION query parameter. If the document cannot be loaded the error is logged and
     * the redirect still goes to the bare "serve/" path with isLink false.
     */
    private void serveFile(HttpServletRequest request, HttpServletResponse response, PortalSession session)
    {
        String objectIdentifier = (String)request.getAttribute("objectid");
        StringBuffer url = new StringBuffer();
	    boolean isLink = false;
	    
        url.append(PathUtility.getServletRootPath());
		url.append("serve/");

        long id = -1;
		try
		{
			id = Long.parseLong(objectIdentifier);
			Document doc = DocumentDbAdapter.getDocument(id);
			isLink = doc.isLink();
			url.append(doc.getRelativeURI());
		}
		catch (Exception e)
		{
			Log.log(e);
		}
		
		try
		{
			String encodedURL = ServletContainerHelper.encodeURL(url.toString(), isLink);
			// A literal '?' or its encoded form %3F means a query already exists, so "&" is used;
			// e.g. ".../serve/docs/a.pdf" gets "?SESSION=" plus the id, while ".../serve/page?x=1"
			// gets "&SESSION=" plus the id.
			if (encodedURL.indexOf("?") == -1 && encodedURL.indexOf("%3F") == -1)
			{
				encodedURL = encodedURL + "?SESSION="  + session.getId();
			}
			else
			{
				encodedURL = encodedURL + "&SESSION=" + session.getId();
			}
			
			response.sendRedirect(encodedURL);
			
		}
		catch (Exception e)
		{
			Log.log(e);
		}
    }

    /**
     * Redirects to servlet root + "prop/" + the id. Negative ids such as the default "-1" return
     * without any response, and Long.parseLong throws NumberFormatException for a non-numeric id,
     * which propagates out of this method.
     */
    private void showProperty(HttpServletRequest request, HttpServletResponse response)
    {
        String objectIdentifier = (String)request.getAttribute("objectid");
        StringBuffer url = new StringBuffer();

	     if (Long.parseLong(objectIdentifier) < 0)
		    return;
        url.append(PathUtility.getServletRootPath());
		url.append("prop/");
		url.append(objectIdentifier);
		
		try
		{
			response.sendRedirect(url.toString());
		}
		catch (Exception e)
		{
			Log.log(e);
		}
    }
        
    /**
     * Deletes every listed key and then redirects to the listfolder view of objectKey, the folder
     * the request was made from; per-item failures reach the user through the session message, not
     * an exception.
     */
    private void delete(String[] deleteObjectIdentifiers,
					    long objectKey,
					    HttpServletRequest request, 
					    HttpServletResponse response,
					    PortalSession session,
					    User user,
					    ServletContext context) throws PortalException 
    {
       long parentKey = objectKey; 
       
       deleteAll(deleteObjectIdentifiers, user, session);
        
	   try
       {
			response.sendRedirect(new StringBuffer().append(
																			PathUtility.getServletRootPath()).append("explorer/listfolder/").append(parentKey).toString());
       }
       catch (Exception e)
       {
			Log.log(e);
       }
    }
	
	/**
	 * Items are handled one at a time: a validation failure sets the session message and skips
	 * that item, and later items are still processed. The key parse sits outside every try, so a
	 * non-numeric token stops the loop with a NumberFormatException.
	 */
	private void deleteAll(String[] deleteKeys, User user, PortalSession session) throws PortalException
	{
		Document doc = null;		

		for (int i = 0; i < deleteKeys.length; i++)

		{
			Long docKey = new Long(deleteKeys[i]);

			try
			{
				doc = DocumentDbAdapter.getDocument(docKey.longValue());
			}
			catch(Exception e)
			{
                Log.log(e);
			}

	       try
	       {	   
		       	validateDelete(doc, user, session);

		       	try
		    	{
		    		// Discussion data for the key is removed before the document itself; a failure
		    		// here is logged and the document delete still runs.
		    		DiscussionDbAdapter.delete(doc.getObjectKey());
		    	}
		    	catch(Exception e)
		    	{
		    		Log.log(e);
		    	}
		    	
		    	try
		    	{

		    	   // Folders go through deleteFolder with the flag set to true, files through
		    	   // deleteFile; both pass the session's user key, and failures are logged without
		    	   // a session message.
		    	   if(doc.isFolder())
		           {
		    		   // Recursive delete executed here
		    		   DocumentDbAdapter.deleteFolder(doc, (session.getUserKey()), true);
		           }
		           else
		           {
		    		   DocumentDbAdapter.deleteFile(doc, (session.getUserKey()));
		           }   

		    	}
		    	catch(Exception e)
		    	{
		    		Log.log(e);
		    	}
	       }
	       catch(Exception e)
	       {
	           String error = e.getMessage();

	           session.setMsg(error);
	       }
		}
	}
	
	
	/**
	 * Checks in this order, each throwing a translated PortalException: missing document, a type
	 * other than document, folder or discussion (both reported as "Item not found."), the root
	 * channel or root folder key, and missing write permission. Depends on tr having been set by
	 * process.
	 */
	private void validateDelete(Document doc, User user, PortalSession session) throws PortalException
	{

		String error =null;
		
		if (doc == null)
	    {
			throw new PortalException(tr.translate("Item not found."));
	    }
		long docKey = doc.getObjectKey();
	    if((doc.getObjectType() != ObjectRec.TYPE_DOCUMENT) && 
	       (doc.getObjectType() != ObjectRec.TYPE_FOLDER) && 
           (doc.getObjectType() != ObjectRec.TYPE_DISCUSSION) )
	    {
	    	
			throw new PortalException(tr.translate("Item not found."));
	    }
	    
		if(docKey == ObjectRec.ROOT_CHANNEL_KEY || docKey == ObjectRec.ROOT_FOLDER_KEY)
		{
			throw new PortalException(tr.translate("Cannot delete root folder."));	
		}
		
		// can he control the object he wants to delete
        boolean canWrite = user.canWrite(doc);

        if (!canWrite)
        {
           throw new PortalException(tr.translate("You do not have permission to delete this object."));	
        }
	}
		
    /**
     * Moves all listed keys into objectKey, then redirects to that folder's listing; moveAll
     * catches per-item validation and move errors.
     */
    private void move(String[] moveObjectIdentifiers, 
    				  long objectKey,
    				  HttpServletRequest request, 
    				  HttpServletResponse response,
    				  PortalSession session,
    				  User user,
    				  ServletContext context)
    {
    	 moveAll(moveObjectIdentifiers, objectKey, session, user, request, response);
	    
		  try
		   {
				response.sendRedirect(new StringBuffer().append(
						PathUtility.getServletRootPath()).append("explorer/listfolder/").append(objectKey).toString());
		   }
		  catch (Exception e)
		   {
				Log.log(e);
		   }
	
    }

	/**
	 * A key whose document cannot be loaded is skipped without a session message; other failures
	 * set the message and skip only that item. updateFolderModified for the target runs once after
	 * the loop whenever user is non-null, even if no item moved.
	 */
	private void moveAll(String[] moveKeys, long target, PortalSession session, User user, HttpServletRequest request, HttpServletResponse response)
	{
		Document doc = null;		

		for (int i = 0; i < moveKeys.length; i++)
		{
			Long docKey = new Long(moveKeys[i]);
			

			try
			{
				doc = DocumentDbAdapter.getDocument(docKey.longValue());
			}
			catch(Exception e)
			{
				continue;
			}

			try
			{
				validateMove(target, user, doc, session, request, response);
				
				DocumentDbAdapter.moveDocument(doc, target, false);
			}
			catch(Exception e)
            {
                String error = e.getMessage();

                session.setMsg(error);
            }
		}
	    
		if(user != null)
		{
		    DocumentDbAdapter.updateFolderModified(target, user.getObjectKey());
		}
	}
	
	/**
	 * Loads the destination first, so a failed lookup propagates as PortalException before any
	 * check. Then rejects, in order: a missing item, a destination or item the user cannot write,
	 * a folder moved onto itself or into its own subtree, a non-channel non-shortcut item into a
	 * channel, and for non-admins an item that ServeModule.validate refuses.
	 */
	private void validateMove(long target, User user, Document doc, PortalSession session, HttpServletRequest request, HttpServletResponse response) throws PortalException
	{
		String error = null;
		Document destinationFolder = null;
		
	    destinationFolder = DocumentDbAdapter.getDocument(target);
	  
		if (doc == null)
		{
		    throw new PortalException(tr.translate("Unable to move item: Object is no longer available."));	
		}

		if (!user.canWrite(destinationFolder))
        {
           throw new PortalException(tr.translate("Unable to move object."));	
        }

        if (!user.canWrite(doc))
        {
           throw new PortalException(tr.translate("Unable to move item: Permission denied."));	
        }
        
        // validateFolderMoveOrPaste starts at the destination's parent, so the case where the
        // destination is the item itself has to be tested here first.
        if(doc.getObjectType() == ObjectRec.TYPE_FOLDER)
        {
			if (destinationFolder.getObjectKey() == doc.getObjectKey())
			{
			    throw new PortalException(tr.translate("Unable to move item: The destination folder is the same as the source folder."));	    
			}
	        this.validateFolderMoveOrPaste(destinationFolder, doc.getObjectKey(), tr.translate("Unable to move item: Cannot move to subfolder."));
        }
		
        if( destinationFolder.isChannel() ){
        	boolean areChannelsOrShortcuts = true;	
        	if( !doc.isChannel() && !doc.isShortcut())
			{
        		throw new PortalException(tr.translate("Unable to paste item to channel: Assign shortcut to the channel."));	
			}	
        }
        
        if( user != null && !user.isAdmin() ){
            // A false result from ServeModule.validate for the item's record is reported as a
            // missing document password.
            boolean ok = com.ca.portal.base.ServeModule.validate(doc.getObjectRec(), request, response, session );
            if( !ok ) {
                throw new PortalException(tr.translate("Missing password for document."));
            }
        }
	}
	

    /**
     * The first PortalException from pasteAll stops the whole paste and becomes the session
     * message; nothing copied before it is undone. The redirect to objectKey's listing happens
     * either way.
     */
    private void paste(String[] pasteObjectIdentifiers, long objectKey, HttpServletRequest request, HttpServletResponse response, PortalSession session, User user, ServletContext context) throws PortalException 
    {
	    try {
            this.pasteAll(pasteObjectIdentifiers,  objectKey, session, user, request, response);
        }
        catch(Exception e)
        {
            String error = e.getMessage();

            session.setMsg(error);
        }
	    
	    try
	    {
			 response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append(objectKey).toString());
	    }
	    catch (Exception e)
	    {
			Log.log(e);
	    }
	
    }
    
    /**
     * Validates the target, copies each listed item with copyDocument, then drains
     * foldersToIterate, which copyDocument fills with "newParentKey,childKey" strings for every
     * copied folder. The loop re-reads size() on each pass, so entries appended while draining are
     * also processed, copying a whole subtree breadth-first.
     */
    private void pasteAll(String[] pasteKeys, long parentKey, PortalSession session, User user,
			HttpServletRequest request, HttpServletResponse response) throws PortalException 
	{
    	java.util.Vector foldersToIterate = new java.util.Vector();
    	Document parentDocument = null;
    	
    	
    	try
    	{
		     parentDocument = DocumentDbAdapter.getDocument(parentKey);
    	}      
		catch (Exception e)
		{
			Log.log(e);

		}
		
        // A channel target accepts the batch only if every item that loads is a channel or a
        // shortcut; items whose lookup fails are logged and do not block the paste.
        if( parentDocument.isChannel() )
        {
        	boolean areChannelsOrShortcuts = true;	
        	for (int i = 0; i < pasteKeys.length; i++) {
        		
        		Long pasteDocKey = new Long(pasteKeys[i]);

			try
			{
				Document pasteDoc = null;
				pasteDoc = DocumentDbAdapter.getDocument(pasteDocKey.longValue());
				
				if(! pasteDoc.isChannel() && !pasteDoc.isShortcut())
				{
					areChannelsOrShortcuts = false;
				}
			}
			catch(Exception e)
			{
				Log.log(e);
				
			}
        	}
			if(! areChannelsOrShortcuts )
			{
				throw new PortalException(tr.translate("Unable to paste item to channel: Assign shortcut to the channel."));	
			}
        }
        
        // Checked once for the whole batch, after the channel rule and before any copy.
        if (!user.canWrite(parentDocument))
        {
           throw new PortalException(tr.translate("Unable to copy item: Permission denied."));	
        }
        
        // Process pasted files
		for (int i = 0; i < pasteKeys.length; i++) 
		{
		    Long pasteDocKey = new Long(pasteKeys[i]);
     
            // Only direct self-paste is caught here; pasting a folder into its own descendant is
            // caught by validateFolderMoveOrPaste. Either error is thrown out of pasteAll and
            // aborts the remaining items.
            if (pasteDocKey.longValue() == parentKey)
       	    {
       	    	throw new PortalException(tr.translate("Unable to copy item to itself."));
       	    }

       	    ObjectRec pasteDoc = null;
       	    try
       	    {
                pasteDoc = ObjectRecDbAdapter.getObject(pasteDocKey.longValue());
       	    }
		    catch(Exception e)
		    {
                Log.log(e);
		    }
       	    
       	    // The folder test uses the raw object record; non-folder items skip the ancestor walk.
       	    if( pasteDoc.getObjectTypeKey() == ObjectRec.TYPE_FOLDER )
       	    {
		    	this.validateFolderMoveOrPaste(parentDocument, pasteDocKey.longValue(), tr.translate("Unable to copy folder to subfolder."));
       	    }
       	    this.copyDocument(pasteDocKey.longValue(), parentKey, user, foldersToIterate);
		}
		

		// Example: pasting folder 10 with children 11 (a folder) and 12 into folder 5 creates,
		// say, folder 40 and queues "40,11" and "40,12"; copying 11 here creates 41 and appends
		// "41,..." entries for its children, which this same loop then reaches.
		for( int j = 0; j < foldersToIterate.size(); j++ )
		{
			// Save off the parent old Document
			String keys = (String)foldersToIterate.get(j);
			
			// Get the parent Key
			String sParentKey = keys.substring(0, keys.indexOf(','));

		    String sDocKey = keys.substring(keys.indexOf(',') + 1);
			// Here we read in all the children recursively
			this.copyDocument(Long.parseLong(sDocKey), Long.parseLong(sParentKey), user, foldersToIterate);
		}
		
	}

    /**
     * Copies one document into parent by reusing the loaded Document as the new record: key reset
     * to -1, parent, location, owner and create time replaced, name made unique. Does nothing when
     * the source cannot be loaded, has an unsupported type or is not readable by user; any later
     * failure is logged and may leave a partial copy.
     */
    private void copyDocument(long docToCopy, long parent, User user, java.util.Vector childrenToIterate ) throws PortalException 
    {
        // oldDocObjectKey keeps the source key for copying preferences and posts
	    Document copyDoc = null;
        long oldDocObjectKey = docToCopy;
        try
	     {
	          copyDoc = DocumentDbAdapter.getDocument(docToCopy);
	     }
	     catch (Exception e)
	     {
	          Log.log(e);
	          return;
	     }

	     int objectType = copyDoc.getObjectRec().getObjectTypeKey();
	     if((objectType != ObjectRec.TYPE_FOLDER) && (objectType != ObjectRec.TYPE_DOCUMENT)  && (objectType != ObjectRec.TYPE_CHANNEL) && (objectType != ObjectRec.TYPE_MESSAGE) && (objectType != ObjectRec.TYPE_DISCUSSION) )
	    {
	    	return;
	    }   

	    boolean isDiscussion = ( objectType == ObjectRec.TYPE_DISCUSSION ); 
	    
	    if( user.canRead(copyDoc) )
        {
		    try
		    {
                // Folders and channels have no stored content, and shortcuts (shortcut field not
                // -1) refer to another document, so only other items get a repository entry to
                // copy bytes from.
                boolean isZeroByteContent = copyDoc.isFolder() || copyDoc.isChannel();
                boolean isShortcut = copyDoc.getDocumentRec().getShortcut() != -1; 
                RepositoryEntry oldEntry = null;
			    if (!isShortcut && !isZeroByteContent)
			    {
                    // Fetched before any field of copyDoc changes, since the lookup takes the same
                    // Document that is about to be rewritten as the copy.
                    oldEntry = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(copyDoc);
				}
                
                // The object name and the file name are each made unique within parent; links keep
                // their file name, and portal/dynamic-content items keep their original file name
                // but use the unique object name in their URI.
                String uniqueName = MiscUtils.getFirstAvailableObjectname(copyDoc.getObjectName(), -1, parent);                
                copyDoc.setObjectName(uniqueName);
                
                // set the file name
                String originalFilename = copyDoc.getFileName();

                String uniqueFileName;
		        if(copyDoc.isLink()) {
		        	uniqueFileName = originalFilename;
		        } 
		        else {
		        	uniqueFileName = DocumentUtility.getFirstAvailableFilename(originalFilename, parent);
		        }

		        // For dynamic content, we don't want to change the filename. But for other types of documents, we do.
		        if(!"portal/dynamic-content".equals(copyDoc.getMimeType())){
		            copyDoc.getDocumentRec().setFileName(uniqueFileName);
		        }

			    // set destination folder
                copyDoc.getDocumentRec().setLocation(parent);
                // The copy is assigned to the server returned by Local.getServer(), whatever
                // server held the source.
                copyDoc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
			    
			    // set new object key 
                copyDoc.setObjectKey(-1);
                copyDoc.getRelationshipRec().setParentKey(parent);
                copyDoc.getObjectRec().setOwnerKey(user.getObjectKey());
                // The create date is stored in seconds, e.g. 12345 ms becomes 12.
                copyDoc.getObjectRec().setCreateDate(System.currentTimeMillis()/1000L);
                copyDoc.getObjectRec().setMessageCount(0);

			    String relativeURI = "";
		        // Set relative URI path.
			    if(!"portal/dynamic-content".equals(copyDoc.getMimeType())) {
			    	// The new URI is the parent's portal path URI with the unique file name
			    	// appended, or with the unique object name for dynamic content; the parent is
			    	// loaded again here for each copied item.
			    	relativeURI = new StringBuffer().append(DocumentDbAdapter.getDocument(parent).getPortalPathAsURI()).append(uniqueFileName).toString();
			    }
		        else {
		            relativeURI = new StringBuffer().append(DocumentDbAdapter.getDocument(parent).getPortalPathAsURI()).append(uniqueName).toString();
		        }
			    
                copyDoc.getDocumentRec().setRelativeURI(relativeURI);
                
                // save the object
                DocumentDbAdapter.saveDocument(copyDoc, user.getObjectKey());
                
                // Preferences move from the source key to the new key for search-criteria
                // documents, and for dynamic content only when copyDynamicContentConfig is set; a
                // failure here does not stop the copy.
                if ( (copyDynamicContentConfig && "portal/dynamic-content".equals(copyDoc.getMimeType())) 
                		|| copyDoc.isSearchCriteria()) {
	                try
			    	{
			    		PreferencesRecDbAdapter.copy(oldDocObjectKey, copyDoc.getObjectKey());
			    	}
			    	catch(Exception e)
			    	{
			    		// do nothing
			    	}
                }
			    
			    if( isDiscussion )
			    {
			    	// Discussions get all posts of the source copied under the new key; the
			    	// message count was reset to 0 before saving.
			    	DiscussionDbAdapter.copyAllPosts(oldDocObjectKey, copyDoc.getObjectKey());
			    }
			    
				if (!isShortcut && !isZeroByteContent) 
				{
					copyDoc.getObjectKey();
                    // Content bytes are streamed from the source entry into a new entry created
                    // for the saved copy; a failure is logged and leaves the copied record in
                    // place.
                    RepositoryEntry newEntry = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").createRepositoryEntry(copyDoc);
                    try
					{
						InputStream in = oldEntry.getInputStream();
						OutputStream out = newEntry.getOutputStream();
						DataPump.pump(in, out);
						out.flush();
						in.close();
						out.close();

						in = null;
						out = null;
					}
					catch(Exception e)
					{
						Log.log(e);
					}
				}
                
			    // Update file relatives
			    DocumentDbAdapter.updateDocumentRelatives(copyDoc.getObjectKey(), user.getObjectKey());
				
				
			    // Queue the folder's children so that pasteAll copies them into the new folder.
			    if(copyDoc.isFolder())
			    {
			    	// Children are read from the source folder docToCopy and each is queued with
			    	// the new folder's key as its parent; read permission is not tested when
			    	// queuing, because copyDocument checks canRead for each child when pasteAll
			    	// dequeues it.
			    	long newParentFolderKey = copyDoc.getObjectKey();
		    	
			    	Document[] children = DocumentDbAdapter.getChildDocuments(docToCopy);
			    	
		               for (int i = 0; i < children.length; i++)
		               {
		                    Document subDoc = children[i];

		                    if(user.canRead(subDoc))
		                    {
		                    }

		                    if(!user.canRead(subDoc))
		                    {
		                    }

		                   String element = new StringBuffer().append(newParentFolderKey).append(",").append(subDoc.getObjectKey()).toString();	                    
		                   childrenToIterate.add(element);
		               }           	    	
			    	return;
			    }
		    }
		    catch(Exception e)
		    {
		        Log.log(e);
		    }
        }
    }
    
    /**
     * Walks up from the target's parent through parent keys and throws errMessage when any
     * ancestor is the moving folder. The walk ends only when getDocument returns null. The target
     * itself is never compared, so callers test target equality separately.
     */
    private void validateFolderMoveOrPaste(Document targetDocument, long moveDocKey, String errMessage) throws PortalException 
    {
        // Check to see if we're moving a folder into one of it's subfolders.
        /* Example:
         *    documents/folder1
         *    documents/folder1/folder2
         *    documents/folder1/folder2/folder3
         *    
         *    Paste/Move "folder2" into "folder3"
         */
        Document destinationNextParent = DocumentDbAdapter.getDocument(targetDocument.getRelationshipRec().getParentKey());
        // E.g. moving folder 2 into folder 3 whose parent is 2: the first ancestor loaded has key
        // 2, equal to moveDocKey, so the error is thrown before going higher.
        while (destinationNextParent != null)
        {
            // if next parent has the same values, then we're trying to paste into one of the moving folder's subfolders
            // Example:
            //    if moving folder3 to
            //       /Documents/Folder1
            //       /Documents/Folder1/Folder2
            if (destinationNextParent.getObjectKey() == moveDocKey)
            {
			    throw new PortalException(errMessage);
            }

            destinationNextParent = DocumentDbAdapter.getDocument(destinationNextParent.getRelationshipRec().getParentKey());
        }
    }

    /**
     * Unlike delete and move, a validation failure from shortcutAll is not caught here: it
     * propagates out of process and the redirect is skipped.
     */
    private void shortcut(String[] pasteObjectIdentifiers, long objectKey, HttpServletRequest request, HttpServletResponse response, PortalSession session, User user, ServletContext context) throws PortalException 
    {
         shortcutAll(pasteObjectIdentifiers, objectKey, session, user, request, response);
	    try
	    {
			 response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append(objectKey).toString());
	    }
	    catch (Exception e)
	    {
			Log.log(e);
	    }
    }
    
    /**
     * For each readable item, saves a new document that copies the item's fields, points its
     * shortcut field at the original key and sits in target under a unique name. Items that fail
     * to load are skipped; a failed validation throws and stops the batch, leaving earlier
     * shortcuts saved.
     */
    private void shortcutAll(String[] pasteKeys, long target, PortalSession session, User user,
			HttpServletRequest request, HttpServletResponse response) throws PortalException {
        
        Document doc = null;

		for (int i = 0; i < pasteKeys.length; i++) {
		    Long docKey = new Long(pasteKeys[i]);

		    try{
		    	doc = DocumentDbAdapter.getDocument(docKey.longValue());
			}
			catch(Exception e){
				continue;
			}

		    validateShortcut(doc, session, user, request, response, target);
		    long parentKey = target;
		
			try
			{
				try
			    {
			        // Check for any files with the same name.  If so, append the next available increment. 
			        String uniqueName = MiscUtils.getFirstAvailableObjectname(doc.getObjectName(), -1, parentKey);
		
			        doc.setObjectName(uniqueName);
			        // Must run before setObjectKey(-1), because it reads the original key that the
			        // shortcut refers to.
			        doc.getDocumentRec().setShortcut(doc.getObjectKey());
                    doc.getDocumentRec().setLocation(parentKey);
                    doc.setObjectKey(-1);
                    doc.getRelationshipRec().setParentKey(parentKey);
                    doc.getObjectRec().setOwnerKey(user.getObjectKey());
                    doc.getObjectRec().setMessageCount(0);
			
				    // save the object
				    DocumentDbAdapter.saveDocument(doc, user.getObjectKey());
			    }
			 	catch(Exception e)
			 	{
			 		Log.log(e);
			 	} 	
			}
			catch(Exception e)
			{
				Log.log(e);
			}
	    }
		
		// Runs once after the loop, also when every item was skipped.
		DocumentDbAdapter.updateFolderModified(target, user.getObjectKey());
	}
	
	/**
	 * Checks, in order: write permission on the target folder, that the item exists, and read
	 * permission on the item; each failure throws a translated PortalException.
	 */
	private void validateShortcut(Document doc, PortalSession session, User user, HttpServletRequest request, HttpServletResponse response, long target) throws PortalException 
	{

		Document parentDoc = null;
		long parentKey = target;
		
		try
		{	
			parentDoc = DocumentDbAdapter.getDocument(parentKey);
		}
		catch(Exception e)
		{
			doc = null;
			
		}
    

        if (!user.canWrite(parentDoc))
        {
           throw new PortalException(tr.translate("Unable to create shortcut to object."));	             
        }
	    
	    if (doc == null)
	    {
	       throw new PortalException(tr.translate("Unable to copy item: Object is no longer available."));	         
	    }

	    if (!user.canRead(doc))
	    {
	       throw new PortalException(tr.translate("Unable to copy item: Permission denied."));	        
	    }
	}
	

    /**
     * Forwards server-side to the JSP whose relative path, such as "explorer/top.jsp", is appended
     * to the configured JSP root.
     */
    private void dispatchPage
    (
        String thePath, 
        HttpServletRequest request, 
        HttpServletResponse response, 
        ServletContext context
    ) 
    {
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(thePath).toString();
        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }

    /**
     * Returns the parent key of a document or folder; a load failure, a missing document or any
     * other type becomes PortalException "Item not found.". A non-numeric id throws
     * NumberFormatException before the lookup.
     */
    private long getParentId(String ObjectId) throws PortalException
    {
        long parentKey = 0;
        long docKey = Long.parseLong(ObjectId);
        Document doc = null;
        
        try
        {
            doc = DocumentDbAdapter.getDocument(docKey);
        }
        catch (Exception e)
        {
            doc = null;
        }

        if (doc == null)
        {
            throw new PortalException (tr.translate("Item not found."));
        }

        if ((doc.getObjectType() != ObjectRec.TYPE_DOCUMENT) && (doc.getObjectType() != ObjectRec.TYPE_FOLDER) )
        {
            throw new PortalException (tr.translate("Item not found."));
        }

        parentKey = doc.getRelationshipRec().getParentKey();

        return parentKey;
    }
    
    /**
     * Creates a shortcut to docKey in each channel of the comma-separated channelList. Returns at
     * once if the document cannot be loaded; a channel the user cannot write sets the session
     * message and is skipped, while the other channels are still processed.
     */
    public static void addDocumentToChannels(String channelList, long docKey, User user, PortalSession portalSession) throws PortalException
    {
        Document shortCutDoc = null;
        Document channelDoc = null;
		String error = null;
	    portalSession.getUserContext();
		Translator tr = portalSession.getTranslator();

	    StringTokenizer tokenizer = new StringTokenizer(channelList, ",");
	    String[] channelIds = StringUtility.tokenStringArray(tokenizer);

	    try
	   	{
	    	shortCutDoc = DocumentDbAdapter.getDocument(docKey);
	   	}
	    catch(Exception e)
	    {
	    	shortCutDoc = null;
	    	return;
	    }

	    for (int i = 0; i < channelIds.length; i++)
	    {
	    	// Outside the try, so a failed channel lookup throws PortalException and ends the
	    	// method, leaving the shortcuts already saved for earlier channels.
	    	channelDoc = DocumentDbAdapter.getDocument(Long.parseLong(channelIds[i]));

	    	if (!user.canWrite(channelDoc))
	        {
				error = tr.translate("Unable to copy item: Permission denied.");
			    portalSession.setMsg(error);	        
	        }
	    	else
	    	{
	            try
	            {
                    // The same Document instance is reused for every channel, so the shortcut
                    // target, location, parent, owner, message count and the -1 key are all set
                    // again before each save.
                    shortCutDoc.getDocumentRec().setShortcut(docKey);
                    shortCutDoc.getDocumentRec().setLocation(Long.parseLong(channelIds[i]));
                    shortCutDoc.setObjectKey(-1);
                    shortCutDoc.getRelationshipRec().setParentKey(Long.parseLong(channelIds[i]));
                    shortCutDoc.getObjectRec().setOwnerKey(user.getObjectKey());
                    shortCutDoc.getObjectRec().setMessageCount(0);
                    DocumentDbAdapter.saveDocument(shortCutDoc, user.getObjectKey());
	            }
	            catch(Exception e)
                {
	                Log.log(e);
                }
	    	}
	    }
    }

    /**
	 * This information is passed to the method:
	 * 
	 * 
	 * (Comma delimited)
	 * @param allChannels The list of channels that the user wishes the document to be assigned to.
	 * 
	 * This is a comma delimited String.
	 * (Comma delimited) 
	 * @param previousChannels The list of all channels that the assigned documents appear in.
	 * 
	 * @param user
	 * The current user logged in to Portal
	 * 
	 * @param portalSession
	 * The current PortalSession of the current user's activity
	 * 
	 * @return
	 * Returns a String containing the new channel assignments
	 * 
	 * @throws PortalException
	 */
	public static String mergeChannelAssignments(String allChannels, String previousChannels, User user, long docKey, PortalSession portalSession) throws PortalException
    {
		String error = null;
		portalSession.getUserContext();
		portalSession.getTranslator();
		
	    //take the comma-delimited strings into a string tokenizer
		StringTokenizer tokenizer = new StringTokenizer(allChannels, ",");
	    String[] reqChannels = StringUtility.tokenStringArray(tokenizer);
	    
		//create a new array list with the requested channels
		ArrayList requestedChannels = new ArrayList();
		for(int i = 0; i < reqChannels.length; i++){
			  requestedChannels.add(reqChannels[i]);
		}
		
	    //take the comma-delimited strings into a string tokenizer
		tokenizer = new StringTokenizer(previousChannels, ",");
	    String[] prevChannels = StringUtility.tokenStringArray( tokenizer );
	    
	    for(int j = 0; j < prevChannels.length; j++)
		{
		  // Matching is by string equality, so "05" and "5" count as different channels, and
		  // ArrayList.remove drops only the first occurrence of a duplicated key.
		  if(requestedChannels.contains(prevChannels[j]))
		  {
			  requestedChannels.remove(prevChannels[j]);
		  }
		  else
		  {
			  //the channel in question is not in the requestedChannels list
			  //so we should look into deleting this document from this channel
			  try
			  {
				  // A non-numeric key throws NumberFormatException, which this catch for
				  // PortalException does not handle.
				  long unassignedChannelKey = Long.parseLong(prevChannels[j]);
				  Document[] allShortcuts = DocumentDbAdapter.getDocumentShortcuts(docKey);
				  for(int k = 0; k < allShortcuts.length; k++)
				  {
					  // Only the first shortcut of docKey located in the unassigned channel is
					  // considered; if the user cannot write that channel the shortcut is kept and
					  // no message is set.
					  if(allShortcuts[k].getDocumentRec().getLocation() == unassignedChannelKey)
					  {
						  // only remove the shortcut when the user may write to the channel
						  if(user.canWrite(DocumentDbAdapter.getDocument(unassignedChannelKey)))
						  {
							  DocumentDbAdapter.delete(allShortcuts[k], user.getObjectKey());
						  }
						  break;
					  }
				  }
			  }
			  catch(PortalException pe)
			  {
				  Log.log(pe);
			  }
		  }
		}
		
		StringBuffer newChannelsToAssign = new StringBuffer();
		
		// Joins the remaining requested keys with commas, with no leading or trailing comma.
		for(int l = 0; l < requestedChannels.size(); l++)
		{
			if(l == 0)
			{	
				newChannelsToAssign.append( requestedChannels.get(l) );
			}
			else
			{
				newChannelsToAssign.append(",");
				newChannelsToAssign.append(requestedChannels.get(l));
			}
		}
        
		return newChannelsToAssign.toString();
    }
}
