package com.ca.portal.base.record;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;

import java.io.Serializable;

/**
 * DocumentRec represents the contents of a document database record.  Used by
 * the Document class.
 */
public class DocumentRec implements Serializable, Cloneable {

	// record fields
	private long objectKey;
	private String fileName;
	private String docType;
	private String headline;
	private long location;
	private int serverKey;
	private int proxy;
	private long shortcut;
	private String target;
	private int mountPtr;
	private String locale;
	private long expires;
	private long docSize;
	private String namespace;
	private String relativeURI;
	private String[] filePath;

	// property settings
	private boolean isMinimizable = true;
	private boolean isDetachable = true;
	private boolean isConfigurable = false;
	private boolean isRequired = false;
	private boolean isNew = false;
	private int schedule = 0;

	// set any time any of the data fields of this object are changed
	protected boolean changed;

	/**
	 * Constructor for DocumentRec.  Initializes the default values.
	 */
	public DocumentRec() {
		changed = false;
		objectKey = -1L;
		fileName = "";
		docType = "";
		headline = "";
		location = -1L;
		// The server key defaults to the local server when the record is created.
		serverKey = Local.getServer().getServerKey();
		proxy = 0;
		shortcut = -1L;
		target = "";
		mountPtr = 0;
		locale = "en_US";
		expires = -1;
		docSize = 0;
		this.filePath = null;
	}

	/**
	 * Returns the "changed" status of the object.
	 * @return The changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Clear the "changed" status of the object.
	 */
	public void clearChanged() {
		this.changed = false;
	}

	/**
	 * Is this a new document?
	 * @return boolean
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Sets is new flag
	 * @param isNew The isNew to set
	 */
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Basic validation for document record.
	 * @param key
	 * @return String
	 */
	public String validate(String key) {
		return null;
	}

	/**
	 * @return the object key
	 */
	public long getObjectKey() {
		return objectKey;
	}

	/**
	 * @param v the object key
	 */
	public void setObjectKey(long v) {
		// Setters mark the record changed only when the value actually differs, so isChanged
		// reflects real edits.
		if (this.objectKey != v) {
			objectKey = v;
			changed = true;
		}
	}

	/**
	 * @return the mount point location
	 */
	public long getLocation() {
		return location;
	}

	/**
	 * @param v the mount point location
	 */
	public void setLocation(long v) {
		if (this.location != v) {
			location = v;
			changed = true;
		}
	}

	/**
	 * @return the file name
	 */
	public String getFileName() {
		// A shortcut record has no file of its own; it reports the target document's file name,
		// and an empty string when the target is missing or cannot be loaded.
		if (getShortcut() == -1L) {
			return fileName;
		} else {
			Document target = null;
			try {
				target = DocumentDbAdapter.getDocument(getShortcut());
				if (target != null) {
					return target.getDocumentRec().getFileName();
				}
			} catch (PortalException pe) {
				Log.log(pe);
			}
			return "";
		}
	}

	/**
	 * @param v the file name
	 */
	public void setFileName(String v) {
		// Comparison is against the untrimmed value, so a value differing only in surrounding
		// spaces still marks the record changed though the stored name is the same.
		if (v != null && fileName.compareTo(v) != 0) {
			fileName = v.trim();
			changed = true;
		}
	}

	/**
	 * Get the mimetype of the document.
	 * @return String
	 */
	public String getMimeType() {
		return docType;
	}

	/**
	 * Set the mimetype of the document.
	 * @param v
	 */
	public void setMimeType(String v) {
		if (v != null && docType.compareTo(v) != 0) {
			docType = v;
			changed = true;
		}
	}

	/**
	 * @return the headline
	 */
	public String getHeadline() {
		return headline;
	}

	/**
	 * @param v the headline
	 */
	public void setHeadline(String v) {
		if (v != null && headline.compareTo(v) != 0) {
			headline = v;
			changed = true;
		}
	}

	/**
	 * @return the server key
	 */
	public int getServerKey() {
		return serverKey;
	}

	/**
	 * @param v the server key
	 */
	public void setServerKey(int v) {
		if (v != serverKey) {
			serverKey = v;
			changed = true;
		}
	}

	/**
	 * @return 0 if not a proxy
	 */
	public int getProxy() {
		return proxy;
	}

	/**
	 * 0 if not a proxy
	 * @param v
	 */
	public void setProxy(int v) {
		if (v != proxy) {
			proxy = v;
			changed = true;
		}
	}

	/**
	 * @return shortcut key
	 */
	public long getShortcut() {
			return shortcut;
	}

	/**
	 * @param v shortcut key
	 */
	public void setShortcut(long v) {
		if (v != shortcut) {
			shortcut = v;
			changed = true;
		}
	}

	/**
	 * @return the target frame for shortcuts
	 */
	public String getTarget() {
		// "_top" is downgraded to "_blank" unless "allow.target.top" is "true"; the stored field
		// is rewritten but changed is not set.
		if ("_top".equalsIgnoreCase(target)
			&& !"true".equals(
				Local.getInstance().get("allow.target.top"))) {
			target = "_blank";
		}
		return target;
	}

	/**
	 * @param v the target frame for shortcuts
	 */
	public void setTarget(String v) {
		if (v != null && target.compareTo(v) != 0) {
			target = v.trim();
			changed = true;
		}
	}

	/**
	 * @return the mount pointer
	 */
	public int getMountPointer() {
		return mountPtr;
	}

	/**
	 * @param v the mount pointer
	 */
	public void setMountPointer(int v) {
		if (v != mountPtr) {
			mountPtr = v;
			changed = true;
		}
	}

	/**
	 * @return locale code, such as "en_US"
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param v locale code, such as "en_US"
	 */
	public void setLocale(String v) {
		if (v != null && locale.compareTo(v) != 0) {
			locale = v;
			changed = true;
		}
	}

	/**
	 * @return date when info expires, -1 if never
	 */
	public long getExpires() {
		return expires;
	}

	/**
	 * @param v date when info expires, -1 if never
	 */
	public void setExpires(long v) {
		if (v != expires) {
			expires = v;
			changed = true;
		}
	}

	/**
	 * Get the size of the document.
	 * @return long
	 */
	public long getDocSize() {
		return docSize;
	}

	/**
	 * Set the size of the document in bytes.
	 * @param v
	 */
	public void setDocSize(long v) {
		if (v != docSize) {
			docSize = v;
			changed = true;
		}
	}

	/**
	 * Get the relative URI.
	 * @return relative URI.
	 */
	public String getRelativeURI() {
		return relativeURI;
	}

	/**
	 * Set the relative URI.
	 * @param relativeURI
	 */
	public void setRelativeURI(String relativeURI) {
		// Unlike the value setters, this and the following setters mark the record changed even
		// when the value is the same.
		this.relativeURI = relativeURI;
		changed = true;
	}

	/**
	 * Get the portal path as an array of object names root to object's parent.
	 * @return String[]
	 */
	public String[] getPortalPath() {
		return filePath;
	}

	/**
	 * Sets the object's portal path.  This is an array of folders descending
	 * from the Portal root to the object.
	 * @param path
	 */
	public void setPortalPath(String[] path) {
		filePath = path;
		changed = true;
	}

	/**
	 * Is this document (channel) minimizable?
	 * @return boolean
	 */
	public boolean isMinimizable() {
		return isMinimizable;
	}

	/**
	 * Is this document detachable?
	 * @return boolean
	 */
	public boolean isDetachable() {
		return isDetachable;
	}

	/**
	 * Is this document configurable?
	 * @return boolean
	 */
	public boolean isConfigurable() {
		return isConfigurable;
	}

	/**
	 * Is this document required?
	 * @return boolean
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Return the update schedule for this document.
	 * @return int
	 */
	public int getSchedule() {
		return schedule;
	}

	/**
	 * Set the required for this document.
	 * @param isRequired
	 */
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
		changed = true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// Pretty much returns a shallow copy of the object.
		DocumentRec theClone = (DocumentRec) super.clone();

		// super.clone shares the path array; it is copied so edits to one record's path do not
		// alter the other.
		if (theClone != null && filePath != null) {
			// Handle paths.
			// Do a deep copy on the filePath array.
			int len = filePath.length;
			theClone.filePath = new String[len];
			System.arraycopy(filePath, 0, theClone.filePath, 0, len);
		}

		return theClone;
	}

	/**
	 * @param isMinimizable The isMinimizable to set.
	 */
	public void setMinimizable(boolean isMinimizable) {
		this.isMinimizable = isMinimizable;

		changed = true;
	}

	/**
	 * @param isDetachable The isDetachable to set.
	 */
	public void setDetachable(boolean isDetachable) {
		this.isDetachable = isDetachable;

		changed = true;
	}

	/**
	 * @param isConfigurable The isConfigurable to set.
	 */
	public void setConfigurable(boolean isConfigurable) {
		this.isConfigurable = isConfigurable;

		changed = true;
	}

	/**
	 * @param schedule The schedule to set.
	 */
	public void setSchedule(int schedule) {
		this.schedule = schedule;

		changed = true;
	}

}
