/*
 * Imports a zip archive into the document repository as folders and documents under a chosen
 * parent folder. importData parses the string settings (workgroups, permissions, schedule, target
 * folder) and looks up the importing user into instance fields; uncompress then opens the archive,
 * sorts its entries by name and calls add, which walks them creating a folder for each path
 * segment and a document for each file. The fields set by importData are read by addFolder,
 * addFile and setCommonFields, so uncompress or add must not run before they are filled, and
 * addFile reads entry data from zipFile, which is open only while uncompress runs.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.importer.Importer;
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
import com.ca.portal.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Compressed {
	private static final boolean DEBUG = false;

	/**
	 * When true, each file name is passed through DocumentUtility.getFirstAvailableFilename for
	 * its target folder before saving.
	 */
	private boolean preserveExistingFilesAndDoRename = true;

	public static final String USER_NAME    = "user.name";
	public static final String SOURCE_FILE  = "source.file";
	public static final String TARGET_LOCATION = "target.location";
	public static final String WORKGROUPS = "workgroups";
	public static final String FOLDER_PERM = "folder.permissions";
	public static final String DOC_PERM = "doc.permissions";
	public static final String MIME_TYPE = "mime.type";
	public static final String SCHEDULE_INTERVAL = "schedule.interval";

	/**
	 * Zip entries sorted case-insensitively by name, filled by uncompress and walked by add.
	 */
	private TreeSet entrySet;
	private ZipFile zipFile;
	private User user;
	private File sourceFile;
	private long parent;
	private long[] workgroups;
	private int folderPermissions;
	private int docPermissions;
	private String mimeType;
	private int scheduleInterval;

	public void importData(String userName, String source, String location, String groups,
			String folderPerm, String docPerm, String mimeType, String interval) throws IOException {
	this.mimeType = mimeType;
	sourceFile = new File(source);

	// A missing source, or one that is a directory, is logged and the import stops with nothing
	// created.
	if( !sourceFile.isFile() )
	{
	    Log.log( Importer.translator.translate( "File {0} not found.", new String[]{ source } ) );
	    return;
	}

	try {
	    // Any failure parsing the comma-separated group list leaves no workgroups assigned.
	    workgroups = StringUtility.tokenlongArray(new StringTokenizer(groups, ","));
	} catch (Exception ignore) {
	    workgroups = new long[0];
	}

	// If either call throws, for example on a null string, that field and any after it keep their
	// previous values.
	try {
	    folderPermissions = calculatePermissions(folderPerm);
	    docPermissions = calculatePermissions(docPerm);
	} catch (Exception ignore) {}

	try {
	    // A missing or non-numeric interval becomes 0.
	    scheduleInterval = Integer.parseInt(interval);
	} catch (Exception ignore) {
	    scheduleInterval = 0;
	}

	// Getting user info
	try { user = UserDbAdapter.getUser( userName ); } catch (Exception e1) { Log.log(e1); }

	// A non-numeric target location falls back to the user's home folder.
	try { parent = Long.parseLong( location ); } catch (Exception ignore) {
	    parent = user.getUserRec().getHomeFolderKey();
	}

	try {
	    uncompress();
	} catch (Exception e) {
	    Log.log(e);
	}
    }

	private int calculatePermissions(String perm) throws PortalException {
	// Each setting is accepted as its name or as a decimal string, both mapping to the same
	// ObjectRec constant; any other text gives PUBVIEW, and a null string throws.
	if (perm.equals("PUBMODIFY") || perm.equals("511"))
	    return ObjectRec.PUBMODIFY;

	if (perm.equals("PUBVIEW_GROUPMODIFY") || perm.equals("509"))
	    return ObjectRec.PUBVIEW_GROUPMODIFY;

	if (perm.equals("PUBVIEW") || perm.equals("504"))
	    return ObjectRec.PUBVIEW;

	if (perm.equals("GROUPMODIFY") || perm.equals("493"))
	    return ObjectRec.GROUPMODIFY;

	if (perm.equals("GROUPVIEW") || perm.equals("488"))
	    return ObjectRec.GROUPVIEW;

	if (perm.equals("PERSONALMODIFY") || perm.equals("448"))
	    return ObjectRec.PERSONALMODIFY;

	return ObjectRec.PUBVIEW;
	}

	public void uncompress() throws IOException, PortalException {
	zipFile = new ZipFile(sourceFile);
	try {

	//need to sort the entries
	entrySet = new TreeSet(
	    new Comparator()
	    {
		public int compare(Object o1, Object o2)
		{
		    String s1 = ((ZipEntry)o1).getName().toLowerCase();
		    String s2 = ((ZipEntry)o2).getName().toLowerCase();
		    return s1.compareTo(s2);
		}
	    }
	);

	Enumeration e = zipFile.entries();
	while(e.hasMoreElements())
	{
	    ZipEntry zipEntry = (ZipEntry) e.nextElement();
	    entrySet.add(zipEntry);
	} //end while(e.hasMoreElements())

	// The archive is closed in the finally below once add returns or throws.
	add(parent);
	} finally {
	    zipFile.close();
	}
    }

	public void add(long parentFolderKey) throws PortalException {
	// Maps a relative directory path such as "docs/img" to the folder key created or found for it
	// during this import, so each path is resolved once.
	HashMap folders = new HashMap();
	String fName = null;
	String fileName = null;
	String dirName = null;

	long folderKey = -1;
	long lastFKey = -1;
	StringTokenizer dirs = null;
	String tempDirName = null;
	Long fKey = null;
	int marker;
	String fullDirName;

	for(Iterator i = entrySet.iterator(); i.hasNext();)
	{
	    ZipEntry ze = (ZipEntry) i.next();

	    //cleanup name
	    fName = ze.getName();
	    // Backslashes become slashes and a leading "./" is dropped, so "./docs\a.txt" is handled
	    // as "docs/a.txt".
	    fName = fName.replace('\\','/');

	    if( fName.startsWith("./") )
		fName = fName.substring(2);

	    if(ze.isDirectory())
	    {
		// For a directory entry like "docs/img/", the keys "docs" then "docs/img" are looked up in
		// turn, creating any missing folder under the previous segment's folder.
		dirs = new StringTokenizer(fName, "/", false);
		tempDirName = "";
		lastFKey = parentFolderKey;

		while(dirs.hasMoreTokens())
		{
		    dirName = dirs.nextToken();
		    tempDirName = tempDirName.concat(dirName);

		    fKey = (Long) folders.get(tempDirName);

		    if(fKey==null)
		    {
			folderKey = addFolder(lastFKey, dirName, ze);
			folders.put(tempDirName, new Long(folderKey));
			lastFKey = folderKey;
		    }
		    else
		    {
			lastFKey = fKey.longValue();
		    }
		    tempDirName = tempDirName.concat("/");
		} //while(dirs.hasMoreTokens())
	    } //if(ze.isDirectory())
	    else
	    {
		// For "docs/readme.txt" the last slash is at index 4, giving directory "docs" and file
		// name "readme.txt"; a name with no slash goes straight into the import parent.
		marker = fName.lastIndexOf("/");
		if(marker > -1)
		{
		    fullDirName = fName.substring(0,marker);
		    fileName = fName.substring(marker+1); //get file name

		    fKey = (Long) folders.get(fullDirName);

		    // Archives may list files without separate directory entries, so the folder chain is
		    // built here the same way as for a directory entry.
		    if(fKey==null)
		    {
			dirs = new StringTokenizer(fullDirName, "/", false);
			tempDirName = "";
			lastFKey = parentFolderKey;

			while(dirs.hasMoreTokens())
			{
			    dirName = dirs.nextToken();
			    tempDirName = tempDirName.concat(dirName);

			    fKey = (Long) folders.get(tempDirName);

			    if(fKey==null)
			    {
				folderKey = addFolder(lastFKey, dirName,ze);
				folders.put(tempDirName, new Long(folderKey));

				lastFKey = folderKey;
			    }
			    else {
				lastFKey = fKey.longValue();
			    }
			    tempDirName = tempDirName.concat("/");
			} //end while(dirs.hasMoreToken())
		    } //if(fKey==null)
		    else
		    {
			folderKey = fKey.longValue();
		    }
		} //end if(marker > -1)
		else
		{
		    fileName = fName;
		    folderKey = parentFolderKey;
		}
		addFile(folderKey,fileName,ze);
	    } //end if(ze.isDirectory())
	} //end for(Iterator i = entrySet.iterator(); i.hasNext(); )

	// Only the import parent's modified stamp is updated, once, after all entries.
	DocumentDbAdapter.updateFolderModified( parentFolderKey, user.getObjectKey() );
    }

	private long addFolder(long parentFolderKey,
			   String dirName,
			   ZipEntry ze)
   throws PortalException
    {
	Document[] children =
	    DocumentDbAdapter.getChildDocuments(parentFolderKey);
	Document childDoc;

	//need to verify that folder name doesn't conflict with an
	//existing file name within the parent
	boolean fileExistsWithSameName = false;
	for (int i = 0; i < children.length; i++)
	{
	    childDoc = children[i];

	    // A folder of the same name already in the parent is reused, so re-importing merges into
	    // existing folders.
	    if (dirName.equals(childDoc.getObjectName()) &&
		childDoc.isFolder() )
	    {
		return childDoc.getObjectKey();
	    }
	    else if ( ( ! childDoc.isFolder() ) & dirName.equals(childDoc.getFileName()) )
	    {
		fileExistsWithSameName = true;
	    }
	}

	if( fileExistsWithSameName )
	{
	    // A file with the same name forces the new folder to take a name chosen by
	    // MiscUtils.getFirstAvailableObjectname.
	    dirName = MiscUtils.getFirstAvailableObjectname(dirName, -1, parentFolderKey);
	}

	//add the directory to the repository
	Document doc = DocumentDbAdapter.getNewDefaultedDocument();
	ObjectRec objectRec = doc.getObjectRec();
	objectRec.setPermissions(folderPermissions);
	objectRec.setObjectName(dirName);
	objectRec.setObjectTypeKey(ObjectRec.TYPE_FOLDER);

	DocumentRec docRec = doc.getDocumentRec();

	setCommonFields(doc, parentFolderKey, ze);

	docRec.setMimeType("portal/folder");
	docRec.setDocSize(0);
	docRec.setLocation(parentFolderKey);
	docRec.setMountPointer( Mount.getMountPointer() );
	docRec.setFileName("");

	String msg = doc.validate();
	if (msg != null) {
	    // A folder that fails validation is not saved and -1 is returned as its key.
	    return -1;
	}

	DocumentDbAdapter.saveDocument(doc,user.getObjectKey());

	return doc.getObjectKey();
    }

	 private void addFile(long parentFolderKey, String fileName, ZipEntry file)
   throws PortalException
    {
	//need to ensure there are no objects in the parent
	//with this name or conflicts might result
	if (preserveExistingFilesAndDoRename)
	{
	    fileName =
		DocumentUtility.getFirstAvailableFilename( fileName, parentFolderKey );
	}

	Document doc = DocumentDbAdapter.getNewDefaultedDocument();
	ObjectRec objectRec = doc.getObjectRec();
	objectRec.setPermissions(docPermissions);
	objectRec.setObjectName(fileName);
	DocumentRec docRec = doc.getDocumentRec();

	// setCommonFields must run before the URI is built below, because it sets the relationship
	// parent key that the parent lookup reads.
	setCommonFields(doc, parentFolderKey, file);

	// A mime type given to importData applies to every file; otherwise it is guessed from the file
	// name, defaulting to text/plain.
	if(mimeType != null && mimeType.trim().length()>0 )
	{
	    docRec.setMimeType(mimeType);
	}
	else
	{
	    docRec.setMimeType( Misc.guessContentType
				(fileName, "text/plain") );
	}

	docRec.setDocSize(file.getSize());
	docRec.setLocation(parentFolderKey);
	docRec.setMountPointer( Mount.getMountPointer() );
	docRec.setFileName(fileName);

	String parentRelativeURI = DocumentDbAdapter.getDocument
	    ( doc.getRelationshipRec().getParentKey() ).getPortalPathAsURI();

	// The relative URI is the parent folder's portal path URI with the file name appended
	// directly.
	String relativeURI = new StringBuffer()
	    .append( parentRelativeURI )
	    .append( doc.getFileName() )
	    .toString();

	docRec.setRelativeURI( relativeURI );
	docRec.setSchedule(scheduleInterval);

	String msg = doc.validate();
	if(msg != null)
	{
	    // A file that fails validation is skipped without logging.
	    return;
	}

	InputStream istr = null;
	try
	{
	    // The content is read from the open archive during saveDocument, so this must run before
	    // uncompress closes zipFile.
	    istr = zipFile.getInputStream(file);
	    BufferedInputStream bis = new BufferedInputStream(istr);
	    doc.setInputStream(bis);
	    DocumentDbAdapter.saveDocument(doc, user.getObjectKey() );
	}
	catch(Exception e)
	{
	    Log.log(e);
	}
	finally
	{
	    // The file name is logged whether or not the save succeeded.
	    Log.log(fileName);
	} //end finally
}

private void setCommonFields(Document doc, long parentFolderKey, ZipEntry file) {
	ObjectRec objectRec = doc.getObjectRec();
	OneToMany groupAssignments = doc.getGroupAssignments();

	// Every object from one import gets the same owner, creator, last modifier and workgroups,
	// with no group owner (-1).
	objectRec.setOwnerKey( user.getObjectKey() );
	objectRec.setGroupOwner( -1L );
	groupAssignments.setRelationshipKeys(workgroups);
	objectRec.setDescription("");
	objectRec.setCreator( user.getObjectKey() );
	objectRec.setLastModifiedBy( user.getObjectKey() );
	// Times are stored in whole seconds, so 12345 ms becomes 12.
	objectRec.setCreateDate(System.currentTimeMillis() / 1000);
	objectRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);

	DocumentRec docRec = doc.getDocumentRec();
	docRec.setServerKey(Local.getServer().getServerKey());
	docRec.setHeadline("");
	docRec.setLocale("en_US");

	RelationshipRec relRec = doc.getRelationshipRec();
	relRec.setParentKey(parentFolderKey);
	relRec.setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
	relRec.setSortOrder(0);
    }
}
