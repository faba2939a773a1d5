/*
 * Holds the values for one entry in a tree of portal objects, implementing TreeItem with a name,
 * key, icon URL, relative URI, and folder and channel flags. Strings start empty rather than null,
 * and both flags start false.
 */
package com.ca.portal.base.object;

import com.ca.portal.uidata.TreeItem;

public class TreeItemImpl implements TreeItem 
{
	
	private String objectName = "";
	private long objectKey;
	private String iconURL = "";
	private String relativeURI = "";
	private boolean folder = false;
	private boolean isChannel = false;
	
	public TreeItemImpl()
	{
	}
	
	public void setObjectName(String value)
	{
		objectName = value;
	}
	
	public void setObjectKey(long value)
	{
		objectKey = value;
	}
	
	public void setIconURL(String value)
	{
		iconURL = value;
	}
	
	public void setRelativeURI(String value)
	{
		relativeURI = value;
	}
	
	public void setFolder(boolean value)
	{
		folder = value;
	}
	
	/**
	 * This one-argument overload sets the flag; the no-argument isChannel below reads it.
	 */
	public void isChannel(boolean value)
	{
		isChannel = value;
	}

	public String getObjectName()
	{
		return objectName;
	}
	
	public long getObjectKey()
	{
		return objectKey;
	}
	
	public String getIconURL()
	{
		return iconURL;
	}
	
	public String getRelativeURI()
	{
		return relativeURI;
	}
	
	public boolean isFolder()
	{
		return folder;
	}
	
	public boolean isChannel()
	{
		return isChannel;
	}

}
