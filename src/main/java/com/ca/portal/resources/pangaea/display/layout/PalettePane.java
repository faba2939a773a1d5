/*
 * Childless leaf pane tagged PALETTE, so addChild on it always throws.
 */
package com.ca.portal.resources.pangaea.display.layout;

public class PalettePane extends Pane
{
	public PalettePane()
	{
		super(new Pane[0]);
	}

	public String getPaneType()
	{
		return "PALETTE";
	}
}
