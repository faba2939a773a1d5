/*
 * Describes a node in a tree view, with a name, key, icon URL, relative URI and folder flag;
 * isChannel has no setter, so implementers derive it.
 */
package com.ca.portal.uidata;

public interface TreeItem {
	
	public void setObjectName(String objectName);
	public void setObjectKey(long objectKey);
	public void setIconURL(String iconURL);
	public void setRelativeURI(String relativeURI);
	public void setFolder(boolean folder);
	
	public String getObjectName();
	public long getObjectKey();
	public String getIconURL();
	public String getRelativeURI();
	public boolean isFolder();
	public boolean isChannel();
}
