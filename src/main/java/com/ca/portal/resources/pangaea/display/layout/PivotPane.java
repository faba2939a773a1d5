/*
 * Childless leaf pane tagged PIVOT, so addChild on it always throws.
 */
package com.ca.portal.resources.pangaea.display.layout;

public class PivotPane extends Pane
{
	public PivotPane()
	{
		super(new Pane[0]);
	}

	public String getPaneType()
	{
		return "PIVOT";
	}
}
