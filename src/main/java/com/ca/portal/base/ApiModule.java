package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles /api/<command> requests. The command picks a handler, the handlers append text to
 * toUser, and the text is sent as text/plain when the handler returns true.
 */
public class ApiModule implements PortalModule {

	// ---------------------------- //
	// M E M B E R   V A R I A B L E S
	// ---------------------------- //
	
	// The command (not the URI) passed in from the user (i.e., action)
	private String action;
	private String param2;
	private String param3;
	private String param4;
	
	private boolean noGo = false;
	
	// The String message to be written to user
	private StringBuffer toUser;
	
	// The HTTP request and response classes
	private HttpServletRequest request;
	private HttpServletResponse response;

	// The authenticated user who has made this request
	private User me;
	
	// debugging switch, controlled by the MOD_API debug bit
	private boolean debug=false;
	
	// ---------------------------- //
	// P U B L I C   M E T H O D S
	// ---------------------------- //
	
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession portalSession, ServletContext context)
		      throws PortalException    {
     
		// Cache a local copy of the request and response
		this.request = request;
		this.response = response;
		
		// Input: servlet path which should be in format "/api/command"
	
		// One token for each "/" directory
		String[] params = ServletRequestUtility.getURIParameters(request);
		
		// Tokens should be:
		// 0. "" -- for docroot
		// 1. the command
		
		// If there are params, then set appropriately
		if (params.length > 1)
		{
			// Token 0 is the empty string before the leading slash, so the command is token 1.
			// With fewer tokens, action is not assigned here.
			this.action = params[1];
		}

		// Check Portal mod var to see if our module bit is set.
		if(GlobalData.debugMod(DefaultPortalConstants.MOD_API)) {
			debug=true;

			Log.log("[Debug:ApiModule:setParams]");
		}
		
		// A new buffer is made for each request because the handlers only append to it.
		toUser = new StringBuffer();
		
	// Every handler here returns true, so a response is written unless something other than a
	// PortalException escapes.
	boolean doOutput=true;
      try
      {
		// Decide on our implementation 
		if("usersandgroups".equalsIgnoreCase(action))
		{
			doOutput=usersAndGroups();
		}
		else if("folderlist".equalsIgnoreCase(action))
		{
			doOutput=folderList();
		}
		else if("publish".equalsIgnoreCase(action))
		{
			doOutput=publish();
		}
		else if("registersession".equalsIgnoreCase(action))
		{
			doOutput=register();
		}
		else if("getinfo".equalsIgnoreCase(action))
		{
			doOutput=getinfo();
		}
		else
		{
			// A missing or unknown command still gets a text response. action may be null here.
			toUser.append(TranslatorController.getInstance().getDefaultTranslator().translate("API Function not found: {0}", new String[]{action}));
		}
      }
		catch(PortalException e)
		{
		    // A PortalException becomes a message to the user instead of propagating, and the
		    // response is still written.
		    toUser.append (TranslatorController.getInstance().getDefaultTranslator().translate("AdminException occured: {0}", new String[]{ e.getMessage() }));
			doOutput=true;
		}

		if(doOutput)
		{
	        // Do the deed - write our response
	        GlobalData.doContent(response, toUser.toString(), "text/plain", null);
		}
    }
    
    //
    // ---------------------------- //
    // P R I V A T E   M E T H O D S
    // ---------------------------- //

    /**
     * Will return a list of users and groups
     * @return boolean
     * @throws PortalException
     */
	private boolean usersAndGroups() throws PortalException {
      // Returned hopefully ordered by grouping info
      String []ug=PortalDatabase.getInstance().getUsersAndGroups(3);
      String lastGroup="";
      // The array is read as rows of four fields. Positions i and i+2 belong to the group, and i+1
      // and i+3 belong to the user.
      for(int i=0;i<ug.length;i+=4){
        // A g~ line is written only when the group differs from the previous row's, so each group
        // appears once only if rows arrive grouped. Example: groups A, A, B give g~A, u~, u~, g~B,
        // u~. Because lastGroup starts as "", the first row writes a g~ line unless its group is
        // "".
        if(!ug[i].equals(lastGroup)){
          toUser.append("g~").append(ug[i]).append("~").append(ug[i+2]).append("\n").append("u~").append(ug[i+1]).append("~").append(ug[i+3]);
          }
          else
            toUser.append("u~").append(ug[i+1]).append("~").append(ug[i+3]);
          toUser.append("\n");
          lastGroup=ug[i];
          }
			
	return true;
	}

	//
	// Gets the local host address
	private static String getHostAddr()
	{ 	
		InetAddress localHost; 
		
		try { 
			// Returns null when the local host can't be resolved.
			localHost = InetAddress.getLocalHost(); 
		} catch (UnknownHostException ex) { 
			return null; 
		} 
		
		return localHost.getHostAddress(); 
		
	} 

	//
	// Gets the fully qualified local host name, falling back to the
	// host address when the name isn't qualified
	private static String getHostName()
	{ 	
		String hostName; 
		InetAddress localHost; 
		
		try { 
			localHost = InetAddress.getLocalHost(); 
		} catch (UnknownHostException ex) { 
			return null; 
		} 
		
		// First try to get the actual hostname
		hostName = localHost.getHostName(); 
		
		// If not qualified then use the IP
		if(hostName == null || hostName.indexOf('.') == -1)
		{
			hostName = localHost.getHostAddress(); 
		}
		
		return hostName; 
		
	} 

	/**
	 * This function will return a portal session ID that the user has let us know about
 	 * @return boolean
	 * @throws PortalException
	 */
	private boolean register() throws PortalException
	{
		// check to see if this is really coming from localhost...else don't bother
		String remHost = request.getRemoteAddr();
		// The request is accepted if the remote address equals the local IP or the local host
		// name, ignoring case. getRemoteAddr returns an address, so the name comparison can only
		// match when getHostName fell back to the IP.
		if(!remHost.toLowerCase().equals(getHostAddr().toLowerCase()) && !remHost.toLowerCase().equals(getHostName().toLowerCase()))
			toUser.append("ERROR\nRemote host request refused");
		else {
		
			String un = request.getParameter("REGUSER");
			String pw = request.getParameter("REGPASS");
			
			if(un == null || pw == null) {
				toUser.append("ERROR\nMust provide REGUSER and REGPASS");
			} else {
				// make sure login is ok
				User user = PortalDatabase.getInstance().isUserAuthorized(un, pw, response);
				if(user == null) {
					toUser.append("ERROR\nunauthorized");
				} else {
					// create a session for this user and get back in here
					String lang = LicensedLanguageController.getLicensedLanguage(request);
					// en_US is used when no licensed language matches the request.
					if(lang == null)
						lang = "en_US";
					// The session stores the user, locale, browser type, caller address and
					// password. Only the session ID is written back.
					PortalSession portalSession=SessionManager.createSession(user, Portal.getLocaleFromAcceptLanguage(lang),
						Portal.getBrowserIntFromUserAgent(request.getHeader("User-Agent")), request.getRemoteAddr(), pw);
						
					toUser.append(portalSession.getId());
				}
			}	
		}
		return true;
	}
   /**
    * This function will return the user name and password of a portal session that the user has let us know about
    * @return boolean
    * @throws PortalException
    */
   private boolean getinfo() throws PortalException
   {
      // check to see if this is really coming from localhost...else don't bother
      String remHost = request.getRemoteAddr();
      // Same local-host check as register. The error lines here start with a space, unlike those
      // written by register.
      if(!remHost.toLowerCase().equals(getHostAddr().toLowerCase()) && !remHost.toLowerCase().equals(getHostName().toLowerCase()))
         toUser.append(" ERROR").append("\n").append("Remote host request refused");
      else{
      
         String sessionId = request.getParameter("SESSIONID");
         if((sessionId!=null)&&(sessionId.length()>0)){
            PortalSession portalSession=SessionManager.getSession(sessionId);
            if(portalSession!=null){
               ObjectRec user = ObjectRecDbAdapter.getObject(portalSession.getUserKey());
               // On success the output is two lines: the session's user name, then the password on
               // the user's object record.
               toUser.append(portalSession.getUserName()).append("\n").append(user.getPassword());
            }
            else{
               toUser.append(" ERROR").append("\n").append("Session not found");
            }
         }
         else{
            toUser.append(" ERROR").append("\n").append("Session ID not specified");
         }
      }

    return true;
	}
/**
 * This function will return a list of folders this user has access to in a predefined string format
 * @return boolean
 * @throws PortalException
 */
private boolean folderList() throws PortalException 
{
	if (debug)
		Log.log("[Debug:ApiModule:folderList:enter]");
		
	// do the deed
	String[] docFields = PortalDatabase.getInstance().getDocList("portal/folder");
	// When the list is null nothing is appended, but an empty response is still written.
	if(docFields != null)
	{
		if (debug)
			Log.log("Size of string array: "+docFields.length);
		String parentKey = "";
		// build a string that contains object key, parent folder, title, owner, group and permissions
		for(int i = 0; i < docFields.length; i += 6) 
		{
			// A null or blank parent key is written as -1.
			if(docFields[i + 3] != null)
				parentKey = docFields[i + 3].trim();
			else
				parentKey = "-1";
			
			if (parentKey.length()==0)
				parentKey = "-1";
				
			if (debug)	
			{
				Log.log("Doc OBJECTKEY      : "+docFields[i + 4]);
				Log.log("In folder OBJECTKEY: "+docFields[i + 3]);
				Log.log("Doc TITLE          : "+docFields[i]);
				Log.log("Doc OWNERID        : "+docFields[i + 1]);
				Log.log("Doc GROUPOWNER     : "+docFields[i + 2]);
				Log.log("Doc PERMISSIONS    : "+docFields[i + 5]);
			}	
			// The group column comes from the document's first group assignment, not the
			// GROUPOWNER field.
			String group = getFirstGroupOwner(docFields[i+4]);
			// Each line has the form key~parent~title~owner~group~permissions.
			toUser.append(docFields[i+4]).append("~").append(parentKey).append("~").append(docFields[i]).append("~")
				  .append(docFields[i+1]).append("~").append(group)
            .append("~").append(docFields[i+5]).append("\n");
		}
	}
	else
	{
		if  (debug)
			Log.log("String array is NULL");
	}
	
	if (debug)
		Log.log("[Debug:ApiModule:folderList:exit]");
	
	return true;
}


/**
 * Function gets the first assigned group for a document object key
 * @return string
 */
public static String getFirstGroupOwner(String objectKey)
{
	// Returns "" when objectKey isn't a number or when loading the document throws.
	String firstGrp = null;
	Document doc = null;

	// get the document from the document object key
	try { doc = DocumentDbAdapter.getDocument(Long.parseLong(objectKey)); }
	catch (Exception e) { return ""; }
	
	// Only the first relationship key is returned.
	long[] groups = doc.getGroupAssignments().getRelationshipKeys();
	firstGrp = Long.toString(groups[0]);
	
	return firstGrp;
}

/**
 * This function will perform a publish of the document to the portal
 * NOTE: parameters passed in via servlet parameters
 * NOTE: returns result as a string message to the user
 * @return boolean
 * @throws PortalException
 */
private boolean publish() throws PortalException 
{

	if (debug)
		Log.log("[Debug:ApiModule:Publish:enter]");
 
	// do the deed

	// Character encoding issues
	String localeStr = request.getParameter("LOCALE");
	String charset=null;
	// LOCALE must be present. For any locale other than en_US, the charset comes from that
	// locale's translator. en_US, or a locale with no translator, leaves charset null.
	if(!localeStr.equals("en_US"))
	{
		Translator translator = TranslatorController.getInstance().getTranslatorForLocale(LocaleUtility.parseLocaleStr(localeStr));
		if(translator !=  null)
			charset = EncodingManager.getCharsetFromLocale(translator.getLocale());
	}

	String title = Misc.getParameter(request, "TITLE", charset);
	String parent = Misc.getParameter(request, "PARENT", charset);
	
	// first we need a new document instant
	Document doc = null;
	try 				{ doc = DocumentDbAdapter.getNewDefaultedDocument();	} 
	catch (PortalException e)	{ Log.log(e); toUser.append (TranslatorController.getInstance().getDefaultTranslator().translate("Unable to save the document to the database.")); }
	DocumentRec docRec = doc.getDocumentRec();
	ObjectRec objectRec = doc.getObjectRec();
	OneToMany groupAssignments = doc.getGroupAssignments();

	// set values...
	long lParent=-1;
	// A missing or non-numeric PARENT leaves the location at -1.
	try {lParent = Long.parseLong(parent);} catch (NumberFormatException e) {}
	doc.setObjectName(title);
	docRec.setFileName(Misc.getParameter(request, "FILENAME", charset));
	docRec.setLocation(lParent);
	// The relative URI is the parent folder's portal path plus the file name, so FILENAME must be
	// set before this line. Example: parent path /docs/ and file a.txt give /docs/a.txt.
	String relativeURI = DocumentDbAdapter.getDocument(lParent).getPortalPathAsURI();
	relativeURI+=docRec.getFileName();
	docRec.setRelativeURI(relativeURI);
	
	int mount=Mount.getMountPointer();
	docRec.setMountPointer(mount);
	// HEADLINE and DESCRIP are joined with two spaces.
	objectRec.setDescription(Misc.getParameter(request, "HEADLINE", charset)+"  "+Misc.getParameter(request, "DESCRIP", charset));
	String pass = Misc.getParameter(request, "DOCPW", charset);
	// An empty or missing DOCPW keeps the defaulted password.
	if(pass != null && pass.length() > 0) 	{ objectRec.setPassword(pass); }
	int docType;
	String docTypeS = Misc.getParameter(request, "DOCTYPE", charset);
	// 2 marks a folder, 3 a document
	if (docTypeS != null)
	{
		docRec.setMimeType(docTypeS);
		// Only portal/folder makes a folder. Any other DOCTYPE is stored as the MIME type and
		// published as a document.
		if (docTypeS.equals("portal/folder") == true)
			docType = ObjectRec.TYPE_FOLDER;
		else
			docType = ObjectRec.TYPE_DOCUMENT;
	}
 	else
 	{
 		// Without DOCTYPE, the MIME type defaults to iacs/iqdoc.
 		docRec.setMimeType("iacs/iqdoc");
 		docType = ObjectRec.TYPE_DOCUMENT;
 	}
	objectRec.setObjectTypeKey(docType);
	
	String docSize = Misc.getParameter(request, "DOCSIZE", charset);
	if (docSize != null)
		docRec.setDocSize(Long.parseLong(docSize));
	docRec.setLocale(localeStr);
	// OWNERKEY, GROUPKEY and PERMS have no fallback. A missing or non-numeric value throws
	// NumberFormatException, which is not a PortalException, so process does not turn it into a
	// message.
	objectRec.setOwnerKey(Long.parseLong(Misc.getParameter(request, "OWNERKEY", charset)));
	
	// GROUPKEY is read without the charset and becomes the document's only group assignment.
	String groupFromURL=Misc.getParameter(request, "GROUPKEY");
	long groupKeys []=new long[1];
	groupKeys[0]=Long.parseLong(groupFromURL);
	groupAssignments.setRelationshipKeys(groupKeys);
	
	
	// The group owner field is set to -1; the group is carried by the group assignments, which
	// folderList reads.
	objectRec.setGroupOwner(-1L);
 	objectRec.setPermissions(Integer.parseInt(Misc.getParameter(request, "PERMS", charset)));
 	objectRec.setCreator(objectRec.getOwnerKey());
 	// Times are in seconds, e.g. 1,700,000,000,000 ms is stored as 1,700,000,000.
 	objectRec.setCreateDate(System.currentTimeMillis()/1000);
 	objectRec.setLastModifiedBy(objectRec.getOwnerKey());
 	objectRec.setLastModifiedDateTime(System.currentTimeMillis()/1000);

	// Expires is in minutes (since 1970)
	try {

		// The calendar starts at the current time, so seconds and milliseconds carry over into the
		// expiry. EX_MN goes straight into Calendar.MONTH, which is zero-based (0 is January). If
		// any field is missing or non-numeric, the expiry is left unset.
		Calendar cal = Calendar.getInstance();
		
		// Set the expiry fields from the request
		cal.set(Calendar.YEAR, Integer.parseInt(Misc.getParameter(request, "EX_Y", charset)));
		cal.set(Calendar.MONTH, Integer.parseInt(Misc.getParameter(request, "EX_MN", charset)));
		cal.set(Calendar.DATE, Integer.parseInt(Misc.getParameter(request, "EX_D", charset)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Misc.getParameter(request, "EX_H", charset)));
		cal.set(Calendar.MINUTE, Integer.parseInt(Misc.getParameter(request, "EX_MI", charset)));

		// Set into record
		docRec.setExpires((cal.getTime().getTime()/1000)/60);
	
	} catch (Exception e) {
	}

	if (debug)
	{
	 	Log.log("ApiModule:Publish:Title = "+objectRec.getObjectName());
	 	Log.log("ApiModule:Publish:Filename = "+docRec.getFileName());
	 	Log.log("ApiModule:Publish:Parent = "+docRec.getLocation());
	 	Log.log("ApiModule:Publish:Headline = "+docRec.getHeadline());
	 	Log.log("ApiModule:Publish:Descrip = "+doc.getObjectRec().getDescription());
	 	Log.log("ApiModule:Publish:MimeType = "+docRec.getMimeType());
	 	Log.log("ApiModule:Publish:DocSize = "+docRec.getDocSize());
	 	Log.log("ApiModule:Publish:Locale = "+docRec.getLocale());
	 	Log.log("ApiModule:Publish:OwnerKey = "+objectRec.getOwnerKey());
	 	Log.log("ApiModule:Publish:Perms = "+objectRec.getPermissions());
	 	Log.log("ApiModule:Publish:GroupKeys = "+doc.getGroupAssignments().getRelationshipKeys().toString());
	 	Log.log("ApiModule:Publish:Expires = "+docRec.getExpires());	
	}

 	docRec.setServerKey(Local.getServer().getServerKey());
 	// The parent relationship takes the location set from PARENT above, so it must follow that
 	// assignment.
 	doc.getRelationshipRec().setParentKey(docRec.getLocation());
 	doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
 	doc.getRelationshipRec().setSortOrder(0);
	// If the save fails, the message is returned at once, with no path and no search stub.
	try {
	 	DocumentDbAdapter.saveDocument(doc, objectRec.getOwnerKey());
		DocumentDbAdapter.updateDocumentRelatives(doc.getObjectKey(), objectRec.getOwnerKey());
	} catch (PortalException e)	{ Log.log(e); toUser.append (TranslatorController.getInstance().getDefaultTranslator().translate("Unable to save the document to the database.")); return true; }

	new File(Mount.getMount(mount ) + doc.getObjectKey());
	// Folders are addressed by their own object key, documents by the file the portal serves them from
	
	if(docType == ObjectRec.TYPE_FOLDER) {
		// Folder paths end with the platform separator character; document paths do not.
		toUser.append(Mount.getMount(mount )+doc.getObjectKey() + File.separatorChar);
		}
	else {
		toUser.append(Mount.getMount(mount )+doc.getObjectKey());
		}
	
	// Reached only after a successful save.
	ProxyCommand.generateSearchStub(doc,true);

	return true;
}

	
}
