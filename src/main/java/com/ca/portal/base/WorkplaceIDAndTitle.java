/*
 * Plain holder for a workplace page's numeric ID, title and required flag; the user-information
 * formatter writes ID and title into parallel JavaScript arrays.
 */
package com.ca.portal.base;

public class WorkplaceIDAndTitle {

	private long pageID;
	private String title;
	private boolean required = false;
	
	public long getPageID() {
		return pageID;
	}

	public String getTitle() {
		return title;
	}

	public boolean getRequired() {
		return required;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPageID(long pageID) {
		this.pageID = pageID;
	}

	public void setRequired(boolean value) {
		this.required = value;
	}
}
