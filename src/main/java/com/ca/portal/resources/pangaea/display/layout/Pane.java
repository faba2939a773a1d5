/*
 * Base class of a serializable tree of panes whose child array has a fixed size. Subclasses supply
 * a type tag and attribute text for the indented toString dump. Pivot collection recurses through
 * the non-null children.
 */
package com.ca.portal.resources.pangaea.display.layout;

import com.ca.portal.resources.pangaea.model.Pivot;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Pane implements Serializable
{
	private Pane[] children;

	protected Pane(Pane[] _children)
	{
		children = _children;
	}

	protected Pane(int numChildren)
	{
		children = new Pane[numChildren];
	}

	public Pane[] getChildren()
	{
		return children;
	}

	public int getChildCount()
	{
		return children.length;
	}

	public Pane getChildAt(int pos)
	{
		return children[pos];
	}

	/**
	 * Fills the first null slot and returns its index. Once every slot is taken, including when
	 * the array has length zero, it throws IllegalStateException.
	 */
	public int addChild(Pane child)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == null)
			{
				children[i] = child;
				return i;
			}
		}
		throw new IllegalStateException("Pane.addChild FAILED");
	}

	public abstract String getPaneType();

	public String attrsToString()
	{
		return "";
	}

	public String toString()
	{
		return toString("");
	}

	/**
	 * Each child line is prefixed with its index, and children indent two spaces deeper. For
	 * example, a horizontal split prints "SPLIT type=0 offset=160", then "0: SECTION " and so on.
	 */
	private String toString(String prefix)
	{
		String str = getPaneType() + " " + attrsToString() + '\n';
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] != null)
				str += prefix + i + ": " +
					children[i].toString(prefix + "  ");
			else
				str += prefix + i + ": (null)\n";
		}
		return str;
	}

	public void getPivots(ArrayList pivots)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] != null)
			{
				children[i].getPivots(pivots);
			}
		}
	}

	/**
	 * Gathers the distinct pivots of the whole tree first, then has each one re-resolve its axis
	 * roles.
	 */
	public void reconstituteAxisRolesAfterSerialization()
	{
		ArrayList pivots = new ArrayList();
		getPivots(pivots);
		for (int j = 0; j < pivots.size(); j++)
		{
			Pivot pivot = (Pivot) pivots.get(j);
			pivot.reconstituteAxisRolesAfterSerialization();
		}
	}
}
