package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.DiscussionEntry;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.util.DiscussionComparator;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.mail.MailHandler;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscussionModule implements PortalModule {
	private static final boolean DEBUG = false;
	private static final String ENTERNEWPOST = "discussion/enternewpost.jsp";
	private static final String EDITPOST = "discussion/editpost.jsp";
	private static final String TREEDISPLAY = "discussion/discussiontree.jsp";
	private static final String LISTDISPLAY = "discussion/discussionlist.jsp";
	private static final String SUBMITPOST = "discussion/submitpost.jsp";
	private static final String DELETEPOST_JSP = "discussion/deletepost.jsp";

	public final static String SHOWTREE = "showtree";
	public final static String DEFAULT_ACTION = SHOWTREE;
	public final static String SHOWLIST = "showlist";
	public final static String NEWPOST = "newpost";
	public final static String SUBMITREPLY = "submitreply";
	public final static String EDIT = "edit";
	public final static String UPDATE = "update";
	public final static String DELETEPOST = "deletepost";
	public final static String DELETE = "delete";
	public final static String REMOVEEMAIL = "removeemail";
	public final static String SUBSCRIBE = "subscribe";
	public final static String UNSUBSCRIBE = "unsubscribe";

	private static String bulkEmailTo = null;
	static {
		// Read once when the class loads, so later changes to the setting are not seen here. A
		// missing or blank value becomes "", which selects single mails.
		bulkEmailTo = Local.getInstance().get("bulk.notification.email");
		if (bulkEmailTo == null || bulkEmailTo.trim().length() == 0) {
			bulkEmailTo = "";
		}
	}

	/**
	 * Set on each process call and read by the message builders, which rely on process having set
	 * it first.
	 */
	private Translator tr = null;

	/**
	 * Reads the discussion key, the action and the entry path from the request URI,
	 * checks the user's permissions and performs the requested action.
	 * 
	 * <br>Entry paths are built from numeric URI elements, each followed by a
	 * slash, e.g. 1/ , 1/2/ , 1/2/1/ ; a reply gets the parent's path plus its
	 * child counter.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context) throws PortalException {

		session.getUserContext();
		User user = session.getUser();

		tr = session.getTranslator();
		String[] URI_Parms = ServletRequestUtility.getURIParameters(request);
		int actionPosition = 2;
		String action = "";
		String display = SHOWTREE;

		if (Misc.getParameter(request, "display") != null) {
			display = Misc.getParameter(request, "display");
		}

		/**
		 * u=discussion/documentobjectkey/action/path?display={list|tree}
		 * 
		 */
		long discussionKey;
		try {

			discussionKey = Long.parseLong(ServletRequestUtility.uriParamToString(1, URI_Parms));
		} catch (NumberFormatException nfe) {
			throw new PortalException(tr.translate("No discussion was specified."));
		}

		/**
		 * check if the 3rd URI parameter is an action, if not, the action defaults to
		 * showing the discussion tree
		 * 
		 */
		int startPathParams;
		String[] entryPaths;
		// The element after the key counts as an action only when it is present and not numeric.
		// For discussion/1250/newpost/1/2 the action is newpost and paths start at index 3. For
		// discussion/1250/1/2 the action is showtree and paths start at index 2.
		if (isActionInURI(URI_Parms, actionPosition)) {
			action = ServletRequestUtility.uriParamToString(actionPosition, URI_Parms);
			startPathParams = actionPosition + 1;
		} else {
			// set the action to default
			action = DiscussionModule.DEFAULT_ACTION;
			startPathParams = actionPosition;
		}

		/**
		 * set the parent path, if no path specified, apply to the top node
		 */
		entryPaths = parseURIForPaths(URI_Parms, startPathParams, URI_Parms.length);
		// The deepest path is the target of the action. entryDepth includes the root: for 1/2/ the
		// paths are {"", "1/", "1/2/"} and the depth is 3, so a depth of 1 means only the root.
		String primaryEntryPath = entryPaths[entryPaths.length - 1];
		int entryDepth = entryPaths.length;

		/**
		 * check to see if the user has appropriate permissions on the discussion
		 * document object
		 */
		Document doc = DocumentDbAdapter.getDocument(discussionKey);
		String permissions = getPermissions(doc, user);
		// This runs before any action. An action that none of the permission rules list is always
		// refused here.
		checkPermissions(permissions, action, tr); // throws app exception

		boolean showDiscussion = true;

		// check permission on object that exists in folder
		if (!user.isAdmin()) {
			// When validate returns false the request ends here, without running the action or
			// showing the discussion.
			if (!ServeModule.validate(doc.getObjectRec(), request, response, session)) {
				return;
			}
		}

		if (action.equals(NEWPOST)) { // "newpost"
			enterNewPost(request, response, session, context, doc, primaryEntryPath);
			showDiscussion = false;
		} else if (action.equals(EDIT)) { // "edit"
			editPost(request, response, session, context, doc, primaryEntryPath);
			showDiscussion = false;
		} else if (action.equals(UPDATE)) { // "update"
			updatePost(request, response, session, context, doc);
		} else if (action.equals(SUBMITREPLY)) { // "submitreply"
			submitNewPost(request, response, session, context, doc);
		} else if (action.equals(DELETE)) {
			DiscussionEntry de = DiscussionDbAdapter.getDiscussionEntry(DiscussionEntry.DISCUSSION_ROOT, discussionKey);

			DiscussionDbAdapter.unRegisterEmailNotificationIncludeReplies(discussionKey, de.getPathId());
			DiscussionDbAdapter.delete(de);

			// trim the array, so we have a valid path to display for showtree()
			String[] newPaths = entryPaths;
			if (entryPaths.length > 1) {
				entryDepth--;
				// Copies all but the deepest path so the tree opens at the parent. {"", "1/",
				// "1/2/"} becomes {"", "1/"} with entryDepth 2. A root-only array is kept as it
				// is.
				newPaths = new String[entryPaths.length - 1];
				for (int c = 0; c < entryDepth; c++) {
					newPaths[c] = entryPaths[c];
				}
				entryPaths = newPaths;
			}
		} else if (action.equals(DELETEPOST)) { // "deletepost"
			DiscussionEntry de = DiscussionDbAdapter.getDiscussionEntry(primaryEntryPath, discussionKey);

			// Registrations for the entry and its replies are removed first, using the path id
			// read back with the entry.
			DiscussionDbAdapter.unRegisterEmailNotificationIncludeReplies(discussionKey, de.getPathId());
			DiscussionDbAdapter.delete(de);

			// trim the array, so we have a valid path to display for showtree()
			String[] newPaths = entryPaths;
			if (entryPaths.length > 1) {
				entryDepth--;
				// Same trimming as in the delete branch above.
				newPaths = new String[entryPaths.length - 1];
				for (int c = 0; c < entryDepth; c++) {
					newPaths[c] = entryPaths[c];
				}
				entryPaths = newPaths;
			}
		} else if (action.equals(REMOVEEMAIL)) { // "removeemail"
			DiscussionDbAdapter.unRegisterEmailNotification(discussionKey, primaryEntryPath, user.getObjectKey());
		} else if (action.equals(SUBSCRIBE)) { // "subscribe" - subscribe to discussion
			DiscussionDbAdapter.registerEmailNotification(discussionKey, DiscussionEntry.DISCUSSION_ROOT, user.getObjectKey());

		} else if (action.equals(UNSUBSCRIBE)) { // "unsubscribe" - unsubscribe from discussion
			DiscussionDbAdapter.unRegisterEmailNotification(discussionKey, DiscussionEntry.DISCUSSION_ROOT, user.getObjectKey());
		}

		if (showDiscussion) {
			showDiscussion(request, response, session, context, display, doc, entryPaths, entryDepth, permissions);
		}
	}

	/**
	 * Builds a token string such as "_READ__WRITE_". Admins always get _OWNER_, whatever their
	 * read and write rights.
	 */
	private String getPermissions(Document discussion, User user) {
		StringBuffer sb = new StringBuffer("");

		if (user.canRead(discussion)) {
			sb.append("_READ_");
		}
		if (user.canWrite(discussion)) {
			sb.append("_WRITE_");
		}
		if ((user.isAdmin()) || (user.getObjectKey() == discussion.getOwnerKey())) {
			sb.append("_OWNER_");
		}

		return (sb.toString());
	}

	/**
	 * Each permission grants only its own set of actions, and none implies another. A string
	 * holding only _OWNER_ may edit or delete but not showtree. Matching is by substring on the
	 * tokens built in getPermissions.
	 */
	private void checkPermissions(String permission, String action, Translator tr) throws PortalException {
		if ((permission.indexOf("READ") > -1)
				&& ((action.equals(SHOWTREE)) || (action.equals(SHOWLIST)) || (action.equals(UNSUBSCRIBE))
						|| (action.equals(SUBSCRIBE)))) {

			return;
		}
		if ((permission.indexOf("WRITE") > -1)
				&& ((action.equals(NEWPOST)) || (action.equals(SUBMITREPLY)) || (action.equals(REMOVEEMAIL)))) {

			return;
		}
		if ((permission.indexOf("OWNER") > -1) && ((action.equals(DELETEPOST)) || (action.equals(DELETE))
				|| (action.equals(EDIT)) || (action.equals(UPDATE)))) {

			return;
		}

		// did not match any of the if conditions
		throw new PortalException(tr.translate("Permission denied."));
	}

	/**
	 * Should return true if the action to be performed is in the 'usual' spot in
	 * the URI.
	 * 
	 * <br/> isActionInURI() should return true for URIs w/ format:
	 * 
	 * u=discussion/documentObjectKey/TheActionToPerformOnThis/1/2/3
	 * 
	 * <br/> isActionInURI() should return false for URIs w/ format:
	 * 
	 * u=discussion/documentObjectKey/1/2/3/TheActionToPerformOnThis
	 */
	private boolean isActionInURI(String[] URI_Parms, int usualSpot) {
		// the URI is shorter than requested, no action there

		if (URI_Parms.length <= usualSpot) {
			return false;
		}

		// an empty element is not an action
		if (URI_Parms[usualSpot] == null || (URI_Parms[usualSpot].length() < 1)) {
			return false;
		}

		// if the element is not numerical, then we assume it is an action
		try {
			Long.parseLong(URI_Parms[usualSpot]);
		} catch (NumberFormatException nfe) {
			return (true);
		}

		// the default just says we did not find anything
		return (false);
	}

	/**
	 * scan element slice of URI_Parms array for [0-9]/
	 * 
	 * if there is a discontinuity at any point between startpos and endpos
	 * 
	 * the subroutine will return all numeric directories encountered so far at that
	 * point.
	 * 
	 * startpos and endpos should both be greater-than-or-equal-to 0, endpos should
	 * be less-than-or-equal-to the array length, startpos should be
	 * less-than-or-equal-to endpos
	 */
	private static String[] parseURIForPaths(String[] URI_Parms, int startpos, int endpos) {
		// The result always starts with the root path "" and gains one element per leading numeric
		// URI segment, each one the running concatenation. Segments 1, 2, 1 give {"", "1/",
		// "1/2/", "1/2/1/"}. The array is never empty, so callers can always read its last
		// element.
		ArrayList paths = new ArrayList();

		// build each path, piece by piece; the first path is the root
		StringBuffer currentPath = new StringBuffer("");
		paths.add(new String(""));

		// only want to add paths in the form
		// u=discussion/1250/1/2/3/n
		for (int pos = startpos; pos < endpos; pos++) {
			/**
			 * stop at the first element that is empty or not numeric
			 */
			try {
				if (URI_Parms[pos].trim().length() < 1) {
					break;
				}
				Long.parseLong(URI_Parms[pos]);
			} catch (Exception nfe) {
				// Catching Exception also stops at a null element, since trim() on it throws. The
				// value is parsed untrimmed, so a segment with surrounding spaces ends the path as
				// well.
				break;
			}

			currentPath.append(new StringBuffer().append(URI_Parms[pos]).append("/").toString());
			paths.add(currentPath.toString());
		}

		String[] pathArray = new String[paths.size()];
		paths.toArray(pathArray);

		return (pathArray);
	}

	/**
	 */
	private void showDiscussion(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, String display, Document doc, String[] entryPaths, int entryDepth,
			String permissions) throws PortalException {
		try {
			// Any display value other than "list", including a missing one, gives the tree view.
			boolean tree = !"list".equals(display);

			long discussionKey = doc.getObjectKey();
			String entryOwner = "false";
			String discussionOwner = "false";
			String subscribed = "false";

			/**
			 * set the document as a request attribute for the entire JSP page
			 */
			if (doc != null) {
				request.setAttribute("DOCUMENT", doc);
			}

			if (permissions != null) {
				request.setAttribute("PERMISSIONS", permissions);
			}

			boolean isSubscribed = DiscussionDbAdapter.isUserSubscribed(discussionKey, DiscussionEntry.DISCUSSION_ROOT,
					session.getUser().getObjectKey());

			request.setAttribute("SUBSCRIBED", new Boolean(isSubscribed));

			/**
			 * do a check to see if this user is the creator/owner of the discussion entry
			 */
			if (tree) {
				if (entryPaths[entryPaths.length - 1] != null) {
					request.setAttribute("EXPANDED_PATH", entryPaths[entryPaths.length - 1]);
				}

				// The following code only applies when in the tree display
				try {
					DiscussionEntry targetEntry = DiscussionDbAdapter.getDiscussionEntry(
							entryPaths[entryPaths.length - 1], discussionKey);

					if (session.getUser().getObjectKey() == targetEntry.getOwnerKey()) {
						entryOwner = "true";

						// Now check if user is subscribed to this discussion
						if (DiscussionDbAdapter.isUserSubscribed(discussionKey, entryPaths[entryPaths.length - 1],
								session.getUser().getObjectKey())) {
							// The entry subscription is only checked when the user owns the target
							// entry. Otherwise IS_SUBSCRIBED stays "false".
							subscribed = "true";
						}
					}
				} catch (PortalException pe) {
					// A missing entry at the expanded path is tolerated by matching this exact
					// message text. Any other PortalException is rethrown, so the text must stay
					// in step with the message the adapter throws.
					if (!pe.getMessage().equals("No discussion entries were found.")) {
						throw pe;
					}
				}
			} // eof tree-only code

			if (session.getUser().getObjectKey() == doc.getObjectRec().getOwnerKey()) {
				discussionOwner = "true";
			}

			// If user has owner permissions, set the discussionOwner variable to true
			if (permissions.indexOf("OWNER") > -1) {
				// Admins and owners of the document both get true here, through the _OWNER_ token.
				discussionOwner = "true";
			}

			if (entryOwner != null) {
				request.setAttribute("IS_ENTRY_OWNER", entryOwner);
			}

			if (discussionOwner != null) {
				request.setAttribute("IS_DISCUSSION_OWNER", discussionOwner);
			}

			if (subscribed != null) {
				request.setAttribute("IS_SUBSCRIBED", subscribed);
			}

			/**
			 * Get the discussion entries, and put them in the request attribute for the
			 * page
			 */
			DiscussionEntry[] entries = null;
			if (tree) {
				entries = DiscussionDbAdapter.getDiscussionEntryTreeView(entryDepth, entryPaths, discussionKey);
			} else {
				try {
					entries = DiscussionDbAdapter.getDiscussion(discussionKey);
					DiscussionComparator sorter = DiscussionComparator.DATE_ASC;

					String sortparam = Misc.getParameter(request, "sort");

					if ("subject".equals(sortparam)) {
						sorter = DiscussionComparator.SUBJECT_ASC;
					} else if ("subjectdesc".equals(sortparam)) {
						sorter = DiscussionComparator.SUBJECT_DESC;
					} else if ("author".equals(sortparam)) {
						sorter = DiscussionComparator.AUTHOR_ASC;
					} else if ("authordesc".equals(sortparam)) {
						sorter = DiscussionComparator.AUTHOR_DESC;
					} else if ("date".equals(sortparam)) {
						sorter = DiscussionComparator.DATE_DESC;
					} else if ("datedesc".equals(sortparam)) {
						sorter = DiscussionComparator.DATE_ASC;
					}

					Arrays.sort(entries, sorter);
				} catch (Exception e) {
					Log.log(e);
					entries = new DiscussionEntry[0];
				}
			}

			if (entries != null) {
				request.setAttribute("DISCUSSION_ENTRIES", entries);
			}

			String jsp = PathUtility.getJSPRootPath();

			if (tree)
				jsp = new StringBuffer().append(jsp).append(TREEDISPLAY).toString();
			else
				jsp = new StringBuffer().append(jsp).append(LISTDISPLAY).toString();

			ServletRequestUtility.forwardURL(jsp, context, request, response);
		} catch (Exception e) {
			Log.log(e);
			throw new PortalException(e);
		}
	}

	/**
	 */
	private void enterNewPost(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, Document doc, String entryPath) throws PortalException {
		long discussionKey = doc.getObjectKey();

		// set the document as a request attribute for the entire JSP page
		if (doc != null) {
			request.setAttribute("DOCUMENT", doc);
		}

		DiscussionEntry entry = null;
		// The root path "" has length 0, and any real entry path such as "1/" has length 2. So a
		// top-level post gets no OBJECT_OF_REPLY.
		if (entryPath.length() > 1) // the base path for all discussions is the top
		{
			entry = DiscussionDbAdapter.getDiscussionEntry(entryPath, discussionKey);
		}

		if (entry != null) {
			request.setAttribute("OBJECT_OF_REPLY", entry);
		}

		String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(ENTERNEWPOST).toString();
		ServletRequestUtility.forwardURL(jsp, context, request, response);
	}

	/**
	 */
	private void editPost(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, Document doc, String entryPath) throws PortalException {
		long discussionKey = doc.getObjectKey();
		String subscribed = "false";

		// set the document as a request attribute for the entire JSP page
		if (doc != null) {
			request.setAttribute("DOCUMENT", doc);
		}

		DiscussionEntry entry = null;
		if (entryPath.length() > 1) // the base path for all discussions is the top
		{
			entry = DiscussionDbAdapter.getDiscussionEntry(entryPath, discussionKey);
		}

		// Now check if user is subscribed to this discussion
		if (DiscussionDbAdapter.isUserSubscribed(discussionKey, entryPath, session.getUser().getObjectKey())) {
			subscribed = "true";
		}

		if (entry != null) {
			request.setAttribute("OBJECT_TO_EDIT", entry);
		}

		if (subscribed != null) {
			request.setAttribute("IS_SUBSCRIBED", subscribed);
		}

		String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(EDITPOST).toString();
		ServletRequestUtility.forwardURL(jsp, context, request, response);
	}

	/**
	 */
	private void updatePost(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, Document doc) throws PortalException {
		long discussionKey = doc.getObjectKey();
		DiscussionEntry parentEntry;

		String content = Misc.getParameter(request, "content");
		if (content != null) {
			request.setAttribute("CONTENT", content);
		}
		String subject = Misc.getParameter(request, "subject");
		if (subject != null) {
			request.setAttribute("SUBJECT", subject);
		}
		String notify = Misc.getParameter(request, "notify");
		if (notify != null) {
			request.setAttribute("NOTIFY", notify);
		}
		String basepath = Misc.getParameter(request, "basepath");
		if (basepath != null) {
			request.setAttribute("BASEPATH", basepath);
		}

		DiscussionEntry entry = DiscussionDbAdapter.getDiscussionEntry(basepath, discussionKey);
		entry.setSubject(subject);
		if (!"true".equalsIgnoreCase(Local.getInstance().get("make.safe.html"))) {
			content = XMLUtility.escape(content);
		}
		// Added this forceful line to ensure that single quotes are displayed correctly
		// otherwise it might be rendered as &apos;
		content = StringUtility.replaceAll(content, "&apos;", "'");

		entry.setContent(content);

		// format user name
		String discussionNameFormat = Local.getInstance().get("discussion.board.display.name.format");
		if (discussionNameFormat != null && discussionNameFormat.trim().length() != 0) {
			entry.setAuthor(formatName(discussionNameFormat, session.getUser()));
		} else {
			entry.setAuthor(session.getUser().getObjectName());
		}

		entry.setAuthorObjectKey(session.getUserKey());
		DiscussionDbAdapter.setDiscussionEntry(entry);

		// get the parent's path by dropping the last path element

		int parentindex = entry.getPathId().lastIndexOf("/");
		String parentPathId = "";
		// Strips the last "n/" element from the path id. For "1/2/3/" the first lastIndexOf finds
		// the trailing slash at index 5, and the second finds the slash at index 3 inside "1/2/3",
		// giving "1/2/". A top-level id such as "1/" finds no second slash, so the parent path
		// stays "", the root.
		if (parentindex > -1) {
			parentindex = entry.getPathId().substring(0, parentindex).lastIndexOf("/");
			if (parentindex > -1) {
				parentPathId = entry.getPathId().substring(0, parentindex + 1);
			}
		}
		parentEntry = DiscussionDbAdapter.getDiscussionEntry(parentPathId, discussionKey);

		// Register user for email notification
		if ("on".equals(notify)) {
			DiscussionDbAdapter.registerEmailNotification(discussionKey, entry.getPathId(),
					entry.getAuthorObjectKey());
		}

		// Now for the email notification part

		UserRec[] usersToNotify = null;

		// get the list of users to notify

		// send email to those users
		if (!parentEntry.getPathId().equals(DiscussionEntry.DISCUSSION_ROOT)) {
			usersToNotify = DiscussionDbAdapter.getUsersToNotify(discussionKey, parentEntry.getPathId());
			for (int i = 0; i < usersToNotify.length; i++) {
				// send email to users of interest in this thread
				// dont send email to ourself
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					// Send email notification
					String emailTo = usersToNotify[i].getEmail();
					String msg = getNotificationMessageForEdit(entry, parentEntry);
					String emailSubject = entry.getSubject();

					try {
						MailHandler.fireEmailMsg(emailTo, msg, emailSubject);
					} catch (Exception e) {
						Log.log(e);
					}
				}
			}
		}

		// Send out email to global mailing list, if it was supplied
		// by the administrator
		usersToNotify = DiscussionDbAdapter.getUsersToNotify(discussionKey, DiscussionEntry.DISCUSSION_ROOT);
		// Same bulk-or-single choice as for new posts, with the edit message used in the
		// single-mail case.
		if (bulkEmailTo != null && bulkEmailTo.length() > 0) {

			StringBuffer bccList = new StringBuffer();
			for (int i = 0; i < usersToNotify.length; i++) {
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					bccList.append(usersToNotify[i].getEmail());
					bccList.append(",");
				}
			}

			String discussionName = doc.getObjectName();
			String emailTo = bulkEmailTo;
			String msg = getBulkNotificationMessage(entry, discussionName);
			String emailSubject = entry.getSubject();
			try {
				// Bulk email notification
				MailHandler.fireEmailMsg(emailTo, msg, emailSubject, null, bccList.toString());
			} catch (Exception e) {
				Log.log(e);
			}
		} else { // single emails
			String emailTo = "";
			String msg = getNotificationMessageForEdit(entry, parentEntry);
			String emailSubject = entry.getSubject();

			for (int i = 0; i < usersToNotify.length; i++) {
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					emailTo = usersToNotify[i].getEmail();

					try {
						// Single email notification
						MailHandler.fireEmailMsg(emailTo, msg, emailSubject);
					} catch (Exception e) {
						Log.log(e);
					}
				}
			}
		}

	}

	/**
	 * Inserts a new post into the db.
	 */
	private void submitNewPost(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, Document doc) throws PortalException {
		long discussionKey = doc.getObjectKey();
		String subject;
		String content;
		String basepath;
		String newDepth;
		DiscussionEntry parentEntry;

		content = Misc.getParameter(request, "content");
		if (content != null) {
			request.setAttribute("CONTENT", content);
		}

		subject = Misc.getParameter(request, "subject");
		// A blank subject saves nothing and forwards nowhere. process then falls through to
		// showing the discussion.
		if (subject == null || subject.trim().length() == 0) {
			return;
		}

		if (subject != null) {
			request.setAttribute("SUBJECT", subject);
		}

		String notify = Misc.getParameter(request, "notify");
		if (notify != null) {
			request.setAttribute("NOTIFY", notify);
		}

		basepath = Misc.getParameter(request, "basepath");
		if (basepath != null) {
			request.setAttribute("BASEPATH", basepath);
		}

		newDepth = Misc.getParameter(request, "newdepth");
		if (newDepth != null) {
			request.setAttribute("NEWDEPTH", newDepth);
		}
		parentEntry = DiscussionDbAdapter.getDiscussionEntry(basepath, discussionKey);

		// The new path id is basepath plus the next child counter plus "/". Basepath "1/2/" with
		// counter 3 gives "1/2/3/", one level below the parent.
		int newReplyNumber = DiscussionDbAdapter.getNextChildCounter(discussionKey, basepath);

		// path, childcounter, owner, subject, changed
		DiscussionEntry newEntry = new DiscussionEntry();
		newEntry.setObjectKey(discussionKey);
		newEntry.setPathId(new StringBuffer().append(basepath).append(String.valueOf(newReplyNumber)).append("/")
				.toString());
		newEntry.setChildCounter(1);
		// unless the system is set to use safe html, escape the content
		if (!"true".equalsIgnoreCase(Local.getInstance().get("make.safe.html"))) {
			content = XMLUtility.escape(content);
		}
		// Added this forceful line to ensure that single quotes are displayed correctly
		// otherwise it might be rendered as &apos;
		content = StringUtility.replaceAll(content, "&apos;", "'");
		newEntry.setContent(content);

		newEntry.setOwnerKey(session.getUserKey());
		newEntry.setSubject(subject);
		newEntry.setChanged(true);
		// newdepth must be a valid integer. Otherwise parseInt throws before the entry is stored.
		newEntry.setDepth(Integer.parseInt(newDepth));
		// The date is stored in whole seconds, not milliseconds.
		newEntry.setDate(System.currentTimeMillis() / 1000);
		newEntry.setAuthorObjectKey(session.getUserKey());
		DiscussionDbAdapter.setDiscussionEntry(newEntry);

		// format user name
		String discussionNameFormat = Local.getInstance().get("discussion.board.display.name.format");
		if (discussionNameFormat != null && discussionNameFormat.trim().length() != 0) {
			newEntry.setAuthor(formatName(discussionNameFormat, session.getUser()));
		} else {
			newEntry.setAuthor(session.getUser().getObjectName());
		}

		// Register user for email notification
		if ("on".equals(notify)) {
			DiscussionDbAdapter.registerEmailNotification(discussionKey, newEntry.getPathId(), newEntry.getOwnerKey());
		}

		// Now for the email notification part

		UserRec[] usersToNotify = null;

		// get the list of users to notify

		// send email to those users
		if (!parentEntry.getPathId().equals(DiscussionEntry.DISCUSSION_ROOT)) {
			// Replies notify the subscribers of the parent entry, unless the parent is the root.
			// The posting user is always skipped.
			usersToNotify = DiscussionDbAdapter.getUsersToNotify(discussionKey, parentEntry.getPathId());
			for (int i = 0; i < usersToNotify.length; i++) {
				// send email to users of interest in this thread
				// dont send email to ourself
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					// Send email notification
					String emailTo = usersToNotify[i].getEmail();
					String msg = getNotificationMessage(newEntry, parentEntry);
					String emailSubject = parentEntry.getSubject();
					try {
						MailHandler.fireEmailMsg(emailTo, msg, emailSubject);
					} catch (Exception e) {
						Log.log(e);
					}
				}
			}
		}

		// Send out email to global mailing list, if it was supplied
		// by the administrator
		usersToNotify = DiscussionDbAdapter.getUsersToNotify(discussionKey, DiscussionEntry.DISCUSSION_ROOT);
		// Subscribers at the root are mailed in one of two ways. If a bulk address is configured,
		// one mail goes to it with those subscribers as BCC. Otherwise each subscriber gets a
		// separate mail. The posting user is left out either way.
		if (bulkEmailTo != null && bulkEmailTo.length() > 0) {

			StringBuffer bccList = new StringBuffer();
			for (int i = 0; i < usersToNotify.length; i++) {
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					bccList.append(usersToNotify[i].getEmail());
					// Every address, including the last, is followed by a comma.
					bccList.append(",");
				}
			}

			String discussionName = doc.getObjectName();
			String emailTo = bulkEmailTo;
			String msg = getBulkNotificationMessage(newEntry, discussionName);
			String emailSubject = newEntry.getSubject();
			try {
				// Bulk email notification
				MailHandler.fireEmailMsg(emailTo, msg, emailSubject, null, bccList.toString());
			} catch (Exception e) {
				Log.log(e);
			}
		} else { // single emails
			String discussionName = doc.getObjectName();
			String emailTo = "";
			String msg = getBulkNotificationMessage(newEntry, discussionName);
			String emailSubject = newEntry.getSubject();
			for (int i = 0; i < usersToNotify.length; i++) {
				if (session.getUser().getObjectKey() != usersToNotify[i].getObjectKey()) {
					emailTo = usersToNotify[i].getEmail();
					try {
						// Single email notification
						MailHandler.fireEmailMsg(emailTo, msg, emailSubject);
					} catch (Exception e) {
						Log.log(e);
					}
				}
			}
		}

	}

	// return the message
	private String getNotificationMessage(DiscussionEntry newEntry, DiscussionEntry parentEntry) {
		StringBuffer message = new StringBuffer();
		String authorname = newEntry.getAuthor();
		// formatName can return "", so an empty author is shown as "Unavailable".
		if (authorname.trim().length() == 0) {
			authorname = tr.translate("Unavailable");
		}
		message.append(tr.translate("A follow-up to your message has been posted.\n"));
		message.append(new StringBuffer().append(tr.translate("Author: {0}", new String[] { authorname }))
				.append("\n").toString());
		message.append(new StringBuffer().append(tr.translate("Content:")).append("\n").toString());
		message.append(XMLUtility.unescape(newEntry.getContent()));
		message.append("\n");
		message.append("----");

		StringBuffer pathBuffer = new StringBuffer();
		Local.getInstance();
		// The link points at the parent entry's path, where the subscription can be removed.
		String path = pathBuffer.append(Local.getServer().getAddress())
				.append(PathUtility.getServletRootPath()).append("discussion/").append(newEntry.getObjectKey())
				.append("/").append(parentEntry.getPathId()).toString();

		String[] args = new String[] { path };
		message.append(tr.translate(
				"Note: This message was delivered automatically. To stop receiving notifications regarding this discussion, go to: {0} and unregister.",
				args));

		return message.toString();
	}

	/**
	 * Return the message for email notification pertaining to edit case
	 */
	private String getNotificationMessageForEdit(DiscussionEntry newEntry, DiscussionEntry parentEntry) {

		StringBuffer message = new StringBuffer();
		String authorname = newEntry.getAuthor();
		if (authorname.trim().length() == 0) {
			authorname = tr.translate("Unavailable");
		}

		message.append(tr.translate("The following message was modified.\n"));
		message.append(new StringBuffer().append(tr.translate("Author: {0}", new String[] { authorname }))
				.append("\n").toString());
		message.append(new StringBuffer().append(tr.translate("Content:")).append("\n").toString());
		message.append(XMLUtility.unescape(newEntry.getContent()));
		message.append("\n");

		message.append("----");

		StringBuffer pathBuffer = new StringBuffer();
		Local.getInstance();
		String path = pathBuffer.append(Local.getServer().getAddress())
				.append(PathUtility.getServletRootPath()).append("discussion/").append(newEntry.getObjectKey())
				.append("/").append(parentEntry.getPathId()).toString();

		String[] args = new String[] { path };
		message.append(tr.translate(
				"Note: This message was delivered automatically. To stop receiving notifications regarding this discussion, go to: {0} and unregister.",
				args));

		return message.toString();
	}

	/**
	 * Return the message for email notification pertaining to bulk email
	 */
	private String getBulkNotificationMessage(DiscussionEntry newEntry, String discussionName) {
		StringBuffer message = new StringBuffer();
		String[] args = new String[] { discussionName };
		String authorname = newEntry.getAuthor();
		if (authorname.trim().length() == 0) {
			authorname = tr.translate("Unavailable");
		}

		message.append(new StringBuffer()
				.append(tr.translate("The following message has been posted to {0} discussion board.", args))
				.append("\n").toString());
		message.append(new StringBuffer().append(tr.translate("Author: {0}", new String[] { authorname }))
				.append("\n").toString());
		message.append(new StringBuffer().append(tr.translate("Content:")).append("\n").toString());
		message.append(XMLUtility.unescape(newEntry.getContent()));
		message.append("\n");
		message.append("----");

		StringBuffer pathBuffer = new StringBuffer();
		Local.getInstance();
		// The bulk link points at the discussion itself, with no entry path.
		String path = pathBuffer.append(Local.getServer().getAddress())
				.append(PathUtility.getServletRootPath()).append("discussion/").append(newEntry.getObjectKey())
				.toString();

		String[] newargs = new String[] { path };
		message.append(tr.translate(
				"Note: This message was delivered automatically. To stop receiving notifications regarding this discussion, go to: {0} and unsubscribe.",
				newargs));

		return message.toString();
	}

	/**
	 * will display the linear view of the discussion
	 */
	private void showDiscussionList(HttpServletRequest request, HttpServletResponse response, PortalSession session,
			ServletContext context, Document doc, String permissions) throws PortalException {
		try {
			long discussionKey = doc.getObjectKey();
			String entryOwner = "false";
			String discussionOwner = "false";
			String subscribed = "false";

			/**
			 * set the document as a request attribute for the entire JSP page
			 */
			if (doc != null) {
				request.setAttribute("DOCUMENT", doc);
			}

			if (permissions != null) {
				request.setAttribute("PERMISSIONS", permissions);
			}

			boolean isSubscribed = DiscussionDbAdapter.isUserSubscribed(discussionKey, DiscussionEntry.DISCUSSION_ROOT,
					session.getUser().getObjectKey());

			request.setAttribute("SUBSCRIBED", new Boolean(isSubscribed));

			if (session.getUser().getObjectKey() == doc.getObjectRec().getOwnerKey()) {
				discussionOwner = "true";
			}

			// If user has owner permissions, set the discussionOwner variable to true
			if (permissions.indexOf("OWNER") > -1) {
				discussionOwner = "true";
			}

			if (entryOwner != null) {
				request.setAttribute("IS_ENTRY_OWNER", entryOwner);
			}

			if (discussionOwner != null) {
				request.setAttribute("IS_DISCUSSION_OWNER", discussionOwner);
			}

			if (subscribed != null) {
				request.setAttribute("IS_SUBSCRIBED", subscribed);
			}

			DiscussionEntry[] entries = DiscussionDbAdapter.getDiscussion(discussionKey);

			if (entries != null) {
				request.setAttribute("DISCUSSION_ENTRIES", entries);
			}

			String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LISTDISPLAY).toString();

			ServletRequestUtility.forwardURL(jsp, context, request, response);
		} catch (Exception e) {
			Log.log(e);
			throw new PortalException(e);
		}
	}

	// format the author's display name
	public static String formatName(String format, User user) {

		String blankformat = format;
		// A null or blank format falls back to the plain user name.
		if (format == null || format.trim().length() == 0) {
			return user.getObjectName();
		}
		// blankformat is the same format with every placeholder replaced by "". If filling in the
		// user's values gives the same text, no placeholder added anything and "" is returned. For
		// example, "%first% %last%" with empty first and last names gives " " both ways. A format
		// with no placeholders at all also returns "", and the message builders then show
		// "Unavailable". The comparison ignores case.
		format = BufferedReplacer.replace(format, "%first%", user.getUserRec().getFirstName());
		blankformat = BufferedReplacer.replace(blankformat, "%first%", "");
		format = BufferedReplacer.replace(format, "%last%", user.getUserRec().getLastName());
		blankformat = BufferedReplacer.replace(blankformat, "%last%", "");
		format = BufferedReplacer.replace(format, "%email%", user.getUserRec().getEmail());
		blankformat = BufferedReplacer.replace(blankformat, "%email%", "");
		format = BufferedReplacer.replace(format, "%username%", user.getObjectName());
		blankformat = BufferedReplacer.replace(blankformat, "%username%", "");
		// check if anything got replaced
		if (blankformat.equalsIgnoreCase(format)) {
			return "";
		}
		return format;
	}
}
