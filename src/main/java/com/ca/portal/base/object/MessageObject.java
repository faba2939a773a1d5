/*
 * Carries one message's fields through the SearchObject interface: the setters fill the title,
 * key, headline, owner, group, create date and permissions, and the getters read them back. Other
 * getters return fixed values: a null UID, file name and input stream, an empty mime type and
 * description, and the message object type.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.SearchObject;

import java.io.InputStream;
import java.io.Serializable;

/**
 * MessageBoard
 *
 * defines news groups
 */
public class MessageObject implements Serializable, SearchObject {

		private String title;
		private long objectKey;
		private String headline;
		private long ownerKey;
		/**
		 * setGroupOwnerKey overwrites slot 0, so there is never more than one group key.
		 * getGroupKeys returns this array itself rather than a copy.
		 */
		private long groupKey[] = new long[1]; //always only 1 location for doc
		private long createDate;
		private int  priv;
		private String fileToIdx;

	public String getUID() {
		return null;
	}

	public String getMimeType() {
		return "";
	}

	public void setTitle(String _title){
		this.title = _title;
	}

	public void setHeadline(String _headline){
		this.headline = _headline;
	}

	public void setObjectKey(long _objectKey){
		this.objectKey = _objectKey;
	}

	public void setOwnerKey(long _ownerKey){
		this.ownerKey = _ownerKey;
	}

	public void setGroupOwnerKey(long _groupKey){
		this.groupKey[0] = _groupKey;
	}

	public void setCreateDate(long _createDate){
		this.createDate = _createDate;
	}

	public void setPermissions(int _priv){
		this.priv = _priv;
	}

	public void setFileToIndex(String _fileToIdx){
		this.fileToIdx = _fileToIdx;
	}

	public String getObjectName() {
		return title;
	}

	public long getObjectKey() {
		return objectKey;
	}

	public String getHeadline() {
		return headline;
	}

	public String getFileName() {
		return null;
	}

	public long getOwnerKey() {
		return ownerKey;
	}

	public long[] getGroupKeys() {
		return groupKey;
	}

	public String getDescription() {
		return "";
	}

	public long getCreateDate() {
		return createDate;
	}

	/**
	 * No separate modification time is kept, so this returns the create date, just as
	 * getLastModifiedBy returns the owner key.
	 */
	public long getLastModifiedDateTime() {
		return createDate;
	}

	public long getLastModifiedBy() {
		return ownerKey;
	}

	public int getObjectType() {
		return ObjectRec.TYPE_MESSAGE;
	}

	public int getPermissions() {
		return priv;
	}

	/**
	 * Returns -1, and getFileName and getInputStream return null, so this object has no stored
	 * content to read.
	 */
	public int getMountPointerOfContent() {
		return -1;
	}

        public InputStream getInputStream(){
		        return null;
        }
}
