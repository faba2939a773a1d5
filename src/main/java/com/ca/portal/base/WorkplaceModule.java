package com.ca.portal.base;

import com.ca.portal.base.admin.WorkplaceUtility;
import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DefaultWorkplaceDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.util.RegistrationException;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceBaseConfig;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;
import com.rallalin.eureka.portal.api.NPCtoDynamicContentAdapter;
import com.rallalin.eureka.portal.api.UserContext;
import com.rallalin.eureka.portal.api.newspage.NewspageComponent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This implements the Workplace Module.
 *
 */
public class WorkplaceModule implements PortalModule {

	private static final boolean DEBUG = false;

	// Actions
	public static final String ACTION_BASE_CHANGE_COLUMN_NUMBER       = "basechangecolumnnumber";
	public static final String ACTION_BASE_CONFIG                   = "baseconfig";
	public static final String ACTION_BASE_REMOVE_ELEMENT                 = "basedelete";
	public static final String ACTION_BASE_SAVE                     = "basesave";
	public static final String ACTION_BASE_SET_MINIMIZED          	="baseminimize";
	public static final String ACTION_DELETE                          = "delete";
	public static final String ACTION_LOAD                            = "load";
	public static final String ACTION_MANAGER_COMMIT                  = "managercommit";
	public static final String ACTION_NEW                             = "new";
	public static final String ACTION_SAVE                            = "save";
	public static final String ACTION_SAVE_WORKPLACE_ELEM_PREFS       = "saveconfig";
	public static final String ACTION_SHOW_MANAGER                    = "manager";
	public static final String ACTION_SHOW_SAVER                      = "saver";

	// Session Attribs
	public static final String APPLET_ROOT_PATH          = "APPLET_ROOT_PATH";
	public static final String FOLDER_KEY                = "FOLDER_KEY";
	public static final String HIDDENDATA                = "HIDDENDATA";
	public static final String HIDDEN_WORKPLACE_IDS           = "HIDDEN_WORKPLACE_IDS";
	public static final String HIDDEN_WORKPLACE_TITLES        = "HIDDEN_WORKPLACE_TITLES";
	public static final String IS_GUEST                  = "IS_GUEST";
	public static final String IS_SIMPLE_WORKPLACE            = "IS_SIMPLE_WORKPLACE";
	public static final String LAST_WORKPLACE                 = "workplace";
	public static final String LOCALE_NAME               = "LOCALE_NAME";
	public static final String REDIRECT_URL					= "REDIRECT_URL";
	public static final String SAVER_PAGE_ID             = "SAVER_PAGE_ID";
	public static final String SESSION                   = "SESSION";
	public static final String USER_OBJECTKEY            = "USER_OBJECTKEY";
	public static final String WORKPLACE                      = "WORKPLACE";
	public static final String WORKPLACES_SUMMARY             = "WORKPLACES_SUMMARY";
	public static final String TEMPLATE_HEADER           = "TEMPLATE_HEADER";
	public static final String TEMPLATE_FOOTER           = "TEMPLATE_FOOTER";


	/**
	 * -1 stands for "the user's default (first) workplace" wherever a page id is expected.
	 */
	public static final long MY_DEFAULT_PAGE                  = -1;
	/**
	 * These are defaults used when the properties are missing or not numeric. The static block
	 * below overrides them from the local properties.
	 */
	public static int numWorkplaceShortcutPages     = 4;
	public static int numWorkplacePagesBeforeCombo  = 1;
	static {
		try {
			numWorkplaceShortcutPages =
				Integer.parseInt(Local.getInstance().get("num.workplace.shortcut.pages"));
		}
		catch (Exception e) {
			numWorkplaceShortcutPages = 4;
		}
		try {
			numWorkplacePagesBeforeCombo =
				Integer.parseInt(Local.getInstance().get("num.workplace.pages.before.combo"));
		}
		catch (Exception e) {
			numWorkplacePagesBeforeCombo = 1;
		}
	}

	// JSP pages to forward to.
	private static final String BASE_WORKPLACES_JSP = "workplace/baseworkplaces.jsp";
	private static final String WORKPLACES_JSP = "workplace/workplaces.jsp";
	private static final String AFTER_SAVE_JSP = "workplace/aftersave.jsp";
	private static final String AFTER_MANAGE_JSP = "workplace/aftermanage.jsp";
	private static final String SAVE_JSP = "workplace/save.jsp";
	private static final String MANAGE_JSP = "workplace/manage.jsp";
	private static final String CLASS_BASED_PROPERTIES_JSP = "property/classbasedprop.jsp";
	private static final String CLOSE_RELOAD_JSP = "workplace/closereload.jsp";

	// If this property exists and contains "true" then do not use IFRAMES
	// to draw workplaces.
	private static final boolean DISABLE_IFRAMES =
		"true".equals(Local.getInstance().get("iframe.workplaces.disabled"));

	// If this property exists and contains "true" then allow duplicate
	// workplace names.
	private static final boolean ALLOW_DUPLICATE_WORKPLACE_NAMES =
		"true".equals(Local.getInstance().get("allow.duplicate.workplace.names"));
	// If this property exists and contains "true" then check for a required workplace.
	// If no required workplace exists in the DB then the first workplace is set as the required workplace.
	//If more than one required workplace exists in the DB then choose the first one and set the rest as non required workplaces
	private static final boolean CHECK_REQUIRED_WORKPLACE =
		"true".equals(Local.getInstance().get("check.required.workplace"));

	private static String host = Local.getInstance().get("host.name");

	private static String port = Local.getInstance().get("host.port");

	private static String protocol = Local.getInstance().get("host.protocol.scheme");

	/**
	 * This string is the monitor for the reset-flag check in process, so it is shared by every
	 * instance of this class.
	 */
	private static String moduleLock = "workplace.module.synchronize.lock";

	/**
	 * Utility function to process the workplace request.
	 *
	 * @param request servlet request object.
	 * @param response servlet response object.
	 * @param session user session.
	 * @param context servlet context.
	 * @throws PortalException
	 */
	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context) throws PortalException {
		Translator translator = session.getTranslator();
		String[] uriParams = ServletRequestUtility.getURIParameters(request);
		String action = ACTION_LOAD;
		long workplaceID = -1;
		int length = uriParams.length;
		int positionOfWorkplaceInURI = 0;
		long documentKey = -1;
		// Find the position of the word workplace in the uri. We should always have this...
		for (int i = 0; i < length; i++) {
			String s = uriParams[i];
			if (("workplace".equalsIgnoreCase(s))||("news".equalsIgnoreCase(s))) {
				break;
			}
		    positionOfWorkplaceInURI++;
		}

		if (((length-1) > positionOfWorkplaceInURI)) {
			// workplace
			if (!"".equals(uriParams[positionOfWorkplaceInURI + 1].trim())) {
				action = uriParams[positionOfWorkplaceInURI + 1];
				if ((length-1) >= (positionOfWorkplaceInURI + 2)) {
					if (!"".equals(uriParams[positionOfWorkplaceInURI + 2].trim())) {
						// This fails with NumberFormatException when the segment after the action
						// is not numeric.
						workplaceID = Long.parseLong(uriParams[positionOfWorkplaceInURI + 2]);
					}
					else {
						// These actions need an explicit workplace id. Other actions proceed with
						// id -1.
						if (ACTION_SAVE.equalsIgnoreCase(action)
							|| ACTION_LOAD.equalsIgnoreCase(action)
							|| ACTION_DELETE.equalsIgnoreCase(action)
							|| ACTION_SHOW_SAVER.equalsIgnoreCase(action))
						{
							String message = translator.translate(
								"Workplace ID not specified in {0} command.",
								new String[] { action });
							throw new PortalException(message);
						}
					}
				}
			}
			else {
				/*
				 * Retrieve the last workplace in the user's cookie.
				 */
				String lastWorkplace = getCookieFromHeader(request);
				if (lastWorkplace != null) {
					try {
						// A cookie value that is not a number is ignored, and the id stays -1,
						// which means the default workplace.
						workplaceID = Long.parseLong(lastWorkplace);
					}
					catch (NumberFormatException nfe) {}
				}
			}
		}

		User user = session.getUser();
		if (user.isGuest()) {
			request.setAttribute(IS_GUEST, "true");
		}

		// This is only important for the base workplace implementation.
		if ("true".equals(Local.getInstance().get("simple.workplace"))
			&& !user.isAdmin())
		{
			request.setAttribute(IS_SIMPLE_WORKPLACE, "true");
		}

		boolean needsReset = false;
		// If a workplace reset is pending for this user, clear the flag and
		// copy the default workplaces of the user's group (or the global defaults).
		synchronized (moduleLock) {
			// The user is reloaded from the database because the session copy may hold a stale
			// reset flag.
			user = UserDbAdapter.getUser(user.getObjectKey());
			needsReset = user.needsWorkplaceReset();
			if (needsReset) {
				user.setWorkplaceReset(false);
				UserDbAdapter.saveUser(user);
			}
		}
		if (needsReset) {
			try {
				long userKey = user.getObjectKey();
				long workgroupKey = user.getUserRec().getDefaultGroup();
				long[] sourceUserKeys = DefaultWorkplaceDbAdapter.load(workgroupKey);
				// A first key of -1 means the group has no default workplace sources, so the
				// global defaults stored under -1 are used instead.
				if (sourceUserKeys[0] != -1) {
					for (int i=0; i<sourceUserKeys.length; i++) {
						// The user's own key is skipped so their workplaces are not copied onto
						// themselves.
						if (sourceUserKeys[i] != userKey) {
							WorkplaceUtility.copyWorkplaces(sourceUserKeys[i], userKey);
						}
					}
				}
				else {
					sourceUserKeys = DefaultWorkplaceDbAdapter.load(-1);
					if (sourceUserKeys[0] != -1) {
						for (int i=0; i<sourceUserKeys.length; i++) {
							if (sourceUserKeys[i] != userKey) {
								WorkplaceUtility.copyWorkplaces(sourceUserKeys[i], userKey);
							}
						}
					}
				}
			}
			catch (Exception e) {
				Log.log(e);
			}
		}

		if (ACTION_SAVE.equalsIgnoreCase(action)) {
			checkPermissionsAndSavePage(request, response, session, context,
				user, workplaceID);
		}
		else if (ACTION_LOAD.equalsIgnoreCase(action)) {
			checkPermissionsAndLoadPage(request, response, session, context,
				workplaceID);
		}
		else if (ACTION_DELETE.equalsIgnoreCase(action)) {
			checkPermissionsAndDeletePage(request, response, session, context,
				user, workplaceID);
		}
		else if (ACTION_NEW.equalsIgnoreCase(action)) {
			checkPermissionsAndCreateAdditionalPage(request, response, session,
				context, user);
		}
		else if (ACTION_SHOW_MANAGER.equalsIgnoreCase(action)) {
			checkPermissionsAndShowManagerPage(request, response, session,
				context);
		}
		else if (ACTION_SHOW_SAVER.equalsIgnoreCase(action)) {
			checkPermissionsAndShowSaverPage(request, response, session,
				context, workplaceID);
		}
		else if (ACTION_MANAGER_COMMIT.equalsIgnoreCase(action)) {
			checkPermissionsAndCommitManagerChanges(request, response, session,
				context, user);
		}
		else if (ACTION_SAVE_WORKPLACE_ELEM_PREFS.equalsIgnoreCase(action)) {
			int i = positionOfWorkplaceInURI;
			//check for action types from dynamic content
			if (i+2 < uriParams.length & uriParams[i+2].trim() != "") {
				documentKey = Long.parseLong(uriParams[i+2]);
				if (i+3 < uriParams.length) {
					String subAction = uriParams[i+3];
					if (ACTION_SAVE.equalsIgnoreCase(subAction)) {
						action = ACTION_SAVE_WORKPLACE_ELEM_PREFS;
					}
				}
			}
			checkPermissionsAndSaveWorkplaceElementPreferences(request, response,
				session, context, user, translator, documentKey);
		}

		// check for the base workplace handlers
		else if (ACTION_BASE_CONFIG.equalsIgnoreCase(action) ||
				ACTION_BASE_SAVE.equalsIgnoreCase(action) ||
				ACTION_BASE_SET_MINIMIZED.equalsIgnoreCase(action) ||
				ACTION_BASE_REMOVE_ELEMENT.equalsIgnoreCase(action) ||
				ACTION_BASE_CHANGE_COLUMN_NUMBER.equalsIgnoreCase(action))
		{
			if (user.isGuest()) {
				throw new RegistrationException(translator.translate("Please register as a Portal user."));
			}
			WorkplaceBaseConfig.baseconfig(request, response, session, context);
		}
		else {
			String message = translator.translate("Unable to handle the action {0}.", new String[] {action});
			throw new PortalException(message);
		}
	}

	/**
	 * Security Check -- Verify user is logged in and has a page associated.
	 *
	 * If so, forward to WORKPLACES_JSP or BASE_WORKPLACES_JSP
	 *
	 * @param request servlet request workplace.
	 * @param response servlet response workplace.
	 * @param session user session
	 * @param context servlet context
	 * @param desiredPageID id of workplace
	 * @throws PortalException
	 * @see     java.lang.Exception
	 */
	private void checkPermissionsAndLoadPage(HttpServletRequest request,
			HttpServletResponse response, PortalSession session, ServletContext context,
			long desiredPageID) throws PortalException {

		Personalization p = (Personalization) request.getAttribute("Personalization");
		Translator translator = p.getTranslator();

		if (CHECK_REQUIRED_WORKPLACE) {
			checkForRequiredWorkplace (session);
		}

		// Only call this once.
		WorkplaceIDAndTitle[] pptArray = WorkplaceDbAdapter.getSummary(
			session.getUserKey());

		// Store as an attribute.
		request.setAttribute(WORKPLACES_SUMMARY, pptArray);

		// this is the tricky part: make sure we figure out either the passed
		// in page id or the default
		boolean isDefaultRequest = (desiredPageID == MY_DEFAULT_PAGE);
		if (desiredPageID == MY_DEFAULT_PAGE) {
			try {
				// use the first workplace
				desiredPageID = pptArray[0].getPageID();
			}
			catch (Exception e) {
				// there was nothing found. Create a new, default workplace for the user
				String convertedTitle = translator.translate("New Workplace");
				// The two-argument overload is used here so that a user's very first workplace is
				// created as required.
				createBlankWorkplace(session.getUserKey(), convertedTitle);

				try {
					desiredPageID = WorkplaceDbAdapter.getDefaultPageID(session.getUserKey());
					pptArray = WorkplaceDbAdapter.getSummary(session.getUserKey());
					request.setAttribute(WORKPLACES_SUMMARY, pptArray);
				}
				catch (Exception e2) {
					Log.log(e2);
				}
			}
		}
		// The cookie is written before ownership is verified. If the id is rejected, the recursive
		// call below writes it again with the fallback id.
		addLastViewedWorkplaceCookie(String.valueOf(desiredPageID), response);

		// we may have a weird page ID, one which isn't owned by the user; if
		// this happens, revert to a default
		try {
			Workplace pp = WorkplaceDbAdapter.load(session.getUser(), desiredPageID, session);
			// A workplace belonging to another user is treated as a load failure. The method then
			// recurses with -1 to show the user's own default.
			if (pp.getUserObjectkey() != session.getUserKey()) {
				throw new Exception();
			}
			request.setAttribute(WORKPLACE, pp);
		}
		catch (Exception e) {
			// A failed request for the default page is reported rather than retried. Any other
			// page falls back once to the default, re-resolved from the summary.
			if (isDefaultRequest) {
				throw new PortalException(translator.translate("Unable to load workplace."));
			}
			checkPermissionsAndLoadPage(request, response, session, context, MY_DEFAULT_PAGE);
			return;
		}

		Locale locale = translator.getLocale();
		request.setAttribute(LOCALE_NAME, locale);

		// set up the portal workplace header and footer
		try {
			Template template = (
				(Personalization) request.getAttribute(
					"Personalization")).getTemplate();
			if (!template.isFrameset()) {
				String main = template.getMain();
				// The template is cut at the content marker. The header is everything before it,
				// and the footer starts with the marker itself. A template without the marker
				// makes indexOf return -1 and substring throw, and the exception is wrapped below.
				int split = main.indexOf("<!-- BEGIN CONTENT -->");
				String header = main.substring(0, split);
				String footer = main.substring(split, main.length());
				header = Emacro.parseDynamicMacros(header, session);
				footer = Emacro.parseDynamicMacros(footer, session);
				request.setAttribute(TEMPLATE_HEADER, header);
				request.setAttribute(TEMPLATE_FOOTER, footer);
			}

			String userAgent = request.getHeader("User-Agent");

			// Even with a frameset template, WORKPLACES_JSP is used only when iframes are enabled
			// and the User-Agent matches the specific browser type and platform codes. Every other
			// case falls back to BASE_WORKPLACES_JSP.
			if (template.isFrameset() && (!DISABLE_IFRAMES
										  && (BrowserDetector.BROWSER_TYPE_IE_DHTML == BrowserDetector.getBrowserType(userAgent))
										  && (BrowserDetector.BROWSER_PLATFORM_WINDOWS == BrowserDetector.getBrowserPlatform(userAgent)))) {
				String url = new StringBuffer()
					.append(PathUtility.getJSPRootPath()).append(WORKPLACES_JSP)
					.toString();
				// The host, port and protocol values come from the static host.* properties, not
				// from the request.
				request.setAttribute("HOST", host);
				request.setAttribute("PORT", port);
				request.setAttribute("PROTOCOL", protocol);
				ServletRequestUtility.forwardURL(url, context, request, response);
			}
			else {
				String url = new StringBuffer()
					.append(PathUtility.getJSPRootPath()).append(BASE_WORKPLACES_JSP)
					.toString();
				request.setAttribute(SESSION, session);
				ServletRequestUtility.forwardURL(url, context, request, response);
			}
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Delete a given workplace.
	 *
	 * @param request              servlet request workplace.
	 * @param response         servlet response workplace.
	 * @param session          user session
	 * @param context          servlet context
	 * @param user             user object.
	 * @param desiredPageID    id of workplace
	 * @throws PortalException
	 * @see         java.lang.Exception
	 */
	private void checkPermissionsAndDeletePage(HttpServletRequest request, HttpServletResponse response,
		PortalSession session, ServletContext context, User user, long desiredPageID)
		throws PortalException {

		Translator translator = session.getTranslator();
		if (user.isGuest()) {
			throw new RegistrationException(translator.translate("Please register as a Portal user."));
		}

		boolean isAllowed = WorkplaceDbAdapter.isOwnerOfPage(session.getUserKey(), desiredPageID);

		if (!isAllowed) {
			String message = translator.translate("Unable to delete workplace.");
			throw new PortalException(message);
		}

		//get the workplace from the db using the pageID
		try {
			Workplace workplace = WorkplaceDbAdapter.load(session.getUser(), desiredPageID);
			// Required workplaces can never be deleted through this path. Load failures are
			// reported with the same message, so the caller cannot tell the cases apart.
			if (workplace.isRequired()) {
				String message = translator.translate("Unable to delete workplace.");
				throw new PortalException(message);
			}
		}
		catch (Exception e) {
			String message = translator.translate("Unable to delete workplace.");
			throw new PortalException(message);
		}

		try {
			WorkplaceDbAdapter.delete(desiredPageID);
			// The cookie is reset to -1 so the next load does not point at the deleted id.
			addLastViewedWorkplaceCookie(String.valueOf(MY_DEFAULT_PAGE), response);
		}
		catch (Exception e) {
			String message = translator.translate("Unable to delete workplace.");
			throw new PortalException(message);
		}

		// Redirect failures are swallowed because the deletion has already succeeded.
		try {
			maybeDoRedirect(request, response);
		}
		catch (Exception e) {}
	}

	/**
	 * Saves changes to a given workplace.
	 *
	 * @param request              servlet request workplace.
	 * @param response         servlet response workplace.
	 * @param session          user session
	 * @param context          servlet context
	 * @param user             user object.
	 * @param desiredPageID    id of workplace
	 * @throws PortalException
	 * @see         java.lang.Exception
	 */
	private void checkPermissionsAndSavePage(HttpServletRequest request, HttpServletResponse response,
		PortalSession session, ServletContext context, User user, long desiredPageID)
		throws PortalException {

		Translator translator = session.getTranslator();
		if (user.isGuest()) {
			throw new RegistrationException(translator.translate("Please register as a Portal user."));
		}

		boolean isAllowed = false;

		// Id -1 is always allowed, since it names the default rather than a specific owned page.
		if (desiredPageID == MY_DEFAULT_PAGE) {
			isAllowed = true;
		}
		else {
			isAllowed = WorkplaceDbAdapter.isOwnerOfPage(session.getUserKey(), desiredPageID);
		}

		if (!isAllowed) {
			String message = translator.translate("Unable to save workplace.");
			throw new PortalException(message);
		}

		// get the postedData from the workplace and create a page workplace for this one
		String postedData = Misc.getParameter(request, HIDDENDATA);
		boolean unloaded = "true".equals(request.getParameter("unloaded"));
		// An empty or missing HIDDENDATA value is rejected with "Missing form data." before any
		// parsing is done.
		if (!("".equals(postedData)) && (postedData != null)) {
			try {
				Workplace aPage = reAssemblePageFromExternalized(postedData);
				// The owner and id come from the session and the URL. This overrides whatever the
				// posted payload carried, so the saved workplace always belongs to the caller.
				aPage.setUserObjectkey(session.getUserKey());
				aPage.setWorkplaceID(desiredPageID);

				//get the workplace from the db using the pageID
				Workplace oldworkplace = WorkplaceDbAdapter.load(session.getUser(), desiredPageID);
				if (oldworkplace != null) {
					//check if the workplace is required
					if (oldworkplace.isRequired()) {
						// The required flag is carried over from the stored copy, because the
						// posted payload never sets it.
						aPage.setRequired(true); //set the workplace object also to required so that its not changed in the db
					}
				}

				// save the page
				WorkplaceDbAdapter.save(aPage);

				request.setAttribute(WORKPLACE, Long.toString(aPage.getWorkplaceID()));

				// we're done -- just show us the page
				String url = new StringBuffer().append(PathUtility.getJSPRootPath())
					.append(AFTER_SAVE_JSP)
					.append("?unloaded=").append(unloaded)
					.toString();
				ServletRequestUtility.forwardURL(url, context, request, response);
			}
			catch (Exception e) {
				String message = translator.translate("Unable to save workplace.");
				throw new PortalException(message);
			}
		}
		else {
			throw new PortalException(translator.translate("Missing form data."));
		}
	}

	/**
	 * Creates an additional page for a user and redirects to it.
	 *
	 * @param request servlet request workplace.
	 * @param response servlet response workplace.
	 * @param session user session
	 * @param context servlet context
	 * @param user user object
	 */
	private void checkPermissionsAndCreateAdditionalPage(
		HttpServletRequest request,
		HttpServletResponse response,
		PortalSession session,
		ServletContext context,
		User user) throws PortalException {

		// check for guest
		Translator translator = session.getTranslator();
		if (user.isGuest()) {
			throw new RegistrationException(translator.translate("Please register as a Portal user."));
		}

		boolean isAllowed = isAllowedToCreateNewPages(session.getUserKey());

		if (!isAllowed) {
			String message = translator.translate("Unable to create new workplace.");
			throw new PortalException(message);
		}

		Personalization p = (Personalization) request.getAttribute("Personalization");

		String convertedTitle = translator.translate("New Workplace");
		if (!ALLOW_DUPLICATE_WORKPLACE_NAMES) {
			// When duplicates are not allowed, a numeric suffix is appended to the name, as in
			// "New Workplace_1".
			convertedTitle = getUniqueWorkplaceName(convertedTitle, session);
		}
		// An additional workplace is created with the required flag off.
		long newID = createBlankWorkplace(session.getUserKey(), convertedTitle, false);
		try {
			// The redirect goes to the load action for the new id, which also sets the last-viewed
			// cookie.
			response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath())
				.append("workplace/load/").append(newID).toString());
		}
		catch (Exception e) {
			String message = translator.translate("Unable to create new workplace.");
			throw new PortalException(message);
		}
	}

	/**
	 * check for and set a default required workplace.
	 * @param session user session
	 */
	private void checkForRequiredWorkplace(PortalSession session) {
		//this method does the following:
		//  check for the required workplace in the DB.
		//  If no required workplace exists in the DB then set the first workplace as the required workplace.
		//  if more than one required workplace exists in the DB then set the first workplace as required and the rest as normal workplace (i.e. not required).
		WorkplaceIDAndTitle[] pageRequiredFromDB = null;
		boolean requiredExists = false;
		int firstRequiredIndex = 0;
		try {
			pageRequiredFromDB  = WorkplaceDbAdapter.getSummary(session.getUserKey());
		}
		catch (PortalException e) {
			Log.log(e);
		}
		// The first loop finds the earliest required workplace in summary order. The counting loop
		// starts from that index.
		for (int i = 0; i < pageRequiredFromDB.length; i++) {
			if (pageRequiredFromDB[i].getRequired()) {
				requiredExists = true;
				firstRequiredIndex = i;
				break;
			}
		}
		if (requiredExists) {
			//check if more than one exists
			int counter = 0;
			for (int i = firstRequiredIndex; i < pageRequiredFromDB.length; i++) {
				if (pageRequiredFromDB[i].getRequired()) {counter++;} //have to keep counting since there may be more than 2 required workplaces
			}
			//if there is more than one required workplace then set the first as required and the rest as false (optional)
			if (counter > 1) {
				//set the first one as required.
				try {
					// When there are duplicates, index 0 of the summary becomes the required one,
					// which may differ from the first workplace that was flagged. All later
					// entries that are flagged get cleared.
					Workplace ws = WorkplaceDbAdapter.load(session.getUser(), pageRequiredFromDB[0].getPageID());
					ws.setRequired(true);
					WorkplaceDbAdapter.save(ws);
				}
				catch (Exception e) {
					Log.log(e);
				}
				//set the rest as optional
				for (int i = 1; i < pageRequiredFromDB.length; i++) {
					try {
						if (pageRequiredFromDB[i].getRequired()) {
							Workplace ws = WorkplaceDbAdapter.load(session.getUser(), pageRequiredFromDB[i].getPageID());
							ws.setRequired(false);
							WorkplaceDbAdapter.save(ws);
						}
					}
					catch (Exception e) {
						Log.log(e);
					}
				}
			}
		}
		else { //set the first workplace as required
			try {
				// With no required workplace at all, the first in summary order is marked
				// required.
				Workplace ws = WorkplaceDbAdapter.load(session.getUser(), pageRequiredFromDB[0].getPageID());
				ws.setRequired(true);
				WorkplaceDbAdapter.save(ws);
			}
			catch (Exception e) {
				Log.log(e);
			}
		}
	}

	/**
	 * do a name check
	 *
	 * @param nameToCheck name of workplace to check for
	 * @param session user session
	 */
	private String getUniqueWorkplaceName(String nameToCheck, PortalSession session) {
		int counter = 0;
		boolean foundMatch = false;
		String uniqueName = nameToCheck;

		//Get all the names from the DB
		WorkplaceIDAndTitle[] pageIDsAndTitlesFromDB = null;
		try {
			pageIDsAndTitlesFromDB = WorkplaceDbAdapter.getSummary(session.getUserKey());
		}
		catch (PortalException p) {
			// If the summary cannot be read, the unmodified name is returned.
			Log.log(p);
			return uniqueName;
		}

		//Check to see if the name exists
		for (int i = 0; i < pageIDsAndTitlesFromDB.length; i++ ) {
			// The comparison ignores case, so "new workplace" collides with "New Workplace".
			if (nameToCheck.equalsIgnoreCase(pageIDsAndTitlesFromDB[i].getTitle())) {
				foundMatch = true;
				break;
			}
		}

		// The counter starts at 1 and increases until no existing title matches. For example, if
		// "X" and "X_1" exist, the result is "X_2".
		while (foundMatch) {
			uniqueName = new StringBuffer().append(nameToCheck).append("_").append(++counter).toString();
			foundMatch = checkName(uniqueName, pageIDsAndTitlesFromDB);
		}

		return uniqueName;
	}

	private boolean checkName(String nameToCheck, WorkplaceIDAndTitle[] pageIDsAndTitles) {
		boolean foundMatch = false;
		//Check to see if the name exists
		for (int i = 0; i < pageIDsAndTitles.length; i++ ) {
			if (nameToCheck.equalsIgnoreCase(pageIDsAndTitles[i].getTitle())) {
				foundMatch = true;
				break;
			}
		}
		return foundMatch;
	}

	/**
	 * Creates a page workplace by parsing the passed string. The String should
	 * be in the right format.
	 *
	 * format is: the first character is skipped, then
	 * <workplaceid>,<workplacetitle>{<columnwidth>,<componentid>|<componenttitle>|<componentheight>|<minimized>,...}{...}
	 * Each "{" starts a new column; within a column the width comes first, followed by
	 * comma separated components whose fields are separated by "|".
	 * A column width that cannot be parsed defaults to 300 pixels; components that
	 * cannot be parsed are skipped.
	 *
	 */
	private Workplace reAssemblePageFromExternalized(String data) throws Exception {
		Workplace aPage = new Workplace();
		int pos = 0;
		int endOfTitle = 0;

		//page id
		long pageID = Long.parseLong(data.substring(1, (pos = data.indexOf(","))));
		aPage.setWorkplaceID(pageID);

		//page title
		endOfTitle = data.indexOf("{", pos);
		// A payload with no "{" has no columns, so the title runs to the end of the string.
		if (endOfTitle == -1) {
			endOfTitle = data.length();
		}
		String pageTitle = data.substring(pos + 1, endOfTitle);
		aPage.setTitle(pageTitle);

		//skip the page id and title
		StringTokenizer st = new StringTokenizer(data, "{");
		// This first token is the id and title segment. It is discarded so that every remaining
		// token is one column.
		st.nextToken();

		//get the columns
		WorkplaceElementColumn aWorkplaceElementColumn = new WorkplaceElementColumn();
		ArrayList compArrayList = new ArrayList();

		while (st.hasMoreTokens()) {
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), ",");
			if (st2.hasMoreTokens()) {
				try {
					// The first comma-separated token of a column is its width. For example, the
					// column "200,7|News|150|false" gets width 200, and "abc,..." falls back to
					// 300.
					aWorkplaceElementColumn.setWidth(Integer.parseInt(st2.nextToken()));
				}
				catch (Exception e) {
					aWorkplaceElementColumn.setWidth(300);
				}
			}
			while (st2.hasMoreTokens()) {
				try {
					WorkplaceElement comp = new WorkplaceElement();
					StringTokenizer st3 = new StringTokenizer(st2.nextToken(), "|");
					// Each component needs exactly four "|" fields, in the order id, title, height
					// and minimized. If a field is missing or a number does not parse, an
					// exception skips that component only.
					while (st3.hasMoreTokens()) {
						comp.setDocumentID(Long.parseLong(st3.nextToken()));
						comp.setTitle(st3.nextToken());
						comp.setHeight(Integer.parseInt(st3.nextToken()));
						// Only the literal "true" minimizes the element. Any other text leaves it
						// expanded.
						comp.setMinimized("true".equals(st3.nextToken()));
					}
					compArrayList.add(comp);
				}
				catch (Exception e) {
					//ok
				}
			}
			WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
			compArrayList.toArray(pcArray);
			aWorkplaceElementColumn.setComponents(pcArray);

			// Fresh list and column objects per pass keep components from one column out of the
			// next.
			compArrayList = new ArrayList();
			// done with this column -- add it and consume next pass
			aPage.addColumn(aWorkplaceElementColumn);
			aWorkplaceElementColumn = new WorkplaceElementColumn();
		}

		return aPage;
	}

	/**
	 * Saves changes from the manager.
	 *
	 * @param request              servlet request workplace.
	 * @param response         servlet response workplace.
	 * @param session          user session
	 * @param context          servlet context
	 * @param user             user object.
	 * @throws PortalException
	 * @see         java.lang.Exception
	 */
	private void checkPermissionsAndCommitManagerChanges(HttpServletRequest request,
		HttpServletResponse response, PortalSession session, ServletContext context,
		User user) throws PortalException {
		Translator translator = session.getTranslator();
		if (user.isGuest()) {
			throw new RegistrationException(translator.translate("Please register as a Portal user."));
		}

		Personalization p = (Personalization) request.getAttribute("Personalization");

		String pageIDsInOrder = Misc.getParameter(request, HIDDEN_WORKPLACE_IDS);

		if (!("".equals(pageIDsInOrder)) && (pageIDsInOrder != null)) {
			StringTokenizer st = new StringTokenizer(pageIDsInOrder, ",");
			long[] arrayOfPostedIDs = new long[st.countTokens()];
			for (int i = 0; i < arrayOfPostedIDs.length; i++) {
				String id = st.nextToken();
				if (id != null) {
					// Each id is trimmed before parsing. A non-numeric id throws
					// NumberFormatException. -1 marks a new page that should be created.
					arrayOfPostedIDs[i] = Long.parseLong(id.trim());
				}
			}

			boolean isAllowed = true;
			// Every posted id must be owned by the user, or creatable when it is -1. A single
			// failure aborts the whole commit before anything changes.
			for (int i = 0; i < arrayOfPostedIDs.length; i++) {

				if (arrayOfPostedIDs[i] == -1) {
					isAllowed = isAllowedToCreateNewPages(session.getUserKey());
				}
				else {
					isAllowed = WorkplaceDbAdapter.isOwnerOfPage(session.getUserKey(), arrayOfPostedIDs[i]);
				}

				// if not allowed for ANY page, don't do it at all.
				if (!isAllowed) {
					break;
				}
			}

			if (!isAllowed) {
				String message = translator.translate("Unable to save changes.");
				throw new PortalException(message);
			}

			String pageTitlesInOrder = Misc.getParameter(request,
				HIDDEN_WORKPLACE_TITLES);

			if (!("".equals(pageTitlesInOrder)) && (pageTitlesInOrder != null)) {
				StringTokenizer st2 = new StringTokenizer(pageTitlesInOrder, ",");
				String[] arrayOfPostedTitles = new String[st2.countTokens()];
				for (int i = 0; i < arrayOfPostedTitles.length; i++) {
					String title = st2.nextToken();
					// Titles arrive comma-separated, so a literal comma inside a title is sent
					// encoded as "%2C" and restored here.
					title = BufferedReplacer.replace(title, "%2C", ",");
					arrayOfPostedTitles[i] = title;
				}

				//if the lengths are not equal something went wrong in the arrays
				if (arrayOfPostedIDs.length != arrayOfPostedTitles.length) {
					throw new PortalException(translator.translate("Array lengths did not match."));
				}

				//get all ids and titles from db
				WorkplaceIDAndTitle[] pageIDsAndTitlesFromDB  = WorkplaceDbAdapter.getSummary(session.getUserKey());

				//the ones in the db that are not in the array have been deleted by the user so...
				for (int i = 0; i < pageIDsAndTitlesFromDB.length; i++) {
					boolean found = false;
					for (int j = 0; j < arrayOfPostedIDs.length; j++) {
						if (pageIDsAndTitlesFromDB[i].getPageID() == arrayOfPostedIDs[j]) {
							found = true; //the ID in the DB was found in the array of posted ids
							break;
						}
					}
					// delete them from the db
					if (!found) {
						try {
							checkPermissionsAndDeletePage(request, response, session, context, user, pageIDsAndTitlesFromDB[i].getPageID());
						}
						catch (PortalException pe) {
						}
						// ignore -- we'll take whatever we can get.
					}
				}

				//rename the existing pages
				for (int i = 0; i < arrayOfPostedIDs.length; i++) {
					if (-1 != arrayOfPostedIDs[i]) { //rename the pages
						long desiredPageID = arrayOfPostedIDs[i];
						String desiredTitle = arrayOfPostedTitles[i];
						Workplace aPage = null;
						try {
							aPage = WorkplaceDbAdapter.load(session.getUser(), desiredPageID);
						}
						catch (Exception e) {
							throw new PortalException(translator.translate("Unable to load workplace."));
						}

						// change the title
						if (!"".equals(desiredTitle.trim())) {
							aPage.setTitle(desiredTitle);
						}

						// save the page
						try {
							WorkplaceDbAdapter.save(aPage);
							aPage = null;
						}
						catch (Exception e) {
							throw new PortalException(translator.translate("Unable to save changes to workplace."));
						}
					}
				}

				//check for the id with -1 and create a new page and get its id
				for (int i = 0; i < arrayOfPostedIDs.length; i++) {
					if (-1 == arrayOfPostedIDs[i]) {
						String desiredTitle = arrayOfPostedTitles[i]; //we have the new title
						if ("".equals(desiredTitle.trim())) {
							desiredTitle = translator.translate("New Workplace");
						}
						// put the new id into the posted order for proper re-ordering
						long newPageID = createBlankWorkplace(session.getUserKey(), desiredTitle, false); //get the new id
						arrayOfPostedIDs[i] = newPageID;
					}
				}

				//finally, sort the user's pages to reflect this new order
				WorkplaceDbAdapter.sortPages(session.getUserKey(), arrayOfPostedIDs);
			}
			else {
				throw new PortalException(translator.translate("Missing form data."));
			}

			String url = new StringBuffer()
				.append(PathUtility.getJSPRootPath()).append(AFTER_MANAGE_JSP)
				.toString();
			ServletRequestUtility.forwardURL(url, context, request, response);
		}
		else {
			throw new PortalException(translator.translate("Missing form data."));
		}
	}

	/**
	 * Display manager page.
	 *
	 * @param request servlet request workplace.
	 * @param response servlet response workplace.
	 * @param session user session
	 * @param context servlet context
	 */
	private void checkPermissionsAndShowManagerPage(
		HttpServletRequest request,
		HttpServletResponse response,
		PortalSession session,
		ServletContext context) throws PortalException {

		Translator translator = session.getTranslator();
		boolean isAllowed = true;

		if (!isAllowed) {
			String message = translator.translate("Unable to display workplace manager.");
			throw new PortalException(message);
		}

		// get the summary and put in request, then forward to MANAGE_JSP
		WorkplaceIDAndTitle[] workplaceIDsAndTitles =
			WorkplaceDbAdapter.getSummary(session.getUserKey());
		if ((workplaceIDsAndTitles!=null) && (workplaceIDsAndTitles.length > 0) && (workplaceIDsAndTitles[0] == null)) {
		}
		request.setAttribute(WORKPLACES_SUMMARY, workplaceIDsAndTitles);
		request.setAttribute(USER_OBJECTKEY, Long.toString(session.getUserKey()));

		String url = new StringBuffer()
			.append(PathUtility.getJSPRootPath()).append(MANAGE_JSP)
			.toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
	}

	/**
	 * Display save page.
	 *
	 * @param request servlet request workplace.
	 * @param response servlet response workplace.
	 * @param session user session
	 * @param context servlet context
	 */
	private void checkPermissionsAndShowSaverPage(
		HttpServletRequest request,
		HttpServletResponse response,
		PortalSession session,
		ServletContext context,
		long workplaceID) throws PortalException {

		Translator translator = session.getTranslator();
		boolean isAllowed = true;
		// to do -- check if the save page is allowed by checking user's page perms

		if (!isAllowed) {
			String message = translator.translate("Unable to display workplace saver.");
			throw new PortalException(message);
		}

		request.setAttribute(SAVER_PAGE_ID, Long.toString(workplaceID));

		// forward to SAVE_JSP
		String url = new StringBuffer()
			.append(PathUtility.getJSPRootPath()).append(SAVE_JSP)
			.toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
	}

	private void checkPermissionsAndSaveWorkplaceElementPreferences(
		HttpServletRequest request, HttpServletResponse response,
		PortalSession session, ServletContext context, User user,
		Translator translator, long documentKey) throws PortalException {

		// check for guest
		if (user.isGuest()) {
			throw new RegistrationException(translator.translate("Please register as a Portal user."));
		}

		boolean isAllowed = true;
		Document document = DocumentDbAdapter.getDocument(documentKey);
		// A document that is missing, or one the user cannot read, blocks the save.
		if (document == null) {
			isAllowed = false;
		}
		else {
			isAllowed = user.canRead(document);
		}

		if(!isAllowed) {
			String message = translator.translate("Unable to save workplace preferences.");
			throw new PortalException(message);
		}


		Map params = new HashMap();
		Enumeration enumeration = request.getParameterNames();
		String name = "";
		String value = "";

		// Every request parameter is gathered, including the ones that are not preferences. The
		// content's validateConfiguration decides which ones to keep.
		while (enumeration.hasMoreElements()) {
			name = (String) enumeration.nextElement();
			value = Misc.getParameter(request, name);
			params.put(name, value);
		}

		// get the element for the document's class and
		// communicate with the instance that it should save
		// these parameters.
		String className = document.getFileName();

		if (className != null && !"".equals(className.trim())) {
			DynamicContentScheduleAdapter elemAdapter = null;

			elemAdapter = ElementManager.getInstance().getElement(documentKey, className);
			if (elemAdapter == null) {
				throw new PortalException();
			}

			DynamicContent dynamicContent = elemAdapter.getDynamicContent();

			// validateConfiguration will throw an exception if validation fails
			boolean isValidConfig = true;
			boolean saveParams = true;
			try {
				// A returned map replaces the raw parameters. A null result means the
				// configuration is valid but there is nothing to store. An exception means it is
				// invalid, and its message is shown to the user.
				params = dynamicContent.validateConfiguration(session.getUserContext(), params);
				if (params == null) {
					saveParams = false;
				}
			}
			catch (Exception e) {
				isValidConfig = false;
				session.setMsg(e.getMessage());
			}

			if (isValidConfig) {
				// A fresh Preferences object is built here, so only the entries returned by
				// validation are saved.
				Preferences preferences = new Preferences(documentKey, session.getUserKey());

				if (saveParams) {
					if (preferences == null) {
						throw new PortalException();
					}

					// set preferences. Each entry in params will become a new preference
					// in this one object
					Iterator iter = params.keySet().iterator();
					while (iter.hasNext()) {
						name = (String) iter.next();
						value = (String) params.get(name);
						preferences.put(name,value);
					}

					PreferencesRecDbAdapter.save(preferences);
				}

				// Newspage components are also told about the new preferences. Failures are only
				// logged because the preferences are already stored.
				if (dynamicContent instanceof NPCtoDynamicContentAdapter) {
					NewspageComponent npc = ((NPCtoDynamicContentAdapter) dynamicContent).getNewspageComponent();
					try {
						npc.setConfiguration((UserContext) session.getUserContext(), preferences);
					}
					catch (Exception e) {
						Log.log(e);
					}
				}
			}

			Personalization p = (Personalization) request.getAttribute("Personalization");
			Template template = p.getTemplate();
			String referer = request.getHeader("Referer");
			// Redirecting back to the Referer happens only when it contains this servlet's
			// workplace or serve path. Otherwise the close-reload page is shown, and it reloads
			// the document's serve URL.
			if (referer != null
				&& (referer.indexOf(new StringBuffer().append(
					PathUtility.getServletRootPath())
					.append("workplace").toString()) != -1
					|| referer.indexOf(new StringBuffer().append(
					PathUtility.getServletRootPath())
					.append("serve").toString()) != -1))
			{
				try {
					response.sendRedirect(referer);
				}
				catch (Exception e) {
					Log.log(e);
				}
			}
			else {
				try {
					String url = new StringBuffer()
						.append(PathUtility.getJSPRootPath()).append(CLOSE_RELOAD_JSP)
						.toString();
					request.setAttribute(REDIRECT_URL, new StringBuffer()
						.append(PathUtility.getServletRootPath())
						.append("serve/")
						.append(document.getObjectKey()).toString());
					ServletRequestUtility.forwardURL(url, context, request, response);
				}
				catch (Exception e) {
					Log.log(e);
				}
			}
		}
		else {
			throw new PortalException();
		}
	}

	/**
	 * Logic to add a new workplace to the DB.
	 *
	 * @param userObjectKey user key
	 * @param title title of the workplace
	 * @param isRequired flag indicating if it is required
	 * @throws PortalException
	 */
	private long createBlankWorkplace(long userObjectKey, String title, boolean isRequired) throws PortalException {
		long pageID = -1;

		Workplace workplace = new Workplace();
		workplace.setTitle(title);
		workplace.setUserObjectkey(userObjectKey);
		workplace.setWorkplaceID(pageID);
		workplace.setRequired(isRequired);
		try {
			// The save returns the id assigned to the new workplace, which replaces the
			// placeholder -1.
			pageID = WorkplaceDbAdapter.save(workplace);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
		return pageID;
	}

	/**
	 * Logic to add a new workplace to the DB. The first workplace of a user is required.
	 *
	 * @param userObjectKey user key
	 * @param title title of the workplace
	 * @throws PortalException
	 */
	private synchronized long createBlankWorkplace(long userObjectKey, String title) throws PortalException {
		long pageID = -1;
		WorkplaceIDAndTitle[] existingWorkplaces = null;
		try {
			existingWorkplaces = WorkplaceDbAdapter.getSummary(userObjectKey);
			if (existingWorkplaces.length == 0) {
				pageID = createBlankWorkplace(userObjectKey, title, true);
			}
			else {
				pageID = createBlankWorkplace(userObjectKey, title, false);
			}
		}
		catch (Exception e) {
			throw new PortalException(e);
		}

		return pageID;
	}

	/**
	 * redirect the caller
	 *
	 * @param request servlet request workplace.
	 * @param response servlet response workplace.
	 */
	private void maybeDoRedirect(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String redirectURL = request.getParameter(REDIRECT_URL);
		if ((redirectURL != null) && !redirectURL.trim().equals("")
			&& isLocalRedirect(request, redirectURL)) {
			response.sendRedirect(redirectURL);
			return;
		}
	}

	/**
	 * Checks that a redirect target is relative or points to this portal's own host.
	 *
	 * @param request servlet request workplace.
	 * @param url redirect target
	 */
	private boolean isLocalRedirect(HttpServletRequest request, String url) {
		// A backslash rejects the target outright, before URI parsing, so that no form containing
		// one is ever treated as local.
		if (url.indexOf('\\') != -1) {
			return false;
		}
		try {
			URI uri = new URI(url.trim());
			String scheme = uri.getScheme();
			// A URI with neither scheme nor authority is relative, such as "workplace/load/5", and
			// stays on this server. A scheme-relative "//host/path" has an authority and so falls
			// through to the host check.
			if (scheme == null && uri.getRawAuthority() == null) {
				return true;
			}
			String target = uri.getHost();
			// Only http or https targets whose host equals the request's server name or the
			// configured host.name count as local. Other schemes and hosts return false.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& target != null
				&& (target.equalsIgnoreCase(request.getServerName())
					|| target.equalsIgnoreCase(host));
		}
		catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Is this user allowed to create another page?
	 *
	 * @param userObjectKey user key
	 */
	public static boolean isAllowedToCreateNewPages(long userObjectKey) {
		// The number of workplace pages for a user is not limited.
		return true;
	}

	/* Returns the value of the last viewed workplace cookie, or null if there is none */
	private String getCookieFromHeader(HttpServletRequest req) {
		String cookieHeader = req.getHeader("Cookie");
		String cookieValue = null;

		if (cookieHeader != null) {
			// The header is split on both ';' and ' '. Because every match overwrites the last,
			// the final "workplace=" cookie in the header wins.
			StringTokenizer parser = new StringTokenizer(cookieHeader, "; ");
			while (parser.hasMoreTokens()) {
				String cookie = parser.nextToken();
				if (cookie.startsWith("workplace=")) {
					cookieValue = cookie.substring(cookie.indexOf("=") + 1);
				}
			}
			return cookieValue;
		}
		else {
			return cookieValue;
		}
	}

	/* Stores the id of the last viewed workplace in a cookie */
	public void addLastViewedWorkplaceCookie(String workplaceId, HttpServletResponse res) {
		String domain = SessionManager.getSessionCookieDomain();
		// The name "workplace" must match the prefix read back in getCookieFromHeader.
		Cookie cookie = new Cookie("workplace", workplaceId);
		cookie.setComment("Last Viewed Workplace");
		cookie.setPath("/");
		// A literal "null" or empty domain is treated as unset, so the cookie stays host-only.
		if ((domain != null) && !("null".equalsIgnoreCase(domain)) && (domain.length() != 0)) {
			cookie.setDomain(domain);
		}
		if (res != null) {
			res.addCookie(cookie);
		}
	}
	
	/**
	 * Guests get true without anything being saved. Any other failure returns false and, where an
	 * exception is involved, logs it.
	 */
	public boolean saveSoapWorkplace(String postedData, String session, long desiredPageID) {
		try {
			PortalSession portalSession = SessionManager.getSession(session);
			User user = portalSession.getUser();
			
			if (user.isGuest()) {
				return true;
			}
			
			boolean isAllowed = false;
			if (desiredPageID == MY_DEFAULT_PAGE) {
				isAllowed = true;
			}
			else {
				isAllowed = WorkplaceDbAdapter.isOwnerOfPage(portalSession.getUserKey(), desiredPageID);
			}

			if (!isAllowed) {
				return false;
			}
			
			// Empty or missing posted data returns false before any parsing is done.
			if ("".equals(postedData) || (postedData == null)) {
				return false;
			}

			Workplace aPage = reAssemblePageFromExternalized(postedData);
			aPage.setUserObjectkey(portalSession.getUserKey());
			aPage.setWorkplaceID(desiredPageID);
			
			Workplace oldworkplace = WorkplaceDbAdapter.load(portalSession.getUser(), desiredPageID);
			if (oldworkplace != null) {
				if (oldworkplace.isRequired()) {
					// As in the servlet save path, the stored required flag is kept because the
					// payload cannot carry it.
					aPage.setRequired(true);
				}
			}
			WorkplaceDbAdapter.save(aPage);
			return true;
		}
		catch (Exception e) {
			Log.log(e);
			return false;
		}
	}
}
