/*
 * Leaf pane holding one grid view and an optional selection. When the pane tree collects pivots,
 * it contributes the pivot of that grid view.
 */
package com.ca.portal.resources.pangaea.display.layout;

import com.ca.portal.resources.pangaea.model.GridView;
import com.ca.portal.resources.pangaea.model.Pivot;

import java.util.ArrayList;

public class GridPane extends Pane
{
	private GridView gridView;
	private GridView.Selection selection;

	public GridPane(GridView _gridView, GridView.Selection _selection)
	{
		super(new Pane[0]);
		gridView = _gridView;
		selection = _selection;
	}

	public GridView getGridView()
	{
		return gridView;
	}

	public GridView.Selection getSelection()
	{
		return selection;
	}

	public Pivot getPivot()
	{
		Pivot pivot = gridView.getPivot();
		return pivot;
	}

	public String getPaneType()
	{
		return "GRID";
	}

	/**
	 * Adds the grid view's pivot only if the list holds no equal pivot, so two grids on one pivot
	 * report it once. The super call then walks an empty child array.
	 */
	public void getPivots(ArrayList pivots)
	{
		Pivot pivot = gridView.getPivot();
		if (!pivots.contains(pivot))
			pivots.add(pivot);

		super.getPivots(pivots);
	}
}
