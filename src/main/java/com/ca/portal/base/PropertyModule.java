/*
 * Builds and saves the property pages for portal documents, folders, channels and shortcuts.
 * process reads the action, object and parent from URI segments 1 to 3 and resolves the session
 * user and translator. It then dispatches to update, personalize, delete, element-configuration,
 * channel-assignment or, by default, the property page render. The render helpers append HTML to
 * the shared toUser buffer in a fixed order, and process writes that buffer out only when the
 * chosen handler returns true. Handlers that redirect, forward or show an error return false.
 * Request, response, session, user, translator and the URI fields are instance state set by
 * process, and the private helpers that read them rely on process having set them first.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.base.util.RegistrationException;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PropertyModule implements PortalModule
{
	public final static boolean DEBUG = false;

	/**
	 * Filled from URI segments 3, 2 and 1; when the URI has fewer segments, process does not
	 * reassign the field.
	 */
	private String parent;
	/**
	 * Starts as "" so that addToBufferAdvancedTabTop can test its length without a null check.
	 */
	private String object = "";
	/**
	 * Holds either a keyword such as "update" or, on the default path, the numeric key of the
	 * document whose properties are shown.
	 */
	private String action;
	private String param4;
	private Translator translator=null;

	/**
	 * These names serve as form field names and as the preference keys that savePreferences writes
	 * and personalTab reads back.
	 */
	public static final String EMAIL_TO="EMAIL_TO";
	public static final String EMAIL_MSG="EMAIL_MSG";
	public static final String EMAIL_SUBJECT="EMAIL_SUBJECT";
	/**
	 * Request attribute names that showDynamicContentConfigScreen sets before forwarding to the
	 * class-based properties JSP.
	 */
	public static final String LOCATION="LOCATION";
	public static final String LOCALE_NAME="LOCALE_NAME";
	public static final String CONFIG_HTML="CONFIG_HTML";
	/**
	 * Request parameter that marks a popup flow; when its value is "true", specialRedirect
	 * forwards to the quick-close page instead of redirecting to a folder listing.
	 */
	public static final String POR_CLOSE_WINDOW="POR_CLOSE_WINDOW";


	private static final String CLASS_BASED_PROPERTIES_JSP = "property/classbasedprop.jsp";
	private static final String CLOSE_WINDOW_JSP = "workplace/quickclose.jsp";

	/**
	 * Read once when the class loads. When true, the Personal Area tab header is hidden and
	 * personalTab leaves out the email notification fields.
	 */
	private static final boolean HIDE_PERSONAL = "true".equals(Local.getInstance().get("email.notification.disabled"));

	private PortalSession portalSession;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private User user;

	/**
	 * Page buffer for the current request. process resets it, and loadPage and the addToBuffer
	 * helpers append to it. propPageTop, personalTab, searchTab and getButtons use a local buffer
	 * of the same name and return a string instead.
	 */
	private StringBuffer toUser;
	/**
	 * "base" selects absolute pixel positions for the tab header DIVs; "ie" lets them flow with
	 * relative positioning.
	 */
	private String theBrowser = "";



	/**
	 * process - Process servlet request
	 *
	 * @param request   Client servlet request
	 * @param response  Client servlet response
	 * @param session   Portal session to user
	 * @param context   Servlet context
	 * @throws PortalException   If error occurs, message sent to user
	 */

	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context) throws PortalException
	{
		// Stored first because the helpers read these fields rather than taking them as arguments.
		this.request = request;
		this.response= response;
		this.portalSession = session;

		// Determine the browser
		String userAgent = request.getHeader("User-Agent");
		// Netscape user agents without "Gecko" get the "base" layout; every other browser,
		// including Gecko-based Netscape, gets the "ie" layout.
		if ((BrowserDetector.BROWSER_TYPE_NETSCAPE == BrowserDetector.getBrowserType(userAgent)) && (userAgent.indexOf("Gecko") == -1))
			theBrowser = "base";
		else
			theBrowser = "ie";


		// read the URI parameters 1/2/3
		String[] params = ServletRequestUtility.getURIParameters( request );
		// Index 0 is never read. For example, if getURIParameters yields [x, "Update", "42"],
		// action becomes "Update" and object becomes "42", while parent keeps its previous value.
		if( params.length > 1 ) action = params[1];
		if( params.length > 2 ) object = params[2];
		if( params.length > 3 ) parent = params[3];

		// get user info
		try
		{
			// Any exception while reading the session leaves user null, which leads to the error
			// page below.
			user = portalSession.getUser();
			translator = portalSession.getTranslator();
		}
		catch (Exception e)
		{
			user = null;
		}

		if( user == null )
		{
			GlobalData.showError(response, translator.translate("User information not found."), portalSession);
			return;
		}
		try
		{
			// Only numeric actions, which are the default property view, reach the check. A
			// non-admin must pass ServeModule.validate on the document's object record, and a
			// false result ends the request here. Keyword actions such as "update" throw
			// NumberFormatException and skip the check.
			long docKey = Long.parseLong(action);
			if( ! user.isAdmin() && ! ServeModule.validate(DocumentDbAdapter.getDocument(docKey).getObjectRec(), request, response, portalSession) )
				return;
		}
		catch (NumberFormatException nfe)
		{
		}

		// Decide what page to show
		try
		{
			toUser = new StringBuffer("");

			// When true, the buffered toUser is written as the page at the end. Handlers return
			// false when they have already redirected, forwarded or shown an error.
			boolean doOutput = true;

			// Keywords are compared ignoring case, so the "Prop/Update/..." form action used in
			// addToBufferAdvancedTabTop also matches.
			if( action.equalsIgnoreCase("update") )
			{
				doOutput = updatePage(context);
			}
			else if( action.equalsIgnoreCase("personalize") )
			{
				// Guests are refused with a RegistrationException, which the catch at the end of
				// process rethrows instead of showing an error page.
				if(user.isGuest())
				{
					doOutput = false;
					throw new RegistrationException(translator.translate("Please register as a Portal user."));

				}
				doOutput = updatePersonal(request);
			}
			else if( action.equalsIgnoreCase("explorerDelete") )
			{
				doOutput = deleteExplorerPage();
			}
			else if( action.equalsIgnoreCase("showelementconfig") )
			{
				// The page comes from the forwarded JSP, so nothing is written from the buffer.
				doOutput = false;
				Document configDoc = null;
				try
				{
					// A parse or lookup failure is only logged, so a missing document ends with
					// the same permission message as a denied read.
					configDoc = DocumentDbAdapter.getDocument(Long.parseLong(object));
				}
				catch (Exception e)
				{
					Log.log(e);
				}
				if( configDoc == null || ! user.canRead(configDoc) )
					throw new PortalException(translator.translate("You do not have permission to view these properties."));
				showDynamicContentConfigScreen(request, response, session,context);
			}

			else if(action.equalsIgnoreCase("assigntochannelsonly"))
			{
				// assign document to channels
				String channellist = request.getParameter("ASSIGN_CHANNELS");
				// objectkey names the document whose channel list is replaced. PREV_CHANNELS holds
				// the assignments shown when the form was rendered.
				String documentId = request.getParameter("objectkey");
				String fromworkplace=request.getParameter(POR_CLOSE_WINDOW);
				String previousChannels = request.getParameter("PREV_CHANNELS");

				String newChannels = channellist;

				// If parsing or either channel call throws, the exception is ignored and objectkey
				// may still be -1. The lookup below then decides whether the request ends in the
				// not-found error.
				long objectkey = -1;
				try
				{
					objectkey = Long.parseLong(documentId);

					// A blank PREV_CHANNELS leaves the submitted list unmerged, so it is applied
					// as given.
					if (previousChannels.trim().length()>0)
					{
						// merge with the previous channel assignments
						newChannels = ExplorerModule.mergeChannelAssignments(channellist, previousChannels, user, objectkey, session);
					}

					ExplorerModule.addDocumentToChannels(newChannels, objectkey, user, session);
				}
				catch(Exception e)
				{ }

				Document iaDoc = DocumentDbAdapter.getDocument(objectkey);
				if( iaDoc == null )
				{
					throw new PortalException(translator.translate("Document/Folder not found."));
				}
				iaDoc.getDocumentRec();

				long parentkey =-1;
				if (iaDoc != null)
				{
					RelationshipRec relationrec = iaDoc.getRelationshipRec();
					if (relationrec != null)
					{
						parentkey = relationrec.getParentKey();
					}
				}

				try
				{
					// Sends the browser back to the property page of the same object.
					response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("prop/").append(objectkey).toString() );
				}
				catch (Exception e )
				{	}

			}

			else
			{
				// try to load the page; show an error if the document is gone

				try
				{
					// On the default path, any exception from rendering, including lookup and
					// permission failures raised as PortalException, is logged and reported as a
					// missing document.
					doOutput = loadPage(session, request);
				}
				catch ( Exception e )
				{
					Log.log(e);
					GlobalData.showError(response, translator.translate("Document not found and is no longer available."), portalSession);

				}
			}

			if( doOutput )
				GlobalData.doOutputNoTemplate(response, toUser.toString(), portalSession, translator.translate("Document Properties"));
		}
		catch (PortalException pe)
		{
			// A RegistrationException is recreated from its message so that it propagates to the
			// caller. Any other PortalException is logged and its message is shown on the error
			// page.
			if(pe instanceof RegistrationException)
				throw new RegistrationException(pe.getMessage());
			Log.log(pe);
			GlobalData.showError(response, pe.getMessage(), portalSession);
		}
	}
	/**
	 * show ConfigScreen for a class based content
	 *
	 * @param request   Client servlet request
	 * @param response  Client servlet response
	 * @param session   Portal session to user
	 * @param context   Servlet context
	 */
	private void showDynamicContentConfigScreen(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context)
	{
		//get document key. If it is a shortcut change it to underlying object key

		long docKey= -1;
		// Stays "" when parsing, lookup or screen generation fails, so the JSP still gets a value
		// for CONFIG_HTML.
		String configScreenHtml = "";

		try
		{
			// A non-numeric object leaves docKey at -1, and the lookups below then work with that
			// value.
			docKey = Long.parseLong(object);
		}
		catch(NumberFormatException ex)
		{
			Log.log(ex);
		}

		Document dynamiccontentdoc = null;
		 try
		 {
			 dynamiccontentdoc = DocumentDbAdapter.getDocument(docKey);
		 }
		 catch(Exception ex)
		 {
			 Log.log(ex);
		 }
		 try
		 {
			// A shortcut is replaced by its target key, so the configuration screen and the
			// LOCATION attribute refer to the target rather than to the shortcut.
			if (dynamiccontentdoc!= null && dynamiccontentdoc.isShortcut())
				docKey = dynamiccontentdoc.getDocumentRec().getShortcut();

			configScreenHtml = getDynamicContentConfigScreenData(docKey, session.getUserContext(),request);
		}
		catch (Exception ex)
		{
				Log.log(ex);
		}

		// The JSP reads these three attributes. LOCATION holds the key after shortcut resolution,
		// boxed as a Long.
		request.setAttribute(PropertyModule.CONFIG_HTML,configScreenHtml);
		Locale locale = translator.getLocale();
		request.setAttribute(PropertyModule.LOCALE_NAME,locale);
		request.setAttribute(PropertyModule.LOCATION,new Long(docKey));

		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(CLASS_BASED_PROPERTIES_JSP).toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
	}


	/**
	 *	Deletes the current document
	 */
	private boolean deleteExplorerPage() throws PortalException
	{
		Document iaDoc = null;
		long parentKey = 0;

		// Any parse or lookup exception is treated as a missing object.
		try
		{
			long docKey = Long.parseLong(object);
			iaDoc = DocumentDbAdapter.getDocument(docKey);
		}
		catch (Exception e )
		{
			iaDoc = null;
		}

		if( iaDoc == null )
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}
		// Only documents and folders can be deleted here; other object types get the same
		// not-found message.
		if( iaDoc.getObjectType() != ObjectRec.TYPE_DOCUMENT && iaDoc.getObjectType() != ObjectRec.TYPE_FOLDER)
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}
		// Deletion needs three things: a non-guest user, write permission on the object, and a
		// successful library validation for the user.
		boolean canWrite = !user.isGuest() && user.canWrite( iaDoc ) && user.validate(ObjectRec.VAL_LIBRARY);
		DocumentRec iaDocRec = iaDoc.getDocumentRec();
		// The parent key is read before deletion because the redirect after deletion goes to the
		// parent folder listing.
		parentKey = iaDoc.getRelationshipRec().getParentKey();
		boolean isFolder = iaDoc.isFolder();

		if( canWrite && isFolder )
		{
			// Folders and files go through separate adapter calls; the folder call also takes a
			// boolean flag.
			DocumentDbAdapter.deleteFolder( iaDoc, portalSession.getUserKey(), true);
		}
		else if( canWrite )
		{
			DocumentDbAdapter.deleteFile( iaDoc, portalSession.getUserKey());
		}
		else
		{
			GlobalData.showError(response, translator.translate("You do not have permission to delete this object."), portalSession);
			return false;
		}

		try
		{
			// On success the user lands on the listing of the folder that held the deleted object.
			response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append(parentKey).toString() );
		}
		catch (IOException ie)
		{
			GlobalData.showError(response, translator.translate("Unable to redirect."), portalSession);
		}

		// Returns false on every path, so process never writes the buffer after a delete.
		return false;
	}

	/**
	 *	Saves the posted personal preferences of the current user and redirects
	 */
	private boolean updatePersonal(HttpServletRequest request) throws PortalException
	{

		String errMsg = null;
		String mailTo = null;
		String mailMsg = null;
		String mailSubject = null;

		long docKey;

		try
		{
			// A non-numeric object key is reported as a missing document, not as a format error.
			docKey = Long.parseLong(object);
		}
		catch (NumberFormatException e)
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}

		Document iaDoc = DocumentDbAdapter.getDocument(docKey);

		if( iaDoc == null )
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}

		// see where we want to go back to
		String location = Long.toString( iaDoc.getRelationshipRec().getParentKey() );

		// read the notification settings from the request
		mailTo = MiscUtils.getParameter (request, EMAIL_TO, "");
		mailSubject = MiscUtils.getParameter (request, EMAIL_SUBJECT, "");
		mailMsg = MiscUtils.getParameter (request, EMAIL_MSG, "");
		// savePreferences stores only when the address is non-empty, so submitting a blank address
		// leaves the stored notification settings unchanged.
		savePreferences (user, docKey, mailTo, mailMsg, mailSubject); // save user preferences

		if( portalSession != null )
		{
			if( errMsg != null && errMsg.length() > 1 )
			{
				portalSession.setMsg( errMsg );
				try
				{
					response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("Prop/").append( object ).toString() );
				}
				catch (IOException ie)
				{
					Log.log(ie);
				}
			}
			else
			{
				try
				{
					// After saving, the user returns to the listing of the document's parent
					// folder.
					response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append( location ).toString() );
				}
				catch (IOException ie)
				{
					Log.log(ie);
				}
			}
		}

		return false;
	}

	/**
	 *	Saves the posted properties and redirects
	 */
	private boolean updatePage( ServletContext context ) throws PortalException
	{
		String errMsg = null;
		long docKey;

		try
		{
			docKey = Long.parseLong(object);
		}
		catch (NumberFormatException e)
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}

		Document iaDoc = DocumentDbAdapter.getDocument(docKey);

		if( iaDoc == null )
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}

		DocumentRec iaDocRec = iaDoc.getDocumentRec();
		// Write permission is checked before anything is parsed or saved; a guest is always
		// refused.
		boolean canWrite = !user.isGuest() && user.canWrite(iaDoc);
		if( ! canWrite )
		{
			GlobalData.showError(response, translator.translate("You do not have permission to update this object."), portalSession);
			return false;
		}

		boolean isFolder = iaDoc.isFolder();
		boolean isChannel =iaDoc.isChannel();
		boolean isShortcut = false;
		// A shortcut key other than -1 marks the object as a shortcut, whatever its other type
		// flags say.
		if( iaDocRec.getShortcut() != -1 ) isShortcut = true;

		// see where we want to go back to
		String location = Long.toString( iaDoc.getRelationshipRec().getParentKey() );

		// save the uploaded file for plain documents
		FormUploadHandler uploadHandler = null;
		// Only plain documents are parsed as multipart form data here. Folders, channels and
		// shortcuts are saved from request parameters below.
		if( ! isFolder && ! isChannel && ! isShortcut )
		{
			long serverLocation = -1;

			// get the file from the form data
			List files = new ArrayList();
			// Names of the form fields that may carry uploaded files. SSOBJECT is the file input
			// written by loadPage.
			files.add( "SSOBJECT" );
			files.add( "IAOBJECT" );
			try
			{
				uploadHandler = new FormUploadHandler( request, files );
				// A non-admin cannot drop workgroups he is not a member of,
				// so those are added back to the requested list.
				if (!user.isAdmin())
				{
					// Example: GROUP is "5,7" and the document's group keys are [5, 9, -1], where
					// the user belongs to 5 but not to 9. The buffer becomes "5,7," and then
					// "5,7,9,". The -1 entry stops the scan, so no keys after it are examined.
					String reqGroups = uploadHandler.getParam("GROUP");
					StringBuffer missingGroups = new	StringBuffer(reqGroups);
					missingGroups.append(',');
					long groupkeys [] = iaDoc.getGroupKeys();
					int keyslength = groupkeys.length;
					long aKey=0;
					for (int i=0; i<keyslength; i++)
					{
						aKey=groupkeys[i];
						if (aKey==-1) break;
						if (!user.isMemberOf(aKey))
						{
							missingGroups.append(aKey).append(',');
						}
					}
					reqGroups = missingGroups.toString();
					uploadHandler.setParam("GROUP",reqGroups);
				}

				// saveFile returns a message string; a message of two or more characters is
				// treated as an error below.
				errMsg = MiscUtils.saveFile( translator, user, iaDoc, uploadHandler, response, portalSession, serverLocation);
			}
			catch (Exception e)
			{
				Log.log(e);
				errMsg = translator.translate("Unable to update this object.");
			}
		}

		// Shortcuts always go to saveShortcut whatever their type. Channels are checked before
		// folders. A plain document keeps the message from the upload step.
		if (isChannel && ! isShortcut)
		{
			// save the channel properties
			errMsg = MiscUtils.saveChannel( translator, user, iaDoc.getObjectKey(), request, portalSession );
		}
		else if (isFolder && ! isShortcut)
			errMsg = MiscUtils.saveFolder( translator, user, iaDoc.getObjectKey(), request, portalSession);
		else if( isShortcut )
			errMsg = MiscUtils.saveShortcut( translator, user, iaDoc.getObjectKey(), request, portalSession);

		if( portalSession != null )
		{
			// A message of two or more characters counts as an error. It is stored in the session,
			// and the user is redirected back to Prop/<object>.
			if( errMsg != null && errMsg.length() > 1 )
			{
				portalSession.setMsg( errMsg );
				try
				{
					response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("Prop/").append( object ).toString() );
				}
				catch (IOException ie)
				{
					Log.log(ie);
				}
			}
			else
			{
				try
				{
					// The popup flow is handled first. When specialRedirect has forwarded, no
					// listing redirect may follow.
					if (specialRedirect(context, uploadHandler) )
						return false;

					// A parent key of -1 means the object has no parent folder, so the listing
					// falls back to the root channel for channels and to the root folder
					// otherwise.
					if( location.equals("-1") )
					{
						if (iaDoc.isChannel())
						{
							location = Long.toString(ObjectRec.ROOT_CHANNEL_KEY);
						}
						else
						{
							location = Long.toString(ObjectRec.ROOT_FOLDER_KEY);
						}

					}

					response.sendRedirect( new StringBuffer().append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append( location ).toString() );
				}
				catch (IOException ie)
				{
					Log.log(ie);
				}
			}
		}

		return false;
	}

	/**
	 * handle coming back out of the detailed explore page
	 * to a quickclose html page
	 */
	private boolean specialRedirect(ServletContext context, FormUploadHandler uploadHandler )
	{
		// the close-window flag comes from the upload form when one was parsed

		String fromOther=null;
		// After a multipart body has been parsed, its fields are read through the upload handler,
		// because ordinary request parameters do not include multipart form fields.
		if (uploadHandler == null)
			fromOther = MiscUtils.getParameter (request, POR_CLOSE_WINDOW, "");
		else
			fromOther = uploadHandler.getParam(POR_CLOSE_WINDOW);

		// Any non-blank value takes the forward branch. Only "true", in any letter case, sets the
		// close-window page; any other value keeps the empty URL.
		if ( fromOther != null && !fromOther.trim().equals(""))
		{
			try
			{
				String redirectUrl ="";
				if ("true".equalsIgnoreCase(fromOther))
				{
					redirectUrl = new StringBuffer().append(PathUtility.getJSPRootPath()).append(CLOSE_WINDOW_JSP).toString();
				}

				ServletRequestUtility.forwardURL(redirectUrl, context, request, response);
				// Returns true even when forwarding throws, so once the flag is present updatePage
				// never sends its own redirect as well.
				return true;
			}
			catch(Exception e)
			{
				return true;
			}
			catch (Throwable ex)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 *	Save preferences
	 */
	static public void savePreferences( User user, long docKey, String mailTo, String mailMsg, String mailSubject ) throws PortalException
	{
		// Keys are narrowed to int for the Preferences constructor; a key above Integer.MAX_VALUE
		// wraps to a different number.
		int objKey = (int)docKey;
		int userKey = (int)user.getObjectKey();

		Preferences prefs = null;

		try
		{
			 prefs = new Preferences( objKey, userKey );

		}
		catch( Exception e )
		{
			// Construction failures are wrapped, so callers deal only with PortalException.
			throw new PortalException(e);
		}

		// All three values are stored together, and only when an address is given; the subject and
		// message may be empty strings.
		if (mailTo != null && mailTo .length() > 0)
		{
			prefs.put( EMAIL_TO, mailTo);
			prefs.put( EMAIL_MSG, mailMsg);
			prefs.put( EMAIL_SUBJECT, mailSubject);
			try
			{
				PreferencesRecDbAdapter.save(prefs);
			}
			catch( Exception e )
			{
				Log.log(e);
				throw new PortalException(e);
			}
		}
	}
	/**
	 *	Save preferences
	 */
	static public void savePreferences( User user, long docKey,  HashMap values) throws PortalException
	{
		int objKey = (int)docKey;
		int userKey = (int)user.getObjectKey();

		Preferences prefs = null;

		try
		{
			 prefs = new Preferences( objKey, userKey );
		}
		catch( Exception e )
		{
			throw new PortalException(e);
		}

		// Every map entry is copied. Keys and values must be Strings, or the casts throw
		// ClassCastException.
		Set mapKeys = values.keySet();
		Iterator iterator = mapKeys.iterator();
		while(iterator.hasNext())
		{
			String prefKey = (String)iterator.next();
			String prefValue = (String)values.get(prefKey);

			prefs.put( prefKey, prefValue);

		}

		try
		{
			// Saves even when the map is empty, unlike the three-argument overload, which skips
			// the save for a blank address.
			PreferencesRecDbAdapter.save(prefs);
		}
		catch( Exception e )
		{
			Log.log(e);
			throw new PortalException(e);
		}


	}

	/**
	 *	Show the top part of page
	 */
	private String propPageTop(boolean isFolder, boolean isConfigurable, boolean isSearchDocument, long docKey, HttpServletRequest request)
	{
		StringBuffer toUser = new StringBuffer();

		toUser.append("\n\n <TABLE border=0> \n");
		toUser.append("  <TR> \n");
		toUser.append("  <TD> \n");
		toUser.append("  <DIV ID=\"general\"\n");
		// Under the "base" layout, each tab header gets a fixed pixel offset: 20, 170, 250 and 360
		// from the left.
		if ( theBrowser.equals("base"))
			toUser.append("    STYLE=\"position:absolute;left:20;top:30\">\n");
		else
			toUser.append("    STYLE=\"position:relative\">\n");

		toUser.append("      <NOBR><A href=\"javascript:showGeneral();\">\n");

		toUser.append(translator.translate("General Information"));

		toUser.append("      </A></NOBR>\n");
		toUser.append("   \n</DIV>\n");
		toUser.append("   </TD> \n");
		toUser.append("   <TD>&nbsp;</TD> \n");

		toUser.append("  <TD> \n");
		toUser.append("  <DIV ID=\"advanced\"\n");
		if ( theBrowser.equals("base"))
			toUser.append("    STYLE=\"position:absolute;left:170px;top:30\">\n");
		else
			toUser.append("    STYLE=\"position:relative\">\n");

		toUser.append("     <NOBR><A href=\"javascript:showAdvanced();\">\n");
                toUser.append(translator.translate("Advanced") );
		toUser.append("      </A></NOBR>\n");
		toUser.append("   \n</DIV>\n");
		toUser.append("   </TD> \n");
		toUser.append("   <TD>&nbsp;</TD> \n");

		String visibility = "";
		// The Personal Area header is hidden with CSS rather than left out, so its DIV is always
		// present in the page.
		if( HIDE_PERSONAL || user.isGuest() )
		{
			visibility = "visibility:hidden;";
		}

		toUser.append("  <TD> \n");
		toUser.append("  <DIV ID=\"personal\"\n");

		if ( theBrowser.equals("base"))
                {
			toUser.append("    STYLE=\"position:absolute;left:250px;top:30;")
			.append( visibility )
			.append("\">\n" );
                }
		else
                {
			toUser.append("    STYLE=\"position:relative;")
			.append( visibility )
			.append("\">\n" );
                }

		toUser.append("      <NOBR><A href=\"javascript:showPersonal();\">\n");
		toUser.append(translator.translate("Personal Area"));
		toUser.append("      </A></NOBR>\n");
		toUser.append("   \n</DIV>\n");
		toUser.append("   </TD> \n");
		toUser.append("   <TD>&nbsp;</TD> \n");

		// The Search and Configure headers share the left:360px slot; a search document never
		// shows Configure.
		if (isSearchDocument)
		{
			//put the search refine tab header because we are on a document of type search
			toUser.append("  <TD> \n");
			toUser.append("  <DIV ID=\"search\"\n");
			if ( theBrowser.equals("base"))
				toUser.append("    STYLE=\"position:absolute;left:360px;top:30\">\n");
			else
				toUser.append("    STYLE=\"position:relative\">\n");

			toUser.append("      <NOBR><A href=\"javascript:showSearch();\">\n");
			toUser.append(translator.translate("Search"));
			toUser.append("      </A></NOBR>\n");
			toUser.append("   \n</DIV>\n");
			toUser.append("   </TD> \n");
			toUser.append("   <TD>&nbsp;</TD> \n");
		}
		else
		{
			if (isConfigurable)
			{
			 //put the property tab header for dynamic content
			 //get the fromotherwindow url to see if we are in a popup

				String fromOther = request.getParameter(POR_CLOSE_WINDOW);
		 	   	String url = new StringBuffer().append(PathUtility.getServletRootPath()).append("prop/showelementconfig/").append(docKey).toString();
			 	// Here the popup flag is passed on only when it is exactly "true"; specialRedirect
			 	// ignores letter case.
			 	if( fromOther != null && fromOther.trim().length() > 0)
			 	{
				  if ("true".equals(fromOther))
				  {
				  	url = new StringBuffer(url).append("?").append(POR_CLOSE_WINDOW).append("=").append(fromOther).toString();
				  }
				}
				toUser.append("  <TD> \n");
				toUser.append("  <DIV ID=\"config\"\n");
				if ( theBrowser.equals("base"))
					toUser.append("    STYLE=\"position:absolute;left:360px;top:30\">\n");
				else
					toUser.append("    STYLE=\"position:relative\">\n");
			    toUser.append("  <A HREF=\"").append(url).append("\">").append(translator.translate("Configure")).append("\n");
				toUser.append("      </A></NOBR>\n");
				toUser.append("   \n</DIV>\n");
				toUser.append("   </TD> \n");
				toUser.append("   <TD>&nbsp;</TD> \n");

			}
		}
		toUser.append("   </TR> \n");
		toUser.append("</TABLE> \n");

		// mainDiv is opened here and closed by loadPage after the General form, at its </DIV>
		// following the MAIN form.
		toUser.append("  <DIV ID=\"positionDiv\" STYLE=\"position:absolute; visibility:hidden;\"> \n");

		toUser.append("  </DIV> \n \n");
		toUser.append("  <DIV ID=\"mainDiv\" STYLE=\"position:absolute; top:60px; left:15px; visibility:hidden;\"> \n");

		return toUser.toString();
	}
	/**
	 *	Get the text for a search string
	 */
	private String getDocumentSearchString(long docKey)
	{
		int objKey = (int)docKey;
		int userKey = (int)user.getObjectKey();
		Preferences prefs = null;
		String queryString = null;

		try
		{
			// The query is loaded with user key -1 rather than the current user's key, so it is
			// the same for every viewer. A load failure or a missing value gives "".
			prefs = PreferencesRecDbAdapter.load(objKey, -1L, "SEARCH");
			queryString = (String)prefs.get("SEARCH");
		}
		catch(Exception e)
		{
			Log.log (e);
			return "";
		}

		if (queryString == null)
		{
			return "";
		}

		return queryString;
	}
	/**
	 *	Get the saved preferences for this document and user
	 */
	private Preferences getUserPreferences(long docKey)
	{
		int objKey = (int)docKey;
		int userKey = (int)user.getObjectKey();
		Preferences prefs = null;

		try
		{
			// Returns null when loading fails; the exception is only logged.
			prefs = PreferencesRecDbAdapter.load(objKey, userKey, "");
		}
		catch(Exception e)
		{
			Log.log (e);
		}

		return prefs;
	}

	/**
	 *	Create Personal Page
	 */
	private String personalTab( long docKey, boolean canWrite )
	{
		Preferences prefs = getUserPreferences(docKey);
		StringBuffer toUser = new StringBuffer();

		toUser.append("  <DIV ID=\"preferencesDiv\" STYLE=\"position:absolute; top:60px; left:15px; visibility:hidden;\"> \n");
		// The form posts to Prop/Personalize/<docKey>, which process routes to updatePersonal.
		toUser.append("      <FORM NAME=PERSONAL" ).append(" ACTION=\"").append(PathUtility.getServletRootPath()).append("Prop/Personalize/").append(docKey).append( "\" METHOD=POST >\n");

		toUser.append("         <TABLE> \n");
		toUser.append("             <TR VALIGN=\"TOP\"> \n");
		toUser.append("             <TD colspan=2> \n");

		// The email fields appear only for registered users, and only while notifications are
		// enabled.
		if( ! HIDE_PERSONAL && ! user.isGuest() )
		{
			toUser.append(translator.translate("Notify by Email:"))
			.append("</td></tr>\n <TR valign=top>\n  <TD><B><LABEL FOR=EMAIL_TO>")
			.append(translator.translate("Email Address:"))
			.append("</LABEL></B></TD>\n");

			toUser.append("<TD bgcolor=#eeeeee CLASS=lightwash COLSPAN=3> \n");
			toUser.append("<INPUT TYPE=TEXT ID=EMAIL_TO NAME=EMAIL_TO  VALUE=\"");
			String mailTo = (String)prefs.get( EMAIL_TO);
			// With no stored address, the user's account email is offered as the default; with
			// neither, the field is empty.
			if (mailTo == null )
			{
                String useremail= user.getUserRec().getEmail();
					if (useremail != null && useremail.length()> 0)
						mailTo = useremail;
					else
                    mailTo = "";
			}

			toUser.append( escapeHtml(mailTo) );

			// disableNotify, written by addToBufferScripts, sets NOTIFY_UPDATE on the DETAIL form
			// to "false" whenever a personal field changes.
			toUser.append("\" SIZE=40 MAXLENGTH=254 ONCHANGE=\"disableNotify();\">\n");

			toUser.append("</td></tr>\n <TR valign=top>\n    <TD><B><LABEL FOR=EMAIL_SUBJECT>")
			.append(translator.translate("Email Subject:"))
			.append("</LABEL></B></TD>\n");

			toUser.append("<TD CLASS=lightwash bgcolor=#eeeeee COLSPAN=3> \n");
			toUser.append("<INPUT TYPE=TEXT ID=EMAIL_SUBJECT NAME=EMAIL_SUBJECT VALUE=\"");

			String mailSubject = (String)prefs.get( EMAIL_SUBJECT);
			if (mailSubject == null )
				mailSubject = "";

			toUser.append( escapeHtml(mailSubject) );

			toUser.append("\" SIZE=40 MAXLENGTH=254 ONCHANGE=\"disableNotify();\">\n");
			toUser.append(" </TD></TR>\n");


			toUser.append(" <TR VALIGN=TOP>\n<TD><B><LABEL FOR=EMAIL_MSG>")
				.append(translator.translate("Message in Email:"))
				.append("</LABEL></B>");

			toUser.append("<BR><FONT SIZE=-2 class=subscript>(")
				.append(translator.translate("255 chars or less"))
				.append(")</FONT>\n");

			toUser.append("</TD>\n<TD COLSPAN=3 bgcolor=#eeeeee CLASS=lightwash>\n");
			toUser.append("   <TEXTAREA COLS=40 ROWS=5 ID=EMAIL_MSG NAME=EMAIL_MSG WRAP=SOFT ONCHANGE=\"disableNotify();\">" );

			String mailMsg = (String)prefs.get( EMAIL_MSG);
			if (mailMsg == null )
				mailMsg = "";

			toUser.append( escapeHtml(mailMsg) );

			toUser.append("</TEXTAREA>\n");
		}

        toUser.append("    </TD></TR>\n")
                .append("<tr><td colspan=2>&nbsp;</td></tr>");

		// Guests get only Cancel, since their canWrite is false and forPersonalForm is false.
		// Other users without write permission still get an OK button that calls
		// submitpreferences.
		if( user.isGuest() ) {
			toUser.append( getButtons( translator, canWrite, false, false ) );
		} else {
			toUser.append( getButtons( translator, canWrite, true, false ) );
		}

		toUser.append("</TABLE> \n");
		toUser.append("</FORM> \n");
		toUser.append("</DIV> \n");

		return toUser.toString();
	}

	/**
	 * create search tab for the search module
	 */

	private String searchTab(long docKey, boolean canWrite )
	{
		StringBuffer toUser = new StringBuffer();
		toUser.append("  <DIV ID=\"searchDiv\" STYLE=\"position:absolute; top:60px; left:15px; visibility:hidden;\"> \n");
		toUser.append( "    <FORM NAME=SEARCH>");

		toUser.append("<p>\n").append("<TABLE cellspacing=0 cellpadding=4 border=0>\n").append("<tr><td COLSPAN=2>").append(translator.translate("Refine Search")).append("</td></tr>").append("<tr bgcolor=#eeeeee CLASS=lightwash><td VALIGN=TOP><B><LABEL FOR=QUERY>").append(translator.translate("Search For:")).append("</LABEL></B><br>&nbsp;</td><td>");


		// Writers get an editable QUERY textarea; other users see the stored query as escaped
		// text.
		if (canWrite)
		{
			toUser.append("<textarea rows=8 cols=64 id=QUERY name=QUERY>");
			toUser.append( escapeHtml(getDocumentSearchString(docKey)) );
			toUser.append( "</textarea>" );
		}
		else
		{
			toUser.append( escapeHtml(getDocumentSearchString(docKey)) );
		}
		toUser.append( "</td></tr>\n" );


		// add examples to search tab
		String[] examples = SearchModule.getSearchEngine().exampleQuery(translator);
		// When the search engine supplies example queries, each one is written on its own line
		// under an "Examples:" label.
		if (examples != null && examples.length > 0)
		{
			toUser.append( "<tr><td>&nbsp;</td><td><font size=-2><b>" )
				.append(translator.translate("Examples:"))
				.append( "</b>" );
			for (int i=0; i<examples.length; i++)
			{
				toUser.append( "<br>" )
					.append( examples[i] );
			}
			toUser.append( "</font></td></tr>\n" );
		}

		toUser.append( "</TABLE> \n");


		toUser.append( "<TABLE> \n");
		// The button row is written into a table of its own, below the query table.
		toUser.append( getButtons( translator, canWrite, false, false ) );

		toUser.append( "</TABLE> \n");
		toUser.append( "</FORM> \n");
		toUser.append( "</DIV> \n");


		return toUser.toString();
	}


	/**
	 * If there are some assignments existing for this document, then put out a more global
	 * assign to channels option.
	 */
	private String assignToChannel(String objectId, boolean canRead, boolean canWrite, String fromworkplace)
	{
		StringBuffer toUser = new StringBuffer();
		toUser.append( " <TR>\n");
		toUser.append( "  <TD COLSPAN=2>");

		// Writers open the channel picker in assign mode. Readers get a read-only variant that
		// also carries the popup flag.
		if (canWrite)
		{
			toUser.append( new StringBuffer( "<A HREF=\"javascript:assignChannel('" ).append( PathUtility.getServletRootPath()).append("explorer/listchannels/").append( objectId ).append( "?iframe=true&assignmode=true');\"" ).toString() );
		}
		else if (canRead)
		{
			// the request value is URL-encoded before it goes into the script link
			String encodedFrom = fromworkplace;
			if (fromworkplace != null)
			{
				try
				{
					// The value is URL-encoded as UTF-8; if that encoding were unsupported, the
					// raw value would be kept.
					encodedFrom = URLEncoder.encode(fromworkplace, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					Log.log(e);
				}
			}
			toUser.append(new StringBuffer("<A HREF=\"javascript:assignChannel('" ).append( PathUtility.getServletRootPath()).append("explorer/listchannels/").append( objectId ).append( "?iframe=true&assignmode=true&readonly=true&").append(POR_CLOSE_WINDOW).append("=").append(encodedFrom).append("');\"" ).toString());
		}
		toUser.append( new StringBuffer( ">").append( translator.translate( "Assign to Channel" ) ).append( "</A>" ).toString());

		toUser.append( "</TD>\n" ).append( "</TR>" );


		return toUser.toString();
	}

	/**
	 * show ConfigScreen for a class based content
	 */

	private String getDynamicContentConfigScreenData(long documentKey, UserContext uc, HttpServletRequest request) throws PortalException
	{
		String result = "";

		String className =null;
		// The document's file name is used as the class name under which ElementManager looks up
		// the element.
		className =DocumentDbAdapter.getDocument(documentKey).getFileName();

		// A null or blank class name raises a PortalException with no message.
		if (className !=  null && !className.trim().equals("")) {
			Preferences preferences = null;
			try
			{
				// Loads the stored settings for the current session user; a failure is only
				// logged.
				preferences = PreferencesRecDbAdapter.load(documentKey, portalSession.getUserKey(), null);
			}
			catch(Exception ex)
			{
				Log.log(ex);
			}
			String[] namesArray = preferences.getNames();
			HashMap storedParams = new HashMap();
			String postHandler = null;
		 	// Saved settings post to workplace/saveconfig/<key>/save/; the popup flag is appended
		 	// only when the request carries POR_CLOSE_WINDOW=true.
		 	postHandler = new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace/saveconfig/").append(documentKey).append("/save/").toString();

	 	    if ("true".equals(request.getParameter("POR_CLOSE_WINDOW")))
		 	{
		 		postHandler = new StringBuffer(postHandler).append(
		 			"?POR_CLOSE_WINDOW=true").toString();
		 	}
			String value = "";
		 	// Every stored preference name and value is copied into the map passed to the
		 	// element's configuration screen.
		 	for (int i=0;i<namesArray.length;i++) {
		 		value = (String)preferences.get(namesArray[i]);
		 		storedParams.put(namesArray[i],value);
		 	}
			try
			{
				// the weather element gets no stored parameters
				if (className.equals("com.ca.portal.base.newspage.Weather")) {
					storedParams.clear();

					result = ElementManager.getInstance().getElement
							(documentKey, className).getConfigurationScreen(uc,
								storedParams, postHandler);
				} else {
					result = ElementManager.getInstance().getElement
							(documentKey, className).getConfigurationScreen(uc,
								storedParams, postHandler);
				}
				// A null screen counts as a failure, and every exception here is wrapped in a
				// PortalException.
				if (result == null)
					throw new PortalException();

				return result;
			}
			catch(Exception ex)
			{
				throw new PortalException(ex);
			}

		} else
			throw new PortalException();
	}

	/**
	 *	Reject objects that are a group or own themselves
	 */
	private void validateDocument( Document doc ) throws PortalException
	{
		boolean docIsGroup = false;
		// Scans the document's group assignment keys for its own object key.
		long groupKeys [] = doc.getGroupAssignments().getRelationshipKeys();
		long key = doc.getObjectKey();
		for (int i = 0; i < groupKeys.length; i++)
		{
			if (key == groupKeys[i])
			{
				docIsGroup = true;
				break;
			}
		}

		// The check passes only when the key is not among the group keys and the document is not
		// its own owner; every other case is reported as not found.
		if (doc != null && ! docIsGroup && doc.getObjectRec().getOwnerKey() != key){

		} else
		throw new PortalException(translator.translate("Document/Folder not found."));
		
	}

	private void addToBufferTitle(Template template, Document doc)
	{
		boolean isFolder = doc.isFolder();
		boolean isChannel = doc.isChannel();
		// The spacer DIV with a 1000-pixel-wide blank image is written only for the "base" layout.
		if ( theBrowser.equals("base"))
		{
			toUser.append("<DIV ID=\"spacer\" STYLE=\"position:absolute;height:800;width:1000;visibility:visible\">");
			toUser.append("<img src=\"");
			toUser.append(PathUtility.getMediaRootPath());
			toUser.append("images/common/blank.gif\" WIDTH=1000>");
			toUser.append("</DIV>");
		}

		toUser.append("  <DIV ID=\"theTitle\">\n");
		// The title comes from the template. Channels are checked before folders, and anything
		// else uses the content title.
		if (isChannel)
			toUser.append(template.getLookup(Template.T_TITLE_CHANPROP));
		else if (isFolder)
			toUser.append(template.getLookup(Template.T_TITLE_FOLDERPROP));
		else
			toUser.append(template.getLookup(Template.T_TITLE_CONTENTPROP));

		toUser.append("</DIV>\n");
	}

	private void addToBufferServer(DocumentRec iaDocRec) throws PortalException
	{
		toUser.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD VALIGN=TOP><B>" )
			.append(translator.translate("Stored on Portal Server:"))
			.append("</B></TD>\n")
			.append("  <TD COLSPAN=3>\n");

		String serverName = "?";
		// Example: for server key 12 that is neither the local server nor in the remote server
		// map, the cell shows "? ( 12 )".
		if( iaDocRec.getServerKey() == Local.getServer().getServerKey() )
		{
			serverName = Local.getServer().getServerRec().getName();
		}
		else
		{
			// Remote servers are keyed by Integer, so the int server key is boxed before the
			// lookup.
			Server remoteServer = (Server)ProxyCommand.getInstance().getRemoteServers().get( new Integer( iaDocRec.getServerKey() ) );
			if(remoteServer != null)
			{
				serverName = remoteServer.getServerRec().getName();
			}
		}

		toUser.append( serverName ).append( " ( " ).append( iaDocRec.getServerKey() ).append( " )</TD>\n" )
			.append( " </TR>\n");
	}

        private void addToBufferDescription(String description, boolean isShortcut, boolean canWrite)
	{
		// Opens the table of the Advanced tab; loadPage closes it after the final button row.
		toUser.append( "\n  <TABLE>\n" )
			.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD><B><LABEL FOR=DESCRIP>" )
			.append( translator.translate("Description:") )
			.append( "</LABEL></B>");

		// Only writers get the length hint and an editable textarea, and only for objects that are
		// not shortcuts.
		if( canWrite && ! isShortcut ) {
			toUser.append( "<BR><FONT SIZE=-2 class=subscript>" )
				.append( translator.translate("(255 chars or less)") )
				.append( "</FONT>");
		}

		toUser.append( "</TD>\n<TD COLSPAN=3>\n");
		if( canWrite && ! isShortcut )
		{
			toUser.append( "   <TEXTAREA COLS=40 ROWS=5 ID=DESCRIP NAME=DESCRIP WRAP=SOFT>" )
				.append( escapeHtml(description) )
				.append( "</TEXTAREA>\n");
		}
		else
		{
			toUser.append( escapeHtml(description) );
		}

		toUser.append("  </TD>\n")
			.append(" </TR>\n");

	}


	private void addToBufferLocation(Document iaDoc) throws PortalException
	{
		toUser.append( " <TR VALIGN=TOP>\n")
			.append( "  <TD><B>" ).append(translator.translate("Location:")).append("</B></TD>\n")
			.append( "  <TD COLSPAN=3>\n");

		// The parent comes from the document record's location; if no object is found, the cell
		// stays empty.
		ObjectRec parentOb = ObjectRecDbAdapter.getObject(iaDoc.getDocumentRec().getLocation());
		if( parentOb != null )
			 PortalHtmlHelper.generateLibraryPathToObject( toUser, parentOb, parentOb.getObjectTypeKey(), translator);

		toUser.append("</TD></TR>\n");


	}

	private void addToBufferMimeType(DocumentRec iaDocRec, boolean canWrite)
	{
		boolean isEditableMimeType = true;
		// Discussion, folder and channel mime types are shown read-only, even to writers.
		if ( "portal/discussion".equals(iaDocRec.getMimeType()) ||
			"portal/folder".equals(iaDocRec.getMimeType())||
			"portal/channel".equals(iaDocRec.getMimeType())
			)
			isEditableMimeType = false;

            toUser.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD><B><LABEL FOR=DOCTYPE>" )
			.append( translator.translate("Content (mime) Type:") )
			.append( "</LABEL></B></TD>\n" )
			.append( "  <TD COLSPAN=3>\n");
                if( canWrite && isEditableMimeType )
		{
			toUser.append( "     <INPUT TYPE=TEXT ID=DOCTYPE NAME=DOCTYPE VALUE=\"" )
				.append( escapeHtml(iaDocRec.getMimeType()) )
				.append( "\">");
		}
		else
		{
			toUser.append( escapeHtml(iaDocRec.getMimeType()) );
		}
		toUser.append("    </TD>\n")
			.append(" </TR>\n");
	}

	private void addToBufferTargetLocation(Document shortcutDoc, DocumentRec iaDocRec) throws PortalException
	{
		toUser.append( " <TR VALIGN=TOP>\n")
			.append( "  <TD><B>" )
			.append( translator.translate("Target:") )
			.append("</B></TD>\n" )
			.append( "  <TD COLSPAN=3>\n");

		// With no target document, only an empty cell is written.
		if( shortcutDoc != null)
		{
			ObjectRec shortcutDocObRec = shortcutDoc.getObjectRec();

			if( shortcutDocObRec != null )
			{
				PortalHtmlHelper.generateLibraryPathToObject( toUser,  shortcutDocObRec,  shortcutDocObRec.getObjectTypeKey(), translator);
			}

			// Links to the target's property page through the shortcut key stored in the record.
			toUser.append( " <A HREF=\"" )
				.append( PathUtility.getServletRootPath() )
				.append( "prop/" )
				.append( iaDocRec.getShortcut() )
				.append( "\">" )
				.append( "<IMG SRC=\"" )
				.append( PathUtility.getMediaRootPath() )
				.append( "images/common/prop.gif\"" )
				.append( " ALT=\"" )
				.append( translator.translate("Properties") )
				.append( "\"" )
				.append( " ALIGN=TOP BORDER=0></A> " );

		}
		toUser.append("</TD></TR>\n");
	}

	private void addToBufferDisplayarea(DocumentRec iaDocRec, boolean canWrite)
	{
		toUser.append( "    <TR VALIGN=TOP>\n" )
              .append( "<TD><B>" )
              .append( translator.translate("Display Area:") )
              .append( "</B></TD>\n" );

		// Trimmed and lowercased before comparison. An empty value counts as _self, so the first
		// radio button is checked.
		String target = iaDocRec.getTarget().trim().toLowerCase();
		if( canWrite )
		{
			toUser.append( "  <TD bgcolor=#eeeeee CLASS=lightwash><INPUT TYPE=RADIO ID=TARGETSELF NAME=TARGET VALUE=\"_self\" " );

			if (target.equals("_self") || target.length() == 0)
			{
					toUser.append( " CHECKED" );
			}

			toUser.append( "><LABEL FOR=TARGETSELF>" )
                  .append(translator.translate("Inside Template Frame"))
                  .append( "</LABEL>" );

                        // The whole-window option is offered only when the allow.target.top
                        // property is "true".
                        boolean defined = "true".equals(Local.getInstance().get("allow.target.top"));
			if(defined)
			{
				toUser.append("<br><INPUT TYPE=RADIO ID=TARGETTOP NAME=TARGET VALUE=\"_top\"");
				if (target.equals("_top"))
				{
					toUser.append( " CHECKED" );
				}
				toUser.append( "><LABEL FOR=TARGETSELF>" )
                      .append(translator.translate("Whole Browser Window"))
                      .append( "</LABEL>" );
			}

			toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETBLANK NAME=TARGET VALUE=\"_blank\"" );

			if (target.equals("_blank"))
			{
					toUser.append( " CHECKED" );
			}
			toUser.append( "><LABEL FOR=TARGETBLANK>" )
                  .append(translator.translate("New Browser Window"))
                  .append( "</LABEL></TD>" );

		}
		else
		{
			toUser.append( "    <TD COLSPAN=3>" );

			// For readers, _top is described as the whole window only while the property is
			// enabled. Any other non-self value, including _top when the property is off, is shown
			// as a new browser window.
			if (!target.equals("_self") && target.length() != 0)
			{
				boolean defined = "true".equals(Local.getInstance().get("allow.target.top"));
				if( defined && target.equals("_top") )
				{
					toUser.append( translator.translate("Whole Browser Window") );
				}
				else
				{
					toUser.append( translator.translate("New Browser Window") );
				}
			}
			else
			{
					toUser.append( translator.translate("Inside Template") );
			}

                        toUser.append( "</TD>\n" );
		}

		toUser.append( " </TR>\n");
	}


	private void addToBufferOptionalPassword(Document iaDoc, boolean canWrite)

	{
		toUser.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD><B><LABEL FOR=PASSWORD>" )
			.append( translator.translate("Optional Additional Password") )
			.append( ":</LABEL></B></TD>\n" )
			.append( "  <TD COLSPAN=3>\n" );

		// The current password fills both fields, escaped. Readers learn only whether a password
		// is set.
		String password = iaDoc.getObjectRec().getPassword().trim();

		if( canWrite )
		{
			toUser.append( "   <INPUT TYPE=PASSWORD ID=PASSWORD NAME=PASSWORD VALUE=\"" )
				.append( escapeHtml(password) )
				.append("\" SIZE=10 MAXLENGTH=10> " )
				.append( " <B><LABEL FOR=PASSWORDAGAIN>" )
				.append( translator.translate("Again") )
				.append(":</LABEL></B>\n")
				.append( " <INPUT TYPE=PASSWORD ID=PASSWORDAGAIN NAME=PASSWORDAGAIN VALUE=\"" )
				.append( escapeHtml(password) )
				.append("\" SIZE=10 MAXLENGTH=10>\n" );
                }
		else
		{
			if( iaDoc.getObjectRec().getPassword().trim().length() > 0  )
				toUser.append( translator.translate("Required to view this document") );
			else
				toUser.append( translator.translate("Not required to view this document") );
		}

		toUser.append("    </TD></TR>\n");
	}

	private void addToBufferFileSize(DocumentRec iaDocRec)
	{
		// The size goes into the translated "{0} bytes" pattern as its only argument.
		toUser.append( " <TR>\n" )
			.append( "  <TD><B>" )
			.append( translator.translate("Filesize:" )  )
			.append( "</B></TD>\n" )

			.append( "  <TD>" )
			.append( translator.translate( "{0} bytes", new String[]{String.valueOf(iaDocRec.getDocSize())})  )
			.append( "</TD>\n" )
			.append( " </TR>\n");
	}


	private void addToBufferRequired( String isRequired )
	{
		// isRequired is "CHECKED" or "" and is placed straight into the input tag; the two methods
		// below work the same way.
		toUser.append("  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=ISREQUIRED NAME=ISREQUIRED " )
			.append(isRequired)
			.append("><LABEL FOR=ISREQUIRED>")
			.append(translator.translate("Required on Workplace"))
			.append("</LABEL></TD></TR>\n");
	}

	private void addToBufferMinimizable( String isMinimizable )
	{
		toUser.append("  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=MINIMIZABLE NAME=MINIMIZABLE " )
			.append(isMinimizable)
			.append(">")
			.append("<LABEL FOR=MINIMIZABLE>")
			.append(translator.translate("Minimizable Component"))
			.append("</LABEL></TD></TR>\n");
	}

	private void addToBufferDetachable( String isDetachable )
	{
		toUser.append("  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=DETACHABLE NAME=DETACHABLE " )
			.append(isDetachable)
			.append(">")
			.append("<LABEL FOR=DETACHABLE>")
			.append(translator.translate("Detachable Component"))
			.append("</LABEL></TD></TR>\n");
	}


	private void addToBufferCreateModified(Document iaDoc)
	{
		// Stored times are in seconds and are multiplied by 1000L to get the milliseconds Date
		// expects. For example, 1,000,000,000 becomes 1,000,000,000,000. Both times are formatted
		// in the translator's locale.
		String createDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).format( new Date( iaDoc.getObjectRec().getCreateDate() * 1000L ) );
		String author = "";
		String modificationDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).format( new Date( iaDoc.getObjectRec().getLastModifiedDateTime() * 1000L ) );
		String editor = "";
		ObjectRec creater = null;
		ObjectRec modifier = null;
		try
		{
			// A failed or empty lookup of the creator or the last modifier shows "Unknown".
			creater = ObjectRecDbAdapter.getObject(iaDoc.getObjectRec().getCreator());
		}
		catch (PortalException ignore)
		{
			Log.log(ignore);
		}
		if( creater == null ) author = translator.translate("Unknown");
		else  author = creater.getObjectName();

		try
		{
			modifier = ObjectRecDbAdapter.getObject(iaDoc.getObjectRec().getLastModifiedBy());
		}
		catch (PortalException ignore)
		{
			Log.log(ignore);		}
		if( modifier == null ) editor = translator.translate("Unknown");
		else editor = modifier.getObjectName();

		// buffering other information
		toUser.append( " <TR>\n" )
                        .append( "  <TD COLSPAN=2><BR><BR>" )
                        .append( translator.translate("Created on {0} by {1}", new String[]{createDate, author}) );
		toUser.append( "</TD>\n" )
			.append( " </TR>\n");
		toUser.append( " <TR>\n" )
			.append( "  <TD COLSPAN=2>" )
			.append( translator.translate("Last modified on {0} by {1}", new String[]{modificationDate, editor}) )
			.append( "</TD>\n" )
			.append( " </TR>\n");

		creater = null;
		modifier = null;
	}

	private void addToBufferAdvancedTabTop(Document iaDoc, boolean isFolder, boolean canWrite, boolean isShortcut)
	{
		// advanced tab top
		toUser.append("  <DIV ID=\"detailDiv\" STYLE=\"position:absolute; top:60px; left:15px; visibility:hidden;\" >\n");


		toUser.append("  <FORM NAME=DETAIL" );

		// Objects other than folders and shortcuts submit as multipart data, so the SSOBJECT file
		// field can be uploaded and updatePage can parse it with FormUploadHandler.
		if( !isFolder && ! isShortcut )
		{
			toUser.append(" ENCTYPE=\"multipart/form-data\"");
		}

		toUser.append(" ACTION=\"").append(PathUtility.getServletRootPath()).append("Prop/Update/")
			.append( iaDoc.getObjectKey() );

		// A non-empty object segment is appended, escaped, as one more path segment of the update
		// URL.
		if( object.length() > 0 )
			toUser.append("/").append( escapeHtml(object) );

		toUser.append("\" METHOD=POST ONSUBMIT='return validate();'>\n")
			.append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()));

		// hidden fields
		toUser.append( "<INPUT TYPE=HIDDEN NAME=TITLE VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=PERMS_VIEW VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=PERMS_MOD VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=CHANGEOWNER VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=RECURSEPERMS VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=RECURSEOWNER VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=GROUP VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=EMAIL_TO VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=EMAIL_MSG VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=EMAIL_SUBJECT VALUE=\"\"> \n" )
                        .append( "<INPUT TYPE=HIDDEN NAME=NOTIFY_UPDATE VALUE=\"" ).append( canWrite ).append("\"> \n")
			.append( "<INPUT TYPE=HIDDEN NAME=ASSIGN_CHANNELS VALUE=\"\"> \n" )
			.append( "<INPUT TYPE=HIDDEN NAME=PREV_CHANNELS VALUE=\"\"> \n" );

		// When proxy links are not allowed, a hidden PROXY field takes the place of the checkbox,
		// so formref.PROXY still exists for the validate script.
		if (! MiscUtils.propertySetTrue( Local.getInstance().get( "allow.to.proxy.links" ) ) )
			toUser.append( "<INPUT TYPE=HIDDEN NAME=PROXY> \n" );

		// see if we need a query hidden element
		if (iaDoc.isSearchCriteria())
			toUser.append( "<INPUT TYPE=HIDDEN NAME=QUERY VALUE=\"\"> \n" );
	}

	private void addToBufferPermsAndGroup(Document iaDoc, boolean canWrite, boolean forcePerm) throws PortalException
	{

		// Permissions
		toUser.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD VALIGN=TOP><B>" )
			.append( translator.translate("Permissions:") )
			.append("</B></TD>\n")
			.append( "  <TD>\n");

		int privs = iaDoc.getObjectRec().getPermissions();
		if( canWrite )
		{
			// Writers choose permissions unless the user failed library validation; in that case
			// the fixed PERSONALMODIFY permission is shown.
			if( ! forcePerm ) PortalHtmlHelper.selectPerms( toUser, translator, "PERMS", privs );
			else PortalHtmlHelper.showPerms( toUser, translator, "PERMS", ObjectRec.PERSONALMODIFY );
		}
		else
		{
			PortalHtmlHelper.showPerms( toUser, translator, null, privs );
		}

		/** Show Group(s)  */
		OneToMany groupAssignments = iaDoc.getGroupAssignments();
		long[] groups = groupAssignments.getRelationshipKeys();

		toUser.append( " <TR VALIGN=TOP>\n" )
			.append( "  <TD><B><LABEL FOR=GROUP>" )
			.append( translator.translate("Workgroup") )
			.append( ":</LABEL></B></TD>\n" )
			.append( "  <TD>");

		// Outside the editable combo, each group is listed by name. A key of -1 and a null array
		// both show "Public".
		if( canWrite && ! forcePerm )
		{
			PortalHtmlHelper.groupCombo( user, toUser, translator, groups );
		}
		else
		{
			if( groups != null )
			{
				for( int i=0; i<groups.length; i++ )
				{
					String groupname = null;
					if( groups[i] == -1 )
						groupname = translator.translate("Public");
					else
						groupname = GroupDbAdapter.getGroup(groups[i]).getObjectName();
					toUser.append( "<TR><TD>" ).append( groupname ).append( "</TD></TR>" );
				}
			}
			else toUser.append( "<TR><TD>" ).append( translator.translate("Public") ).append( "</TD></TR>" );
		}

		toUser.append( "</TD> </TR>\n");

		/** Show Owner */
		ObjectRec owner = ObjectRecDbAdapter.getObject(iaDoc.getObjectRec().getOwnerKey());

		toUser.append( "    <TR VALIGN=TOP>\n" )
				.append( "   <TD COLSPAN=2><B>" )
				.append( translator.translate("Owner:") )
				.append( " </B>" );

		if( owner != null ) toUser.append( owner.getObjectName() );

		// The owner change field appears only for writers whose permissions are not fixed.
		if( canWrite && ! forcePerm )
			toUser.append( "&nbsp;&nbsp;&nbsp;&nbsp;" )
					.append( "<B><LABEL FOR=CHANGEOWNER>" )
					.append( translator.translate("Change to:") )
					.append( "</LABEL></B> " )
					.append( "<INPUT TYPE=TEXT ID=CHANGEOWNER NAME=CHANGEOWNER>\n" );


                toUser.append( "</TD>\n")
                      .append( " </TR>\n");


		owner = null;
	}

	private void addToBufferScripts(boolean isShortcut, boolean isSearchDoc, boolean canWrite, boolean isFolder, boolean forcePerm, Template template, int clientPlatform)
	{
		toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("lib/Browser.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("lib/resize.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("lib/tabposition.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("lib/windows.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT language=\"JavaScript\" src=\"" );

		// Search documents load propertysearchtabs.js instead of propertytabs.js.
		if(isSearchDoc)
		{
			toUser.append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("property/propertysearchtabs.js\"></SCRIPT> \n").toString() );
		}
		else
		{
		toUser.append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("property/propertytabs.js\"></SCRIPT> \n").toString() );
		}

                toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("lib/changeperms.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
                      .append( new StringBuffer().append( PathUtility.getJavaScriptRootPath()).append("property/onclickbuttons.js\"></SCRIPT> \n").toString())
                      .append( "<SCRIPT LANGUAGE=\"JavaScript\">\n");


                // validate, which the DETAIL form calls on submit, is defined only for writers. It
                // checks fields on both the DETAIL and MAIN forms.
                if( canWrite )
                {
                      toUser.append( " function validate() {\n" )
                      .append( "    var formref = document.DETAIL;\n" )
                      .append( "    if( browser.isNS ) " )
                      .append( "    { \n" )
                      .append( "        if( document.getElementById )\n" )
                      .append( "        {\n" )
                      .append( "            formref = document.forms['DETAIL'];\n" )
                      .append( "        }\n" )
                      .append( "        else\n" )
                      .append( "        {\n" )
                      .append( "            formref = document.layers[\"detailDiv\"].document.forms[\"DETAIL\"];\n" )
                      .append( "        }\n" )
                      .append( "    } \n" )
                      .append( "    var mainformref = document.MAIN;\n" )
                      .append( "    if( browser.isNS ) \n" )
                      .append( "    { \n" )
                      .append( "        if( document.getElementById )\n" )
                      .append( "        {\n" )
                      .append( "            mainformref = document.forms['MAIN'];\n" )
                      .append( "        }\n" )
                      .append( "        else\n" )
                      .append( "        {\n" )
                      .append( "            mainformref = document.layers[\"mainDiv\"].document.forms[\"MAIN\"];\n" )
                      .append( "        }\n" )
                      .append( "    } \n" )
                      .append( "    if ( !checkText( formref.TITLE, \"" )
                      .append( translator.translate("title") )
                      .append( "\" ) ) return false;\n" )
                      .append( "    if ( mainformref.TITLE.value.length == 0 ) {\n" )
                      .append( "        alert( \"" )
                      .append( translator.translate("Title not specified.") )
                      .append( "\" );\n" )
                      .append( "        return false;\n" )
                      .append( "    }\n" )
                      .append( "    if ( !checkText( formref.PASSWORD, \"" )
                      .append( translator.translate("password") )
                      .append( "\" ) ) return false;\n" )
                      .append( "    if ( !checkText( formref.PASSWORDAGAIN, \"" )
                      .append( translator.translate("password") )
                      .append( "\" ) ) return false;\n" );



	             // Checkbox values
        	     if( !isFolder && ! isShortcut )
				     {
			      		    // For objects other than folders and shortcuts, the PROXY checkbox
			      		    // state is turned into the value 1 or 0.
			      		    toUser.append( "  if ( formref.PROXY.checked )\n" )
			      		   .append( "   { formref.PROXY.value=1 }\n" )
			      		   .append( "   else\n" )
			      		   .append( "   { formref.PROXY.value=0 }\n" );
                }

	      // the owner name is checked only when it can be changed
	      if ( !forcePerm )
				{
			    	// The owner name is checked only when permissions are not fixed, which is the
			    	// case in which the CHANGEOWNER field is rendered.
			    	toUser
			    .append( "   if ( !checkText( formref.CHANGEOWNER, \"" )
			    .append( translator.translate("owner name") )
			    .append( "\" ) ) return false;\n" );
				}

				 	// checkText accepts a missing field and rejects any value containing a double
				 	// quote; for example, a title of a"b raises an alert naming the field.
				 	toUser
			.append( "   return true;\n" )
			.append( " }\n" )
			.append( " function checkText( OBJECT, name ){\n" )
			.append( "   if( OBJECT == null ) return true; \n" )
			.append( "   leni = OBJECT.value.length;\n" )
			.append( "   invalid = '\"';\n" )
			.append( "   lenj = invalid.length;\n" )
			.append( "   for ( i = 0; i <= leni; i++ ) { \n" )
			.append( "     for ( j = 0; j <= lenj; j++ ) {\n" )
			.append( "        if ( (OBJECT.value.charAt(i) == invalid.charAt(j)) && ( OBJECT.value.charAt(i) != \"\") ) {\n" )
			.append( "         alert(\"" )
			.append( translator.translate("Invalid character in") )
			.append( " " )
			.append("\" + name + \": \" + OBJECT.value.charAt( i ) );\n")
			.append( "         return false;\n" )
			.append( "        }\n" )
			.append( "     }\n" )
			.append( "   }\n" )
			.append( "   return true;\n" )
			.append( " }\n" );

		}

		// changing a personal setting turns off the update notification
		toUser.append( "function disableNotify() {\n" )
			.append( "    if( browser.isNS ) {\n" )
			.append( "          if( document.getElementById ) \n" )
			.append( "          {\n" )
			.append( "              document.forms[\"DETAIL\"].NOTIFY_UPDATE.value=\"false\";\n" )
			.append( "          }\n" )
			.append( "          else\n" )
			.append( "          {\n" )
			.append( "              document.layers[\"detailDiv\"].document.forms[\"DETAIL\"].NOTIFY_UPDATE.value=\"false\";\n" )
			.append( "          }\n" )
			.append( "    } else { \n" )
			.append( "        document.forms[\"DETAIL\"].NOTIFY_UPDATE.value=\"false\";\n" )
			.append( "    }\n" )
			.append( "}\n");


		toUser
			// Use the 'Property Page Tab Selected' from the template
                        .append( "var TAB_SELECTED=\"" );
                        // The selected and deselected tab colours come from the template, with
                        // #EEEEEE and #FFFFFF as the fallbacks when a lookup is blank.
                        String propertyTabSelected = template.getLookup(Template.PROP_PUB_TAB_COLOR);

                        if (propertyTabSelected != null && propertyTabSelected.trim().length() != 0)
                                toUser.append( propertyTabSelected );
                        else
                                toUser.append( "#EEEEEE" );

		toUser.append( "\";\n" )
                        // Use the 'Property Page Tab Deselected' from the template
                        .append( "var TAB_DESELECTED=\"" );
                        String propertyTabDeselected = template.getLookup(Template.WORKPLACE_PAGE_BACKGROUND);

                        if (propertyTabDeselected != null && propertyTabDeselected.trim().length() != 0)
                                toUser.append( propertyTabDeselected );
                        else
                                toUser.append( "#FFFFFF" );

		toUser.append( "\";\n" );



		// Now allow the user to specify URL on demand
		toUser.append( "function getURL() \n" )
			.append( "{\n" )
			.append( new StringBuffer( "  var url = prompt(\"" ).append( translator.translate("Please enter URL") ).append("\")\n").toString() )
                       .append( "  if( url != null && url.length > 0 ) { \n" )
                       .append( "     document.forms[\"DETAIL\"].PUBLISH_URL.value = url;\n" )
                       .append( "   }\n" )
                       .append( "}\n");

    	toUser.append( "</SCRIPT>\n");
	}


	/**
	 *	Load the properties page
	 */
	private boolean loadPage( PortalSession session,  HttpServletRequest request) throws PortalException
	{
		String userAgent = request.getHeader("User-Agent");
		int clientPlatform = BrowserDetector.getBrowserPlatform(userAgent);

		Document iaDoc = null;
		Document targetDoc = null;
		// set when the permissions are shown fixed
		boolean forcePerm = false;
		String fromOther = null;
		// The template is expected as the "Template" request attribute and is used for the page
		// title and the tab colours.
		Template template = (Template)request.getAttribute("Template");

		long docKey;
		try
		{
			// On this path, action holds the key of the document to show.
			docKey = Long.parseLong(action);
		}
		catch (NumberFormatException e)
		{
			throw new PortalException(translator.translate("Document/Folder not found."));
		}
		iaDoc = DocumentDbAdapter.getDocument(docKey);

		try
		{
			// Groups, and documents that own themselves, are rejected before any rendering starts.
			validateDocument( iaDoc );
		}
		catch (PortalException pe )
		{
			throw new PortalException( pe );
		}

		DocumentRec iaDocRec = iaDoc.getDocumentRec();
		boolean isShortcut = false;
		boolean canWriteTarget = false;
		// For a shortcut, the target is loaded and its own write permission is computed; that
		// permission governs the Advanced form and the personal tab.
		if( iaDocRec.getShortcut() != -1 )
		{
			isShortcut = true;
			try
			{
				targetDoc = DocumentDbAdapter.getDocument(iaDocRec.getShortcut());
				canWriteTarget = !user.isGuest() && user.canWrite(targetDoc);
			}
			catch (PortalException pe)
			{
				throw new PortalException(pe);
			}
		}
		boolean isFolder = iaDoc.isFolder();
		boolean isDiscussion = iaDoc.isDiscussion();
		boolean isChannel=iaDoc.isChannel();
		boolean isConfigurable =iaDoc.isConfigurable();
		boolean isSearchDocument = iaDoc.isSearchCriteria();
		boolean canWrite = !user.isGuest() && user.canWrite(iaDoc);
		boolean canRead = user.canRead(iaDoc);

		// A denied read ends with an error page in the default translator's language instead of
		// the user's.
		if(!user.canRead(iaDoc))
		{
			GlobalData.showError(response, TranslatorController.getInstance().getDefaultTranslator().translate("You do not have permission to view these properties."), portalSession);
			return false;
		}

		// Without library validation, permissions are shown fixed and cannot be edited.
		if( ! user.validate( ObjectRec.VAL_LIBRARY ) ) forcePerm = true;

		// The scripts and tab headers are written before any form, because propPageTop opens
		// mainDiv, which the General form goes into.
		addToBufferTitle(template, iaDoc);
		addToBufferScripts(isShortcut,isSearchDocument,canWrite,isFolder,forcePerm, template, clientPlatform);
		toUser.append(propPageTop(isFolder, isConfigurable, isSearchDocument, docKey, request));


		String errorMsg = portalSession.getMsg();
		if( errorMsg != null )
			portalSession.setMsg( errorMsg );

		// general page
		toUser.append( "  <FORM NAME=MAIN>" )
			.append("<TABLE cellpadding=4 cellspacing=0 border=0>\n")
			.append(" <TR>\n")
			.append("  <TD><B><LABEL FOR=TITLE>")
			.append( translator.translate( "CONTENT_TITLE", "Title:" ) )
			.append("</LABEL></B></TD>\n")
			.append("  <TD>\n");

		// Users who cannot edit still get a hidden TITLE field, so validate finds MAIN.TITLE when
		// a writer views a shortcut.
		String titlevalue = iaDoc.getObjectName().trim();
		if( canWrite && ! isShortcut )
		{
			toUser.append("<INPUT TYPE=TEXT ID=TITLE NAME=TITLE VALUE=\"")
				.append( escapeHtml(titlevalue) )
				.append( "\" SIZE=40 MAXLENGTH=50>\n");
		}
		else
		{
			toUser.append( new StringBuffer( "<INPUT TYPE=HIDDEN NAME=TITLE VALUE=\"" ).append(escapeHtml(titlevalue)).append("\"> \n").toString() );
			toUser.append( escapeHtml(titlevalue) );
		}

		if( isShortcut )
		{
			toUser.append("&nbsp;");
			toUser.append(translator.translate("(shortcut)"));
		}

		// Admins also see the object key next to the title.
		if( user.isAdmin() ) toUser.append( " (" ).append( iaDocRec.getObjectKey() ).append( ")" );

		addToBufferPermsAndGroup(iaDoc, canWrite,forcePerm);

		// The recursive options appear only for folders the user can edit with unfixed
		// permissions. Folder shortcuts get empty hidden fields instead.
		if( canWrite && ! forcePerm && isFolder )
		{
			if( ! isShortcut )
			{
				toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=RECURSEPERMS NAME=RECURSEPERMS ><LABEL FOR=RECURSEPERMS>" );
				toUser.append( translator.translate("Change permission on files and folders") );
				toUser.append("</LABEL></TD></TR>\n");

				toUser.append( "<TR><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=RECURSEOWNER NAME=RECURSEOWNER><LABEL FOR=RECURSEOWNER>");
				toUser.append( translator.translate("Change owner of files and folders") );
				toUser.append("</LABEL></TD></TR>\n");
			}
			else
			{
				toUser.append( "<INPUT TYPE=HIDDEN NAME=RECURSEPERMS VALUE=\"\"> \n" );
				toUser.append( "<INPUT TYPE=HIDDEN NAME=RECURSEOWNER VALUE=\"\"> \n" );
			}
		}


		// Registered users get the channel assignment row for anything that is neither a channel
		// nor a shortcut.
		if ((!isChannel)&& (!isShortcut) && (!user.isGuest()))
		{
			fromOther =  MiscUtils.getParameter (request, POR_CLOSE_WINDOW, "");
			toUser.append(assignToChannel(Long.toString(docKey),canRead,canWrite,fromOther));
 		}

		// Folders pass true so the OK button calls submitform('true').
		if (isFolder)
			toUser.append( getButtons( translator, canWrite, false, true ) );
		else
			toUser.append( getButtons( translator, canWrite, false, false ) );

		// Closes the General table, the MAIN form and the mainDiv opened in propPageTop.
		toUser.append( " </TABLE> \n");
		toUser.append( "</FORM> \n");
		toUser.append( "</DIV> \n");

		// For a shortcut, the Advanced form, including NOTIFY_UPDATE and its encoding, follows the
		// target's write permission.
		if (isShortcut)
		{
			addToBufferAdvancedTabTop(iaDoc, isFolder, canWriteTarget, isShortcut);
		}
		else
		{
			addToBufferAdvancedTabTop(iaDoc, isFolder, canWrite, isShortcut);
		}

		//pass var along for iFrame save
		fromOther =  MiscUtils.getParameter (request, POR_CLOSE_WINDOW, "");
		// The popup flag is kept in a hidden field of the DETAIL form, escaped, so that
		// specialRedirect can read it after the form is submitted.
		toUser.append( new StringBuffer( "<INPUT TYPE=HIDDEN NAME=\"" ).append(POR_CLOSE_WINDOW).append("\" VALUE=\"").append(escapeAttribute(fromOther)).append("\">\n ").toString() );

		// Description
		String description = iaDoc.getDescription();
		addToBufferDescription(description, isShortcut, canWrite);

		// Location
		addToBufferLocation(iaDoc);

		if( isShortcut )
		{
			addToBufferTargetLocation(targetDoc, iaDocRec );
		}

		// expireDisplay writes its row into the same buffer.
		expireDisplay( user.getObjectKey(), translator, portalSession, toUser, iaDocRec.getExpires(), canWrite );

		if( ! isShortcut )
		{
			addToBufferMimeType(iaDocRec, canWrite);
		}
		addToBufferDisplayarea(iaDocRec, canWrite);

		if( ! isFolder && ! isShortcut ) {		// Cannot place a password on a shortcut.
			addToBufferOptionalPassword(iaDoc,canWrite);
		}

		// Only admins see the storage server, and only for objects that are not folders, shortcuts
		// or discussions.
		if( ! isFolder && user.isAdmin() && ! isShortcut && ! isDiscussion ) {
			addToBufferServer(iaDocRec);
		}

		// Folders and discussions have no file name row; the file upload row is added only for
		// writers on objects that are not shortcuts.
		if( ! isFolder && ! isDiscussion )
		{
			String fileName = iaDocRec.getFileName();
			// Filename
			toUser.append( " <TR VALIGN=TOP>\n" )
				.append( "  <TD><B>" )
				.append( translator.translate("Filename:") )
				.append( "</B></TD>\n" )
				.append( "  <TD>" )
				.append( escapeHtml(fileName) )
				.append( "</TD>\n" )
				.append( " </TR>\n");

			if( canWrite && ! isShortcut ) {
				toUser.append( " <TR>\n")
					.append( "  <TD ALIGN=RIGHT><B><LABEL FOR=SSOBJECT>" )
					.append( translator.translate("Update:") )
					.append( "</LABEL></B></TD>\n" )
					.append( "  <TD>\n" )
					.append( "   <INPUT TYPE=FILE ID=SSOBJECT NAME=SSOBJECT>\n" );

				fromOther =  MiscUtils.getParameter (request, POR_CLOSE_WINDOW, "");

				toUser.append( new StringBuffer( "   <INPUT TYPE=HIDDEN NAME=ORIGFILENAME>\n" ).toString() );
				toUser.append( new StringBuffer( "   <INPUT TYPE=HIDDEN NAME=NEWFILENAME>\n" ).toString() );

                // Mac clients get a visible URL input. Other platforms get a hidden PUBLISH_URL,
                // which getURL can fill.
                if ( clientPlatform == BrowserDetector.BROWSER_PLATFORM_MAC ) {

                	/** Now allow the user to specify URL on demand */
                	toUser.append( "    <TR>\n" )
                             .append( "     <TD ALIGN=RIGHT><B><LABEL FOR=PUBLISH_URL>" )
                             .append( "URL:" )
                             .append( "</LABEL></B></TD>\n" )
                             .append( "     <TD>\n" )
                             .append( "   <INPUT TYPE=TEXT ID=PUBLISH_URL NAME=PUBLISH_URL VALUE=\"\">\n" )
                             .append( "       </TD>\n</TR>\n");
                } else {
                	toUser.append( "   <INPUT TYPE=HIDDEN NAME=PUBLISH_URL VALUE=\"\">\n" );
                }

				toUser.append( "  </TD>\n")
					.append( " </TR>\n");
			}
		}


		if( ! isFolder && ! isShortcut )
		{
			if( ! isDiscussion ) addToBufferFileSize(iaDocRec);


			// The schedule field and proxy checkbox are for writers only; the checkbox also needs
			// the allow.to.proxy.links property.
			if( canWrite )
			{
				String checked = "";
				String schedule = new Integer( iaDoc.getSchedule() ).toString();
				if( iaDoc.getDocumentRec().getProxy() == 1 ) checked = "CHECKED";

				toUser.append("  <TR VALIGN=\"TOP\"><TD><B><LABEL FOR=SCHEDULE>")
					.append(translator.translate("Schedule Interval (minutes):"))
					.append(new StringBuffer( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=SCHEDULE NAME=SCHEDULE VALUE=\"" ).append(schedule).append("\"></TD></TR>\n").toString());

				if (MiscUtils.propertySetTrue( Local.getInstance().get( "allow.to.proxy.links" ) ))
				{
					toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=PROXY NAME=PROXY " );
					toUser.append( checked ).append( "><LABEL FOR=PROXY>" ).append( translator.translate("Proxy link") ).append( "</LABEL></TD></TR>\n" );
				}

			}
		}

		// Admins get all three layout flags. Other writers get minimizable and detachable, and
		// only when the knowledge.portlet.config.authority property is "writeable".
		if( user.isAdmin() )
		{
			String isRequired = iaDoc.isRequired() ? "CHECKED" : "";
			String isMinimizable = iaDoc.isMinimizable() ? "CHECKED" : "";
			String isDetachable = iaDoc.isDetachable() ? "CHECKED" : "";

			addToBufferRequired(isRequired);
			addToBufferMinimizable(isMinimizable);
			addToBufferDetachable(isDetachable);
		}
		else if (user.canWrite(iaDoc) && "writeable".equalsIgnoreCase(Local.getInstance().get("knowledge.portlet.config.authority")))
		{
			String isMinimizable = iaDoc.isMinimizable() ? "CHECKED" : "";
			String isDetachable = iaDoc.isDetachable() ? "CHECKED" : "";

			addToBufferMinimizable(isMinimizable);
			addToBufferDetachable(isDetachable);

		}

		// buffering other information
		addToBufferCreateModified(iaDoc);

		toUser.append(getButtons( translator, canWrite, false, false ) );
		// Closes the table opened by addToBufferDescription, then the DETAIL form and the
		// detailDiv.
		toUser.append( "</TABLE><P>\n");
		toUser.append("</FORM>\n")
			.append("</DIV>\n");

		// Add the personal tab for a shortcut if target is a directory
		if (!isShortcut)
		{
			toUser.append( this.personalTab(docKey, canWrite) );
		}
		else if (targetDoc!=null)
		{
			long targetKey = targetDoc.getObjectKey();
			toUser.append( this.personalTab(targetKey, canWriteTarget) );
		}
		else  // if targetDoc is null, still must add personal tab in case of deleted target
		{
			toUser.append( this.personalTab(docKey, canWrite) );
		}

		// the tab for the search module (if it is the search criteria)

		if (isShortcut && targetDoc != null)
		{
			 // A search tab is added for a shortcut whose target holds search criteria, or for a
			 // search document viewed directly.
			 if (targetDoc.isSearchCriteria())
			 {
				 toUser.append( this.searchTab (targetDoc.getObjectKey(),canWrite) );
			 }
		 }
		 if (!isShortcut && isSearchDocument)
		 {
			 toUser.append( this.searchTab (docKey,canWrite) );
		 }




		// initializing
		toUser.append("<SCRIPT>\n");
		toUser.append("   init(); \n");

		toUser.append("</SCRIPT>\n");

		return true;
	}

        private String getButtons( Translator translator, boolean canWrite, boolean forPersonalForm, boolean isFolder ) {

                StringBuffer toUser = new StringBuffer();

		toUser.append("<TR>\n");

		toUser.append("<TD colspan=\"3\">\n");
		// Writers get an OK button that calls submitform with the folder flag. Non-writers get OK
		// only on the personal form, where it calls submitpreferences. Cancel is always present.
		if( canWrite ) {
			toUser.append("<INPUT TYPE=BUTTON VALUE=\" ").append(translator.translate("OK")).append("\"\n");
                        if( isFolder ) {
				toUser.append(" ONCLICK=\"submitform('true');\">\n");
                        } else {
				toUser.append(" ONCLICK=\"submitform('false');\">\n");
                        }
		} else {
			if( forPersonalForm == true ) {
			  toUser.append("<INPUT TYPE=BUTTON VALUE=\" ").append(translator.translate("OK")).append("\"\n");
		          toUser.append(" ONCLICK=\"submitpreferences();\">\n");
			}
		}

		toUser.append("<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel")).append("\" ONCLICK=\"historyBackOrCloseWindow();\">\n");

		toUser.append("</TD> \n");
		toUser.append(" </TR> \n");

                return toUser.toString();
        }


	/**
	 *	Display the properties expiration data. The caller will be able to change it.
	 */
	static public void expireDisplay( long userKey, Translator translator, PortalSession portalSession, StringBuffer toUser, long value, boolean canWrite)
	{
		toUser.append("    <TR VALIGN=\"TOP\">\n")
			.append("   <TD><B>")
			.append(translator.translate("Expire Date:"))
			.append("</B>");

		// The stored value is in minutes, with -1 meaning no expiry; for example, 30,000,000
		// minutes becomes 1,800,000,000,000 milliseconds. Any other negative value is multiplied
		// too, but is then treated like -1 below.
		if (value != -1)
			value = value * 60 * 1000;

		if (canWrite)
		{
			// Only a non-negative time is passed to dateTable as a Calendar; otherwise the date
			// fields get null.
			Calendar cal = Calendar.getInstance();
			cal.setTime (new Date (value));

			toUser.append("</TD><TD bgcolor=#eeeeee CLASS=lightwash>");

			PortalHtmlHelper.dateTable (translator, toUser, "EX_YEAR", "EX_MONTH",
				"EX_DAY", "EX_HOUR", "EX_MIN", (value > -1 ) ? cal : null, true, false);
		}
		else
		{
			toUser.append("</TD><TD>");

			// Readers see a short date in the translator's locale, or "Never" when there is no
			// expiry.
			if (value != -1)
			{
				toUser.append (DateFormat.getDateInstance(DateFormat.SHORT, translator.getLocale()).format (new Date( value)));
			}
			else
			{
				toUser.append (translator.translate("Never"));
			}
		}

		toUser.append("</TD>\n")
			.append("</TR>\n");
	}

	//	Escape all the amps in the string to avoid wierdness when
	//	we get back
        private String escapeAmps(Object s)
	{
		// Ampersands are replaced first so that the entities added by the other escapers are not
		// escaped a second time.
		return StringUtil.replaceAll((String)s, "&", "&amp;");
	}

	// Escape a request value for use inside a double-quoted HTML attribute
	private String escapeAttribute(String s)
	{
		if (s == null)
			return null;
		// Example: a"<b becomes a&quot;&lt;b. A null input returns null.
		return StringUtil.replaceAll(StringUtil.replaceAll(escapeAmps(s), "\"", "&quot;"), "<", "&lt;");
	}

	// Escape stored text for use as HTML content or attribute value
	private String escapeHtml(String s)
	{
		if (s == null)
			return null;
		// Adds > on top of escapeAttribute. For example, x & "y" > z becomes x &amp; &quot;y&quot;
		// &gt; z.
		return StringUtil.replaceAll(escapeAttribute(s), ">", "&gt;");
	}

}
