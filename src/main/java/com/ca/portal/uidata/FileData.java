/*
 * Backs a listing view of portal documents. The caller sets the documents array, then asks per
 * index whether an entry is a folder, shown as a list, or deletable, and for its date and icon
 * path. Deletable flags live in a parallel array sized by setDocuments, so that call must come
 * before setDeletable or isDeletable. Path, parent key, parent name and session fields are plain
 * holders for the same view.
 */
package com.ca.portal.uidata;

import com.ca.portal.base.object.Document;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.PortalHtmlHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FileData {
    public static String NAME = "FileData";
    private Locale locale;
    private Document[] documents;
    private boolean postSession = false;
    private String sessionId = "";
    private String[] pathlist;
    private String parentObjectName;
    private int size = 0;
    private long parentKey = 0;
    private boolean[] deletableEntries  = null;

    public FileData() {
    }

	public void setDocuments(Document[] docs) {
		documents = docs;
        // Rebuilt on every call with all entries false, so flags set earlier are lost. A null
        // array throws NullPointerException here.
        deletableEntries = new boolean[docs.length];
	}

    public void setLocale(Locale loc) {
        locale = loc;
    }

	public Document[] getDocuments() {
		return documents;
	}

	public boolean isFolder(int documentIndex) {
		boolean isFolder = (documents[documentIndex].getObjectType() == ObjectRec.TYPE_FOLDER);
		return isFolder;	
	}	
	
    public boolean isDisplayedAsList(int documentIndex) {
    	// Users, groups and folders are displayed as lists; every other object type returns false.
    	int objectType = documents[documentIndex].getObjectType();
		if (objectType == ObjectRec.TYPE_USER) {
			return true;
		}
		else if (objectType == ObjectRec.TYPE_GROUP) {
			return true;
		}
		else if (objectType == ObjectRec.TYPE_FOLDER) {
			// It's a folder
			return true;
		}
		else {
			return false;
		}
    }
    
    public void setDeletable(int index, boolean deletable) {
        // index must lie within the array made by setDocuments, or ArrayIndexOutOfBoundsException
        // is thrown.
        this.deletableEntries[index] = deletable;
    }
    
    public boolean isDeletable(int index) {
        return this.deletableEntries[index];
    }
    
	public String getContentDate(int documentIndex) {
        // The default locale is cached in the field, so later calls keep using it until setLocale
        // is called.
        if (locale == null) {
        	locale = Locale.getDefault();
        }
		// get a date
		long longDate = documents[documentIndex].getLastModifiedDateTime() * 1000L;
		return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(new Date(longDate));
	}
	
	public String getContentImage(int documentIndex) {
		StringBuffer imagePath = new StringBuffer();

		DocumentRec docRec = documents[documentIndex].getDocumentRec();
		// The icon is always looked up as for a document, whatever the entry's own object type.
		// The image path is picked from the MIME type, file name and link flag.
		int objectType = ObjectRec.TYPE_DOCUMENT;
		String fName = docRec.getFileName();
		String mime = docRec.getMimeType();
		boolean isLink = documents[documentIndex].isLink();
		PortalHtmlHelper.getContentImgPath(imagePath, objectType, mime, fName, isLink);
		return imagePath.toString();
	}

	public boolean getPostSession() {
		return postSession;
	}

	public void setPostSession(boolean postSession) {
		this.postSession = postSession;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setPathList(Document doc) {
		pathlist = doc.getPortalPath();
	}
	
	public String[] getPathList() {
		// Returns an empty array rather than null before setPathList has been called.
		if (pathlist == null) return new String[0];
		else return pathlist;
	}

    public long getParentObjectKey() {
        return parentKey;
    }

    public void setParentObjectKey(long key) {
        parentKey = key;
    }

    public String getParentObjectName() {
        return parentObjectName;
    }

    public void setParentObjectName(String name) {
        this.parentObjectName = name;
    }
}
