/*
 * Two-child pane carrying an orientation constant and an offset, both of which appear in its dump
 * text.
 */
package com.ca.portal.resources.pangaea.display.layout;

public class SplitPane extends Pane
{
	public static final int HORIZONTAL = 0,
		VERTICAL = 1;

	private int type, offset;

	public SplitPane(int _type, int _offset, Pane left, Pane right)
	{
		super(new Pane[] {left, right});
		type = _type;
		offset = _offset;
	}

	/**
	 * Both children start null, and addChild fills them in order: left first, then right.
	 */
	public SplitPane(int _type, int _offset)
	{
		super(new Pane[] {null, null});
		type = _type;
		offset = _offset;
	}

	public int getType()
	{
		return type;
	}

	public int getOffset()
	{
		return offset;
	}

	public String getPaneType()
	{
		return "SPLIT";
	}

	public String attrsToString()
	{
		return "type=" + type + " offset=" + offset;
	}
}
