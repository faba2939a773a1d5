package com.ca.portal.base.object;

import com.ca.portal.base.dbadapter.DocumentDbAdapter;

import java.util.ArrayList;

public class URLList 
{
	private LinkData[] urls = null;
	private LinkData[] badLinks = null;
	private ArrayList list = new ArrayList();
	private int index = 0;

	
	public void createList()
	{
		badLinks = null;
		try
		{
			// If the list cannot be loaded, urls keeps its previous value, or is set to an empty
			// list on the first call so the later methods can still read its length.
			urls = DocumentDbAdapter.getList();		
		}
		catch( Exception e )
		{
			e.printStackTrace();
			if( urls == null )
			{
				urls = new LinkData[0];
			}
		}
	}
	
	/**
	 * Links are handed out one at a time across threads. Once all are used, a final marker value
	 * is returned instead.
	 */
	public synchronized LinkData getLinkData()
	{
		if( index == urls.length )
		{
			return LinkData.getFinalLinkData();
		}
		else
		{
			return urls[index++];
		}
	}
	
	public synchronized void addBadLink( LinkData ld )
	{
		list.add( ld );
	}
	
	/**
	 * This copies the collected bad links into an array in the order they were added and does not
	 * sort them.
	 */
	public synchronized LinkData[] sortBadLinks()
	{
		badLinks = new LinkData[list.size()];
		list.toArray(badLinks);
		return badLinks;
	}
	
	public int numberOfLinks()
	{
		return urls.length;
	}
	
	private void sortByLink( boolean ascending )
	{
	
	}
	
	private void sortByResponseCode( boolean ascending )
	{
	
	}
	
	private void sortByObjectKey( boolean ascending )
	{
	
	}
}
