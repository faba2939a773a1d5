/*
 * Adds a "Sample" menu to the base pane whose items build demo cubes from a SampleAdapter and hand
 * them to the cube module for display. initialize must run first: it finds the cube module,
 * creates the adapter and registers five menu items, each of whose listeners calls one of three
 * private helpers. Every helper replaces the cube module's layout and then refreshes it, so each
 * menu click redraws the whole view. If no cube module is found, initialize returns before
 * creating the adapter or the menu, so no menu item can reach the null fields.
 */
package com.ca.portal.resources.pangaea.adapter;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.base.Module;
import com.ca.portal.resources.pangaea.display.CubeModule;
import com.ca.portal.resources.pangaea.display.layout.Layout;
import com.ca.portal.resources.pangaea.display.layout.Pane;
import com.ca.portal.resources.pangaea.model.Axis;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SampleAdapterModule implements Module {
    private BasePane basePane;
    private CubeModule cubeModule;
    private SampleAdapter sampleAdapter;

    public void initialize(BasePane _basePane) {
        this.basePane = _basePane;
        // The module is looked up by its fully qualified class name; when it is not found the
        // result is null, which the next check handles.
        this.cubeModule = ((CubeModule)this.basePane.findModule("com.ca.portal.resources.pangaea.display.CubeModule"));
        if (this.cubeModule == null) {
            return;
        }
        this.sampleAdapter = new SampleAdapter();

        JMenu menu = basePane.getMenu("Sample");
        JMenuItem item = new JMenuItem("Retail");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                setCube(sampleAdapter.createCube());
            }
        });
        menu.add(item);

        item = new JMenuItem("Food");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                setCube(sampleAdapter.createFoodCube());
            }
        });
        menu.add(item);

        item = new JMenuItem("Food and File");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Shows two grids at once, each backed by its own Pivot built from a cube alone;
                // the file cube goes in the first slot and the food cube in the second.
                setLayout(Layout.twoGrids(
                    new Pivot(sampleAdapter.createFileCube()),
                    new Pivot(sampleAdapter.createFoodCube())));
            }
        });
        menu.add(item);

        item = new JMenuItem("File System");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                Table cube = sampleAdapter.createFileCube();

                // Builds a custom two-axis pivot instead of relying on the default one. Column 1
                // becomes the section axis. The row axis then takes column 7, followed by columns
                // 0 and 2 through 6, so every column from 0 to 7 is used exactly once.
                Axis axes[] = new Axis[2];
                ColumnOrdering[] orderedTables =
                    new ColumnOrdering[] {new ColumnOrdering(cube.getColumn(1))};
                axes[0] = new Axis(orderedTables, AxisRole.SECTION);
                orderedTables =
                    new ColumnOrdering[] {new ColumnOrdering(cube.getColumn(7)),
                                        new ColumnOrdering(cube.getColumn(0)),
                                        new ColumnOrdering(cube.getColumn(2)),
                                        new ColumnOrdering(cube.getColumn(3)),
                                        new ColumnOrdering(cube.getColumn(4)),
                                        new ColumnOrdering(cube.getColumn(5)),
                                        new ColumnOrdering(cube.getColumn(6))};
                axes[1] = new Axis(orderedTables, AxisRole.ROW);
                // setPivot still places this pivot in the default layout, so only the axis
                // arrangement differs from what setCube produces.
                setPivot(new Pivot(cube, axes));
            }
        });
        menu.add(item);

        item = new JMenuItem("Large");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Same path as the Retail item, except that it calls the overload of createCube
                // that takes an argument, here 4.
                setCube(sampleAdapter.createCube(4));
            }
        });
        menu.add(item);
    }

    /**
     * Nothing needs updating when the view changes, because the menu is fixed once initialize has
     * run.
     */
    public void viewChanged() {
    }

    public boolean needsTabs() {
        return true;
    }

    /**
     * Wraps the cube in a pivot that has no explicit axes, places it in the default layout, and
     * then forces a refresh by passing true.
     */
    private void setCube(Table cube) {
        Pivot newPivot = new Pivot(cube);
        this.cubeModule.setLayout(Layout.getDefaultLayout(newPivot));
        this.cubeModule.refreshView(true);
    }
    private void setPivot(Pivot pivot) {
        this.cubeModule.setLayout(Layout.getDefaultLayout(pivot));
        this.cubeModule.refreshView(true);
    }
    /**
     * Used when the caller has already built the complete pane, as the two-grid item does.
     */
    private void setLayout(Pane pane) {
        this.cubeModule.setLayout(pane);
        this.cubeModule.refreshView(true);
    }
}

// End SampleAdapterModule.java
