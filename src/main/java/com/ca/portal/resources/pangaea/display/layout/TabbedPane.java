/*
 * Pane whose children are paired with titles by position.
 */
package com.ca.portal.resources.pangaea.display.layout;

public class TabbedPane extends Pane
{
	private String[] titles;

	public TabbedPane(String[] _titles, Pane[] children)
	{
		super(children);
		titles = _titles;
	}

	/**
	 * Allocates one empty child slot per title, and addChild then fills the slots in title order.
	 */
	public TabbedPane(String[] _titles)
	{
		super(_titles.length);
		titles = _titles;
	}

	public String[] getTitles()
	{
		return titles;
	}

	public int getTitleCount()
	{
		return titles.length;
	}

	public String getTitleAt(int pos)
	{
		return titles[pos];
	}

	public String getPaneType()
	{
		return "TABBED";
	}
}
