/*
 * Holds one link found during content search: the object key it came from, its name and a response
 * code that stays 0 until setResponseCode is called. getFinalLinkData hands out a single shared
 * instance with key 0, whose name matches END_OF_LINKS.
 */
package com.ca.portal.base.object;

/**
 *
 * LinkData for Content Search
 *
 */

public class LinkData {
	private long objectKey = 0;
	private String linkName = null;
	private int responseCode = 0;

	/**
	 * Every caller of getFinalLinkData gets this same object, so a response code set on it is seen
	 * by all of them.
	 */
	private static LinkData endOfLinks = new LinkData(0, "End Of Links");
	public static final String END_OF_LINKS = "End Of Links";
	public static final String LINK_DATA_ARRAY = "Link_Data_Array";

	public LinkData(long objectKey, String linkName) {
		this.objectKey = objectKey;
		this.linkName = linkName;
	}
	/**
	 * @return long
	 */
	public long getObjectKey() {
		return(objectKey);
	}
	/**
	 * @return String
	 */
	public String getLinkName() {
		return(linkName);
	}
	/**
	 * @return int
	 */
	public int getResponseCode() {
		return(responseCode);
	}
	/**
	 * @param responseCode
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}


	public static LinkData getFinalLinkData() {
		return(endOfLinks);
	}

	public String toString() {
		StringBuffer linkStr = new StringBuffer("Link: ").append(linkName).append("\n")
						.append("Response Code: ").append(responseCode).append("\n")
						.append("ObjectKey: ").append(objectKey).append("\n");

		return(linkStr.toString());
	}
}
