package com.ca.portal.base.admin;

import com.ca.portal.base.object.LinkData;
import com.ca.portal.base.object.URLList;

import java.util.Date;

/**
 *    This class acts as the interface for all the <code>LinkVerifierReport</code>
 *    class to interact with the verification thread.  The setting and getting of
 *    the thread status is also handled in this class
 */
 
public class VerifierData {
	private LinkVerifierThreadMonitor monitor = null;					//handles checking the status of the associated thread
	private URLList urllist = null;										//the list of the URLs for the links to be checked
	private int totalURLs = 0;

	
	/**
	 * The URL list is built and its monitor created in the constructor, so constructing this
	 * object does the list work immediately.
	 */
	public VerifierData()
	{
		urllist = new URLList();
		urllist.createList();
		// The link count is taken once here. getLinkCount keeps returning this snapshot even if
		// the list changes.
		totalURLs = urllist.numberOfLinks();
		monitor = new LinkVerifierThreadMonitor(urllist);
	}
	
	public LinkData [] getBadLinks(){
		return urllist.sortBadLinks();
	}
	
	public int getTotalChecked(){
		return monitor.getTotalChecked();
	}
	
	public boolean isRunning(){
		return monitor.isRunning();	
	}
	
	public Date getListBuildDate(){
		// The monitor supplies milliseconds, and a new Date is returned on each call.
		return new java.util.Date(monitor.getListBuildDate());
	}
	
	public void stopMonitor(){
		monitor.stopMonitor();
	}
	
	public int getLinkCount(){
		return totalURLs;
	}
}
