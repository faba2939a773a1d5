/*
 * Builds fixed pane trees. A left column stacks the section, pivot and palette panes, and it sits
 * beside either one grid or two grids split vertically.
 */
package com.ca.portal.resources.pangaea.display.layout;

import com.ca.portal.resources.pangaea.model.Pivot;

/**
* layout defines the default layout (which is always the same for every pivot).
*
*/
public class Layout
{
	/**
	 * The grid view is fetched with a null argument, and the grid pane gets a null selection. The
	 * numbers are the split offsets.
	 */
	public static Pane getDefaultLayout(Pivot pivot)
	{
		return new SplitPane(SplitPane.HORIZONTAL, 160,
			new SplitPane(SplitPane.VERTICAL, 212,
				new SplitPane(SplitPane.VERTICAL, 100,
					new SectionPane(),
					new PivotPane()),
				new PalettePane()),
			new GridPane(pivot.getGridView(null), null));
	}

	public static Pane twoGrids(Pivot pivot1, Pivot pivot2)
	{
		return new SplitPane(SplitPane.HORIZONTAL, 160,
			new SplitPane(SplitPane.VERTICAL, 212,
				new SplitPane(SplitPane.VERTICAL, 100,
					new SectionPane(),
					new PivotPane()),
				new PalettePane()),
			new SplitPane(SplitPane.VERTICAL, 200,
				new GridPane(pivot1.getGridView(null), null),
				new GridPane(pivot2.getGridView(null), null)));
	}
}
