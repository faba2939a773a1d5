package com.ca.portal.resources.pangaea.adapter;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.base.Module;
import com.ca.portal.resources.pangaea.display.CubeModule;
import com.ca.portal.resources.pangaea.display.layout.Layout;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Table;

import java.util.List;

/**
 * Module which creates OLAP cubes from tables and shows them in the cube module.
 * TODO: Make adapter event-oriented, so that a progress bar can be interested in
 * what's going on.
 */
public class TabularAdapterModule implements Module {
    private BasePane basePane;
    private CubeModule cubeModule;

    public TabularAdapterModule() {
    }

    public void initialize(BasePane _basePane) {
        this.basePane = _basePane;
        // cubeModule stays null if no cube module is found.
        this.cubeModule = ((CubeModule)this.basePane.findModule("com.ca.portal.resources.pangaea.display.CubeModule"));
    }

    public void viewChanged() {
    }

    public boolean needsTabs() {
        return true;
    }

    /**
     * Both sources and dimensions are null, so every column becomes a dimension and columnNames
     * must not be null.
     */
    public void performDimensionalAnalysis(List rows, String[] columnNames) {
        TabularAdapter adapter = new TabularAdapter();
        Table cube = adapter.createCube("Cube", rows, columnNames, null, null);
        Pivot newPivot = new Pivot(cube);
        this.cubeModule.setLayout(Layout.getDefaultLayout(newPivot));
        this.cubeModule.refreshView(true);
    }
}

// End TabularAdapterModule.java
