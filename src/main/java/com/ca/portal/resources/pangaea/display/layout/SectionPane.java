/*
 * Childless leaf pane tagged SECTION, so addChild on it always throws.
 */
package com.ca.portal.resources.pangaea.display.layout;

public class SectionPane extends Pane
{
	public SectionPane()
	{
		super(new Pane[0]);
	}

	public String getPaneType()
	{
		return "SECTION";
	}
}
