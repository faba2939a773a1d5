package com.ca.portal.base.explorer;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.ServeModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.uidata.FileData;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.sort.DateComparator;
import com.ca.portal.util.sort.NameComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  The ExplorerFolderList module displays the contents of a folder, and can
 *  be configured to display the content, subfolders, or both.  The user's
 *  home folders are cached indefinitely, and the cache is updated if a home
 *  folder is edited.  Paging is configurable.
 */

public class ExplorerFolderList implements PortalModule
{
	/**
	 * Sentinel parent key meaning the library root; list(...) answers it with the initial folders
	 * under key 5 instead of querying for its children.
	 */
	public static final long LIBRARY_ROOT = -1L;

    private static final String FOLDER_LIST_JSP = "explorer/folderlist.jsp";
    private static final String BRIEF_FOLDER_LIST_JSP = "explorer/brieflist.jsp";

    private static final boolean DEBUG = false;

    /**
     * Set whenever the home folder map changes, and read by getChildDocuments to decide whether to
     * rebuild the cached array. The flag is never cleared in this class, so the array is rebuilt
     * on every request for key 6.
     */
    private static boolean updateHomeFolders = true;
    private static Document[] userHomeFoldersArray = new Document[0];
    private static HashMap userHomeFolders = new HashMap();	// all objects of type Document

    /**
     * Guards loadUserHomeFolders so the children of key 6 are loaded into the map at most once. It
     * stays false if that load throws, so a later call tries again.
     */
    private static boolean userHomeFoldersLoaded = false;
    /**
     * Built when the class initialises; its constructor registers it with the EventBroker, so the
     * cache follows home folder events without any explicit setup call.
     */
    private static HomeFolderListener homeFolderListener = new HomeFolderListener();
    private static boolean isPagingUsed = false;
    private static int pagingSize = 20;	// default;
	
	static {
        String propPagingSize = Local.getInstance().get("display.page.increment");
        if (propPagingSize != null) {
            isPagingUsed = true;
            pagingSize = Integer.parseInt(propPagingSize);
        }
	}


    /**
     *  PortalModule routine for processing display of a folder list
     */


    public void process( HttpServletRequest request, HttpServletResponse response,
            PortalSession session, ServletContext context )
        throws PortalException {

        User user = session.getUser();
		Translator translator = session.getTranslator();
        Document[] docs;

        long parentKey = -1L;
		int sort = 0;
		int page = 0; 
        Document folderDoc = null;
		
		// A missing or non-numeric page leaves page at 0.
		try {
			page = Integer.parseInt(Misc.getParameter(request, "page"));
		} catch (Exception e) {
		}
		
		// A missing or non-numeric sort leaves sort at 0, which sorts by name ascending in
		// sortDocs.
		try {
			sort = Integer.parseInt(Misc.getParameter(request, "sort"));
		}
		catch (Exception e) {
		}
		
        try {
            String key = (String) request.getAttribute( "objectid" );

            // The key "-1" (LIBRARY_ROOT) and a missing objectid both fall back to folder 5, the
            // same parent getInitialFolders uses.
            if ( (key != null) && !key.equals("-1")) {
                parentKey = Long.parseLong(key);

                // Handle shortcuts - redirect to the real object.
                Document d = DocumentDbAdapter.getDocument(parentKey);
                // A shortcut is answered with a redirect to its target, and nothing is listed. If
                // the redirect throws, it is only logged and the shortcut's own key is listed.
                if (d.getDocumentRec().getShortcut() != -1L) {
                    long realDocKey = d.getDocumentRec().getShortcut();
                    try {
                        response.sendRedirect(PathUtility.getServletRootPath()+"explorer/listfolder/"+realDocKey);
                        return;
                    } catch (Exception e) {
                        Log.log(e);
                    }                
                }
            }
            else {
                parentKey = 5L;
            }
        } catch (Exception e) {
            // if key is mangled, fall back to the default folder
            parentKey = 5L;
        }

        try
        {
            // Any lookup failure here is logged and turned into a PortalException with no message.
            folderDoc = DocumentDbAdapter.getDocument(parentKey);
        }
        catch (Exception e)
        {
            Log.log(e);
            throw new PortalException();
        }

        // Only object types 2, 3, 4, 9 and 11 are listed; any other type ends the request with no
        // output.
        if ((folderDoc.getObjectRec().getObjectTypeKey() != ObjectRec.TYPE_FOLDER) &&
        	(folderDoc.getObjectRec().getObjectTypeKey() != ObjectRec.TYPE_DOCUMENT) &&
        	(folderDoc.getObjectRec().getObjectTypeKey() != ObjectRec.TYPE_CHANNEL) &&
        	(folderDoc.getObjectRec().getObjectTypeKey() != ObjectRec.TYPE_DISCUSSION) &&
        	(folderDoc.getObjectRec().getObjectTypeKey() != ObjectRec.TYPE_MESSAGE)) {
            return;
        }

        if (! user.canRead(folderDoc))
        {
            throw new PortalException(
                translator.translate("You do not have permission to view " +
                "the requested contents.")
            );
        }

        // Admins skip the ServeModule check. For everyone else, a false result means ServeModule
        // has already answered the request, so processing stops.
        if (!user.isAdmin()) {
            if (!ServeModule.validate(folderDoc.getObjectRec(), request, response, session)) {
                return;
            }
        }
        docs = null;
        boolean postSession = MiscUtils.propertySetTrue(Global.getInstance().get("post.session.key"));

        try {
            boolean readPerms = true;
            // readPerms is always true here, so entries are filtered by canRead and never by
            // canWrite.
            if (isPagingUsed)
                docs = list(parentKey, pagingSize, page, user, readPerms, sort, "all");
            else
                docs = list(parentKey, user, sort, readPerms, "all");
        }
        catch (Exception e)
        {
            Log.log(e);
            throw new PortalException();
        }

        FileData files = new FileData();
		
        files.setLocale(translator.getLocale());
        files.setDocuments(docs);
        files.setPostSession(postSession);
        files.setSessionId(session.getId());
        if (folderDoc != null) {
			files.setPathList(folderDoc);
            files.setParentObjectName(folderDoc.getObjectName());
            files.setParentObjectKey(folderDoc.getObjectKey());
        }

        // specify the deletability of each document
        for (int i = 0; i < docs.length; i++)
        {
            boolean canDelete =
                user.canWrite(docs[i]) &&
                user.validate(ObjectRec.VAL_LIBRARY);

            files.setDeletable(i, canDelete);
        }

        request.setAttribute(FileData.NAME, files);

        String simpleFolder = (String) request.getAttribute("simplefolder");
        boolean isSimple = "true".equals(simpleFolder);

        String jsp = PathUtility.getJSPRootPath() + (isSimple ? BRIEF_FOLDER_LIST_JSP : FOLDER_LIST_JSP);

        // The path flag is passed on only for the brief list, and only when the request parameter
        // is exactly "true".
        if (isSimple && "true".equals(request.getParameter("path")))
            request.setAttribute("path", "true");

        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }


    /**
     *  Determines the folders that are displayed initially.
     *
     * @param  user  The user that folders are being retrieved for
     * @return       An array of folders
     * @throws  PortalException
     */


    public static Document[] getInitialFolders(User user)
        throws PortalException {
        return list(5L, user);
    }


    /*
     *  Lists portal folders
     */
    public static Document[] list(long parentKey, User user)
        throws PortalException {
			return list(parentKey, user, 0, true, "all");
		}

    /**
     *  Lists child objects for given parent object. If needed folders are
     *  filtered as well as whole objects to get object, which have read
     *  access for given user. When filtering folders there are used
     *  <code>canRead</code> and<code>canWrite</code> methods for checking
     *  specified access for given user.
     *
     * @param  parentKey Object key of parent object
     * @param  user      User, whose access is required
     * @param  readPerms Flag if read access has to be filtered or
     *                   write access
     * @return An array of resulting objects or null
     * @throws PortalException if some error occurs
     */
    public static Document[] list(long parentKey, User user, int sort, boolean readPerms, String treecontent)
        throws PortalException {

        // Checked before any database lookup, because -1 is not a real document key.
        if (parentKey == LIBRARY_ROOT) {
            return getInitialFolders(user);
        }

        Document theDoc = DocumentDbAdapter.getDocument(parentKey);
        if (theDoc.getDocumentRec().getShortcut() > -1) {
		    parentKey = theDoc.getDocumentRec().getShortcut();
            Document theRealDoc = DocumentDbAdapter.getDocument(parentKey);
            if (!user.canRead(theRealDoc)) {
                Document noDocs[] = null;
                return noDocs;
            }
        }

        Document[] allMyDocs = getChildDocuments(parentKey);
        // getChildDocuments logs a lookup failure and returns null; that is reported here as a
        // PortalException.
        if (allMyDocs == null) {
            throw new PortalException();
        }

        Document doc;
        ArrayList myDocs = new ArrayList();

        boolean canReadDoc;

        // Any treecontent other than "channels" or "folders" (case-insensitive) keeps every child
        // that passes the permission check.
        for (int i = 0; i < allMyDocs.length; i++) {
            doc = allMyDocs[i];
            canReadDoc = user.canRead(doc);

            if (readPerms && canReadDoc) {
                if ("channels".equalsIgnoreCase(treecontent)) {
                    if (doc.isChannel())
                        myDocs.add(doc);
                }
                else if ("folders".equalsIgnoreCase(treecontent)) {
                    if (doc.isFolder())
                        myDocs.add(doc);
                }
                else {
                    myDocs.add(doc);
                }
            }
            else if (! readPerms && user.canWrite(doc)) {
                if ("channels".equalsIgnoreCase(treecontent)) {
                    if (doc.isChannel())
                        myDocs.add(doc);
                }
                else if ("folders".equalsIgnoreCase(treecontent)) {
                    if (doc.isFolder())
                        myDocs.add(doc);
                }
                else {
                    myDocs.add(doc);
                }
            }
        }

        Document[] docArray = new Document[myDocs.size()];
        myDocs.toArray(docArray);

        return sortDocs(docArray, sort);
    }


    /**
     *  Lists child objects for given parent object, one page at a time.
     *
     * @param parentKey Object key of parent object
     * @param pagingSize the size of the paging increment (the number of records to fetch)
     * @param page the page to retrieve
     * @param user User, whose access is required
     * @param readPerms Flag if read access has to be filtered or
     *                  write access
     * @return An array of resulting objects
     * @throws PortalException if some error occurs
     */
	public static Document[] list(long parentKey, int pagingSize, int page, 
								User user, boolean readPerms, int sort, String treecontent)
    throws PortalException 
	{
        return DocumentDbAdapter.getChildDocuments(parentKey, pagingSize, page, user, readPerms, sort, treecontent);
	}

    public static Document[] list(long parentKey, int pagingSize, long folderOpened, User user, boolean readPerms, int sort, String treecontent)
    throws PortalException {

        return DocumentDbAdapter.getChildDocuments(parentKey, pagingSize, folderOpened, user, readPerms, sort, treecontent);
    }



    /**
     * Object types 0, 1 and 2 are grouped first as folders. This matches isDisplayedAsList in
     * ExplorerMenu, apart from its null check.
     */
    private static boolean isDisplayedAsFolder(Document doc) {
        int objectType = doc.getObjectType();

        if (objectType == ObjectRec.TYPE_USER)
                return true;

        if (objectType == ObjectRec.TYPE_GROUP)
                return true;

        if (objectType == ObjectRec.TYPE_FOLDER)
                return true;

        return false;
    }


    /**
     * Folders always come before content. Each group is sorted on its own; a sort code outside 0
     * to 3 keeps the input order within each group. For example, [fileB, dirZ, fileA, dirY] with
     * sort 0 gives [dirY, dirZ, fileA, fileB].
     */
    public static Document[] sortDocs(Document docs[], int sort) {
        Document[] sortedDocs = new Document[docs.length];

        Vector folders = new Vector();
        Vector content = new Vector();

        for (int a = 0; a < docs.length; a++) {
            if (isDisplayedAsFolder(docs[a])) {
                folders.add(docs[a]);
            } else {
                content.add(docs[a]);
            }
        }

        Document[] folderArray = new Document[folders.size()];
        Document[] contentArray = new Document[content.size()];

        folders.toArray(folderArray);
        content.toArray(contentArray);

        // 0 = name, 1 = name reversed, 2 = date, 3 = date reversed
        if (sort == 0) {
            Arrays.sort(folderArray, new NameComparator());
            Arrays.sort(contentArray, new NameComparator());
        }
        else
        if (sort == 1) {
            Arrays.sort(folderArray, new NameComparator(false));
            Arrays.sort(contentArray, new NameComparator(false));
        }
        else
        if (sort == 2) {
            Arrays.sort(folderArray, new DateComparator());
            Arrays.sort(contentArray, new DateComparator());
        }
        else
        if (sort == 3) {
            Arrays.sort(folderArray, new DateComparator(false));
            Arrays.sort(contentArray, new DateComparator(false));
        }

        // copy folders first
        for (int b = 0; b < folderArray.length; b++) {
            sortedDocs[b] = folderArray[b];
        }

        int docsIdx = folderArray.length;

        // then copy content
        for (int c = 0; c < contentArray.length; c++) {
            sortedDocs[docsIdx] = contentArray[c];
            docsIdx++;
        }

        return sortedDocs;
    }


    /**
     *  Caches all of the home folder objects.
     */


    public static void loadUserHomeFolders() {
        Document[] allHomeFolders = null;
        if (!userHomeFoldersLoaded) {
            try {
                allHomeFolders = DocumentDbAdapter.getChildDocuments(ObjectRec.USERS_FOLDER_KEY);
            } catch (PortalException pe) {
                Log.log(pe);
                return;
            }

            Document doc;
            // Keyed by object key, so loading the same folder twice keeps one entry.
            for (int i = 0; i < allHomeFolders.length; i++) {
                doc = allHomeFolders[i];
                synchronized (userHomeFolders) { userHomeFolders.put(new Long(doc.getObjectKey()), doc); }
                updateHomeFolders = true;
            }

            userHomeFoldersLoaded = true;
        }
    }


    /**
     *  Retrieve the direct children of an object.  Special handling for
     *  home folders.
     *
     * @param  parentKey  The key of the parent of the objects being retrieved
     * @return            		An array of objects whose parent is the key.  If
     *         			the parent is the ID for the home folders
     *         			organizational folder, the cached home folders
     *         			are returned.  If the lookup fails, null
     *         			is returned.
     */


    private static Document[] getChildDocuments(long parentKey) {
        Document[] docs = null;
        // Key 6 is the home folders parent. Its children come from the in-memory map, which is
        // only filled once loadUserHomeFolders has run, and are returned in HashMap order.
        if (parentKey == ObjectRec.USERS_FOLDER_KEY) {
            synchronized (userHomeFolders) {
                if (updateHomeFolders) {

                    Collection values = userHomeFolders.values();
                    userHomeFoldersArray = (Document[]) values.toArray(new Document[values.size()]);

                }
                return userHomeFoldersArray;
            }
        }
        else {
            // query the database
            try {
                docs = DocumentDbAdapter.getChildDocuments(parentKey);
            } catch (PortalException pe) {
                Log.log(pe);
            }
        }
        return docs;
    }

    /**
     *  Keeps the home folder cache up to date.
     */


    private static class HomeFolderListener
             implements PortalEventListener {

        public HomeFolderListener() {
            EventBroker.getInstance().addListener(this);
        }


        public void notify(PortalEvent portalEvent) {

            // 13 and 15 change a single home folder, 16 inserts home folders in bulk
            if (portalEvent.getType() == PortalEvent.TYPE_HOME_FOLDER_UPDATE ||
                    portalEvent.getType() == PortalEvent.TYPE_HOME_FOLDER_DELETE) {

                long homeFolderKey = ((Long) portalEvent.getInfo()).longValue();

                // Cache updates run on RunnableTaskManager rather than on the thread that raised
                // the event.
                RunnableTaskManager.run(new UpdateHomeFolderTask(homeFolderKey, portalEvent.getType()));
            }
            else
            if (portalEvent.getType() == PortalEvent.TYPE_HOME_FOLDER_BULK_INSERT) {

                Long[] keys = (Long[]) portalEvent.getInfo();
                RunnableTaskManager.run(new BulkInsertHomeFolderTask(keys));
            }

        }
    }
    // end of class


	/**
	 *  Update home folder table task
 	 */
    private static class UpdateHomeFolderTask
             implements Runnable {

        private long homeFolderKey = -1L;
        private int eventType = -1;

        public UpdateHomeFolderTask(long homeFolderKey, int eventType) {
            this.homeFolderKey = homeFolderKey;
            this.eventType = eventType;
        } // end of constructor


        public void run() {
            // The entry is always removed first. Type 13 puts the reloaded document back; type 15
            // leaves it removed. A failed reload also leaves it removed.
            synchronized (userHomeFolders) { userHomeFolders.remove(new Long(homeFolderKey)); }
            try {
                if (eventType == PortalEvent.TYPE_HOME_FOLDER_UPDATE) {

                    Document doc = DocumentDbAdapter.getDocument(homeFolderKey);
                    if (doc != null) {
                        synchronized (userHomeFolders) { userHomeFolders.put(new Long(homeFolderKey), doc); }
                    }
                }
            } catch (PortalException pe) {
                Log.log(pe);
            }

            // Set even when the reload fails, so the next listing rebuilds the array from the map.
            updateHomeFolders = true;

        }

        // end of run()

    }
	// end of UpdateHomeFolderTask class


	/**
	 *  Task for inserting home folders in a batch.
	 */
    private static class BulkInsertHomeFolderTask
             implements Runnable {
        private Long[] homeFolderKeys = null;

        public BulkInsertHomeFolderTask(Long[] folderKeys) {
            homeFolderKeys = folderKeys;
        } // end of constructor


        public void run() {

            Document doc = null;
            // A key that fails to load is logged and skipped, and the remaining keys are still
            // inserted.
            for (int i = 0; i < homeFolderKeys.length; i++) {
                Long homeFolderKey = homeFolderKeys[i];
                long theKey = homeFolderKey.longValue();

                try {
                    doc = DocumentDbAdapter.getDocument(theKey);

                    if (doc != null) {
                        synchronized (userHomeFolders) { userHomeFolders.put(homeFolderKey, doc); }
                    }
                } catch (PortalException pe) {
                    Log.log(pe);
                }
            }
            updateHomeFolders = true;

        }

        // end of run()

    }
    // end of BulkInsertHomeFolderTask class



}
