/*
 * Turns a list of row lists into a cube Table, with one dimension table for each chosen column.
 * The work is split into start, addRow and end, which must be called in that order; createCube
 * runs all three over a whole list. start fills in default names and dimension columns, builds one
 * Table per dimension plus the focus table over them, and starts a timer. addRow extracts each
 * row's keys by dimension index, and end prints the elapsed time and returns the focus table.
 */
package com.ca.portal.resources.pangaea.adapter;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.Aggregation;
import com.ca.portal.resources.pangaea.model.Ordering;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.TableRef;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter which creates OLAP cubes from tables. TODO: Make adapter
 * event-oriented, so that a progress bar can be interested in what's going on.
 */
public class TabularAdapter {
    /**
     * The cube under construction. It is null until start runs and is kept after end, so getFocus
     * still returns it.
     */
    private Table focus;
    private long startTime;
    private String[] columnNames;
    /**
     * Positions, both in each input row and in columnNames, of the values used as keys; entry i
     * feeds dimension i.
     */
    private int[] dimensionColumns;
    private Table[] dimensions;

    public TabularAdapter() {
    }

    public Table getFocus() {
        return focus;
    }

    public Table createCube(
            String cubeName,
            List rows,
            String[] columnNames,
            TableRef[] columnSources,
            int[] dimensionColumns
            ) {
        start(cubeName,
                columnNames,
                columnSources,
                dimensionColumns);
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            List row = (List) iter.next();
            addRow(row);
        }
        return end();
    }

    public void start(
            String cubeName,
            String[] columnNames,
            TableRef[] columnSources,
            int[] dimensionColumns
            ) {
        // When no names are given, each column takes the column name of its source, so
        // columnSources must not be null in that case.
        if (columnNames == null) {
            columnNames = new String[columnSources.length];
            for (int i = 0; i < columnSources.length; i++) {
                columnNames[i] = columnSources[i].getColumn();
            }
        }
        this.columnNames = columnNames;
        this.dimensionColumns = dimensionColumns;
        // Null means every column is a dimension, taken in order: for example, three names give
        // {0, 1, 2}.
        if (this.dimensionColumns == null) {
            this.dimensionColumns = new int[columnNames.length];
            for (int i = 0; i < this.dimensionColumns.length; i++) {
                this.dimensionColumns[i] = i;
            }
        }
        startTime = System.currentTimeMillis();
        System.out.print(BasePane.getTranslator().translate("Loading cube from tabular data..."));

        // First pass. Set up the keys for the tables of the cube.
        int dimCount = this.dimensionColumns.length;
        dimensions = new Table[dimCount];
        for (int i = 0; i < dimCount; i++) {
            // columnSources is indexed by column, like columnNames, so it is looked up through
            // dimensionColumns[i].
            dimensions[i] = new Table(
                this.columnNames[this.dimensionColumns[i]], Ordering.AUTOMATIC, Aggregation.AUTOMATIC,
                (columnSources == null) ? null : columnSources[this.dimensionColumns[i]]);
        }
        focus = new Table(cubeName, dimensions);
    }

    public void addRow(List row) {
        int dimCount = dimensionColumns.length;
        Object[] keys = new Object[dimCount];
        for (int i = 0; i < dimCount; i++) {
            // With dimensionColumns {2, 0}, the row [a, b, c] yields the keys [c, a]; any column
            // that is not listed is dropped.
            keys[i] = row.get(dimensionColumns[i]);
        }
        focus.addRow(keys);
    }

    public Table end() {
        // Output timing statistics.
        System.out.println(" " +
                (System.currentTimeMillis() - startTime) + "ms.");

        return focus;
    }
}

// End TabularAdapter.java
