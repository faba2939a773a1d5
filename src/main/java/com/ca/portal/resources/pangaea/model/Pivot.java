/*
 * Lays out a cube's tables on section, row, column and cell axes, then reads that layout back in
 * several ways: a flat index of every table in axis order, cached grid views per section, and an
 * iterator over the cube's tuples. Numeric columns are gathered into a synthetic fact table whose
 * members act together as one table, paired with a value table that supplies each member's number.
 * Both constructors fill orderedTables and the fact and value orderings. Drag-and-drop table moves
 * never edit a pivot in place; they build a new one through the axis constructor. The iterator
 * lazily builds the CubeOrdering that getMaxImageHeight also reads, so that method can only run
 * after iteration has begun.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.Dump;
import com.ca.portal.resources.pangaea.model.value.ImageValue;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;

/** A pivot is an assignment of {@link Table}s to {@link Axis}.
 * Once it is made, the pivot can be read in various ways.
 **/
public class Pivot implements Serializable
{
    /**
     * The table being pivoted; clone keeps it, recast replaces it, and the iterator hands it to
     * CubeOrdering to produce tuples.
     */
    private Table cube;
    /**
     * Axes in display order; the default constructor and getNewTablePivot both emit them as
     * section, row, column, cell, leaving out empty ones.
     */
    private Axis[] axes;
    /**
     * Filled lazily by getFirstAxisTable: entry a is the index in orderedTables where axis a's
     * tables begin. It is computed once and never refreshed.
     */
    private int[] firstAxesTable;
    /**
     * Every table's ordering, axis by axis and by position within each axis; getTable, getTableNum
     * and the iterator's stored-value lookup all index into this array.
     */
    private ColumnOrdering[] orderedTables;
    /**
     * Built on the first Iterator.next and then reused by every later iterator and by
     * getMaxImageHeight.
     */
    private CubeOrdering viewTuples;
    /**
     * Ordering of the synthetic FACT table, whose rows each hold one numeric column's ordering, or
     * null when the pivot has no fact table.
     */
    private ColumnOrdering factColumnOrdering;
    private ColumnOrdering valueColumnOrdering;
    /**
     * Stays -1 when no view tuple holds an image.
     */
    private int maxImageHeight = -1;
    private boolean calculatedMaxImageHeight = false;
    /**
     * Maps a section row to a SoftReference of its GridView; transient, so a deserialized pivot
     * starts with no cache and getGridView recreates the map.
     */
    private transient HashMap cachedGridViews = null;

    // True iff there is a value table and it is the last of the ordered tables
    private boolean isValueTableDynamic;

    public String dump()
    {
        String result = "";
        result += Dump.fields(this);
        return result;
    }

    /**
     * Rebuilds the flat table index from ready-made axes, axis by axis. The fact and value
     * orderings are found by table type; if several tables share a type, the last one seen wins.
     */
    public Pivot(Table _cube, Axis[] _axes)
    {
        this.cube = _cube;
        this.axes = _axes;

        // The total table count across all axes sizes orderedTables exactly.
        int count = 0;
        for (int i = axes.length - 1; i >= 0; i--)
            count += axes[i].getTableCount();

        orderedTables = new ColumnOrdering[count];
        int dimOrderNum = 0;
        for (int a = 0; a < axes.length; a++)
        {
            Axis axis = axes[a];
            for (int d = 0; d < axis.getTableCount(); d++)
            {
                ColumnOrdering dimOrder = axis.getColumnOrdering(d);
                Table dim = dimOrder.getTable();
                if (dim.getType() == Table.FACT)
                    this.factColumnOrdering = dimOrder;
                else if (dim.getType() == Table.VALUE)
                    this.valueColumnOrdering = dimOrder;
                orderedTables[dimOrderNum++] = dimOrder;
            }
        }
        // Must run after orderedTables is complete, since it inspects the last slot.
        determineIfValueTableCanBeDynamic();
    }

    /**
     * Builds a default layout for a cube. Non-numeric columns become tables of their own; numeric
     * ones become rows of a single fact table, and a matching value table is made alongside it.
     * Tables are sorted by ascending count. A leading single-valued table becomes the section. The
     * smallest remaining tables fill the column axis while their product stays under 10, the rest
     * go on the row axis, and the last table becomes the cell axis.
     */
    public Pivot(Table _cube)
    {
        this.cube = _cube;
        Table[] tables = cube.getColumns();
        List dims = new ArrayList();

        Table factTable = null;
        Table valueTable = null;

        // Identify value table and fact table tables
        for (int i = 0; i < tables.length; i++)
        {
            Table dim = tables[i];
            // Null columns are skipped and take no place in the pivot.
            if (dim == null)
                continue;
            if 	(dim.hasNumericRows())
            {
                // Fact and value tables are created together, and only when the first numeric
                // column shows up, so a cube without numeric columns has neither.
                if (factTable == null)
                {
                    factTable = new Table(Table.FACT);
                    valueTable = new Table(Table.VALUE);
                }
                // Each fact row wraps a fresh ColumnOrdering of one numeric column; getPivotTable
                // and the iterator read it back as column 0.
                factTable.addRow(new Row(new ColumnOrdering(dim)));
            }
            else
                dims.add(dim);
        }

        // The fact table joins the sort as a single table, ranked by its own count.
        if (factTable != null)
            dims.add(factTable);

        // Sort by count
        Collections.sort(dims, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                return ((Table) o1).getCount() - ((Table) o2).getCount();
            }
        });

        // Appended after the sort so it is always the last table and lands on the cell axis.
        if (valueTable != null)
            dims.add(valueTable);

        int dimCount = dims.size();
        orderedTables = new ColumnOrdering[dimCount];
        // Fresh orderings are made in sorted order; the fact and value orderings are recognised by
        // identity with the tables made above.
        for (int i = 0; i < dimCount; i++)
        {
            Table dim = (Table) dims.get(i);
            orderedTables[i] = new ColumnOrdering(dim);
            if (dim == factTable)
                this.factColumnOrdering = orderedTables[i];
            else if (dim == valueTable)
                this.valueColumnOrdering = orderedTables[i];
        }

        int numAxes = 0;
        int lowCol = 0;
        Axis sectionAxis = null;

        /* Assemble section axis - the first dimension, if it has a single value. */
        if (lowCol < dimCount && ((Table) dims.get(lowCol)).getCount() == 1)
        {
            numAxes++;
            sectionAxis = new Axis(AxisRole.SECTION);
            sectionAxis.addColumnOrdering(orderedTables[lowCol++]);
        }

        // skip over dimensions until the product of their counts reaches 10
        int highCol = lowCol;
        // Worked example: with no section and counts 3, 4, 5 followed by the value table, product
        // goes 1 to 3 to 12 and the loop stops with highCol at 2. The decrement then leaves
        // highCol on the count-4 table, the one that pushed the product to 10 or more.
        for (int product = 1; product < 10 && highCol < dimCount; product *= ((Table) dims.get(highCol++)).getCount());
        // If the loop ran off the end instead, highCol lands on the last table, so there is no row
        // axis.
        highCol--;
        Axis rowAxis = null;
        // The row axis takes tables from highCol up to, but not including, the last table; in the
        // example these are the tables counting 4 and 5.
        if (highCol < dimCount - 1)
        {
            numAxes++;
            rowAxis = new Axis(AxisRole.ROW);
            for (int i = highCol; i < dimCount - 1; i++)
            {
                rowAxis.addColumnOrdering(orderedTables[i]);
            }
        }

        Axis columnAxis = null;
        // The column axis takes the tables before highCol, whose product is under 10; in the
        // example, the count-3 table.
        if (lowCol < highCol)
        {
            numAxes++;
            columnAxis = new Axis(AxisRole.COLUMN);
            for (int i = lowCol; i < highCol; i++)
            {
                columnAxis.addColumnOrdering(orderedTables[i]);
            }
        }

        /* Assemble cell axis - final dimension */
        Axis cellAxis = null;
        // The last table, which is the value table whenever one exists, gets the cell axis. A cube
        // whose only table is a single-valued section ends with highCol below lowCol and gets no
        // cell axis; an empty cube gets no axes at all.
        if (highCol >= lowCol && highCol < dimCount)
        {
            numAxes++;
            cellAxis = new Axis(AxisRole.CELL);
            cellAxis.addColumnOrdering(orderedTables[dimCount - 1]);
        }

        // Axes are stored as section, row, column, cell, so row comes before column even though
        // the column tables were chosen first.
        axes = new Axis[numAxes];
        int axis = 0;
        if (sectionAxis != null)
            axes[axis++] = sectionAxis;
        if (rowAxis != null)
            axes[axis++] = rowAxis;
        if (columnAxis != null)
            axes[axis++] = columnAxis;
        if (cellAxis != null)
            axes[axis] = cellAxis;
        // orderedTables is refilled in axis order, the order the rest of the class indexes by;
        // each table sits on exactly one axis, and the example ends up as 4, 5, 3, value.
        int od = 0;
        for (int a = 0; a < axes.length; a++)
        {
            for (int d = 0; d < axes[a].getTableCount(); d++)
                orderedTables[od++] = axes[a].getColumnOrdering(d);
        }
        determineIfValueTableCanBeDynamic();
    }

    /**
     * Delegates to every axis. Several role checks in this class compare with ==, so a
     * deserialized pivot should pass through here before axes are matched by role.
     */
    public void reconstituteAxisRolesAfterSerialization()
    {
    	for(int i = axes.length - 1; i >= 0; i--)
    		axes[i].reconstituteAxisRolesAfterSerialization();
    }

    public Table getCube()
    {
        return cube;
    }

    /**
     * Dynamic means the iterator produces the value table's rows itself, one per fact member,
     * instead of reading them from stored tuples. The flag is only ever set, never cleared.
     */
    private void determineIfValueTableCanBeDynamic()
    {
        if (valueColumnOrdering != null)
            if (orderedTables[orderedTables.length - 1] == valueColumnOrdering)
                isValueTableDynamic = true;
    }

    /**
     * Returns the index in orderedTables where the axis with this role starts, or
     * orderedTables.length when no axis has that role. With axes section(1), row(2), column(1),
     * cell(1) the starts are 0, 1, 3, 4, so CELL gives 4 and an absent role gives 5.
     */
    public int getFirstAxisTable(AxisRole axisRole)
    {
        if (firstAxesTable == null)
        {
            firstAxesTable = new int[axes.length];
            int first = 0;
            for (int a = 0; a < axes.length; a++)
            {
                firstAxesTable[a] = first;
                first += axes[a].getTableCount();
            }
        }
        for (int a = 0; a < axes.length; a++)
        {
            if (axes[a].getRole() == axisRole)
                return firstAxesTable[a];
        }
        return orderedTables.length;
    }

    /**
     * Copies the axes and rebuilds through the axis constructor, so the copy recomputes
     * orderedTables and starts without tuples, grid cache or image height of its own.
     */
    public Object clone()
    {
        int numAxes = axes.length;
        Axis[] newAxes = new Axis[numAxes];
        for (int i = numAxes - 1; i >= 0; i--)
            newAxes[i] = (Axis) axes[i].clone();
        return new Pivot(cube, newAxes);
    }

    /** Creates a pivot exactly like this pivot, but as though it was
     * pivoting newFocus rather than cube. */
    public Pivot recast(Table newFocus)
    {
        // Each axis is recast to newFocus, and the new pivot is built around newFocus with the
        // same layout.
        int numAxes = axes.length;
        Axis[] newAxes = new Axis[numAxes];
        for (int i = numAxes - 1; i >= 0; i--)
        {
            newAxes[i] = axes[i].recast(newFocus);
        }
        return new Pivot(newFocus, newAxes);
    }

    /** Returns a grid view on this pivot matching the given
     * section.  Calls with matching sections are more efficient than
     * calls with different sections, due to caching. */
    public GridView getGridView(Row section)
    {
        // The map is created lazily; on that first call there is nothing to look up, so the method
        // goes straight to building a view.
        if (cachedGridViews == null)
        {
            cachedGridViews = new HashMap();
        }
        else
        {
            Object o = cachedGridViews.get(section);
            if (o != null)
            {
                // An entry can outlive its view once the soft reference is cleared; a cleared
                // entry is rebuilt and replaced below.
                o = ((SoftReference) o).get();
                if (o != null)
                {
                    return (GridView) o;
                }
            }
        }
        GridView gridView = new GridView(this, section);
        cachedGridViews.put(section, new SoftReference(gridView));
        return gridView;
    }

    /**
     * Scans the view tuples once and caches the tallest image height found. It reads viewTuples,
     * which exists only after an iterator's first next(), so this must be called after iteration
     * has started.
     */
    public int getMaxImageHeight()
    {
        if (!calculatedMaxImageHeight)
        {
            Object[] ordering = viewTuples.getViewTuples();
            int orderingLength = viewTuples.getViewTupleCount();
            for (int i = orderingLength - 1; i >= 0; i--)
            {
                Row cell = (Row) ordering[i];
                Object[] columns = cell.getColumns();
                for (int j = columns.length - 1; j >= 0; j--)
                {
                    // Each column of a view tuple is itself a Row, and its column 0 carries the
                    // value tested for an image.
                    Object val = ((Row) columns[j]).getColumn(0);
                    if (val instanceof ImageValue)
                    {
                        ImageIcon image =
                                ((ImageValue) val).getImage();
                        if (image.getIconHeight() > maxImageHeight)
                            maxImageHeight = image.getIconHeight();
                    }
                }
            }
            // The flag, not the -1 value, marks completion, so a pivot with no images isn't
            // rescanned.
            calculatedMaxImageHeight = true;
        }
        return maxImageHeight;
    }

    /**
     * Returns pivot axes in a cube. The returned array may be modified.
     */
    public Axis[] getAxes()
    {
        return axes;
    }

    /**
     * Returns array of axis roles in a cube. The returned array may be modified.
     */
    public AxisRole[] getAxisRoles()
    {
        AxisRole[] roles = new AxisRole[axes.length];
        for (int i = 0; i < axes.length; i++)
        {
            roles[i] = axes[i].getRole();
        }
        return roles;
    }

    /**
     * Returns the d<sup>th</sup> table in the cube. Tables are ordered
     * by axis order, by column order within the dimension axis.
     */
    public Table getTable(int d)
    {
        return orderedTables[d].getTable();
    }

    /**
     * returns the number of tables in the cube.
     */
    public int getTableCount()
    {
        return orderedTables.length;
    }

    /**
     * Identity search that returns the fact ordering's index in orderedTables, or -1 when the
     * pivot has no fact table.
     */
    public int getFactTablePosition()
    {
        int len = orderedTables.length;
        for (int factDimPos = 0; factDimPos < len; factDimPos++)
        {
            if (factColumnOrdering == orderedTables[factDimPos])
                return factDimPos;
        }
        return -1;
    }

    /**
     * returns the ColumnOrdering for the d<sup>th</sup> table in the cube. Tables are ordered
     * by axis order, by column order within the dimension axis.
     */
    public ColumnOrdering getColumnOrdering(int d)
    {
        return orderedTables[d];
    }

    /**
     * returns the ColumnOrdering for the given table, or null if not found
     */
    public ColumnOrdering getColumnOrdering(Table d)
    {
        // Matches by table identity, not equality.
        int len = orderedTables.length;
        for (int i = 0; i < len; i++)
            if (orderedTables[i].getTable() == d)
                return orderedTables[i];
        return null;
    }

    /** Returns the number of tables in a particular axis of the cube. */
    public int getTableCount(AxisRole axisRole)
    {
        // Requires an axis with this role; getAxis returns null otherwise and the call fails.
        return getAxis(axisRole).getTableCount();
    }

    /**
     * returns the position of the given table in the cube.
     * Tables are ordered by axis order, by column order within the dimension axis. */
    public int getTableNum(Table dim)
    {
        // normalize the dimension to the table this pivot actually orders
        dim = getPivotTable(dim);
        // Because of the normalization above, asking for a numeric column that is a fact member
        // returns the fact table's index. Throws IllegalArgumentException when the table is in
        // neither place.
        int len = orderedTables.length;
        for (int i = 0; i < len; i++)
        {
            if (orderedTables[i].getTable() == dim)
                return i;
        }
        throw new IllegalArgumentException();
    }

    /** Retrieves the axis corresponding to an axis role, or null
     * if no such axis exists.  There is at most one axis per axis
     * role. */
    public Axis getAxis(AxisRole axisRole)
    {
        // Roles are matched with compareTo rather than ==.
        int len = axes.length;
        for (int a = 0; a < len; a++)
        {
            if (axes[a].getRole().compareTo(axisRole) == 0)
                return axes[a];
        }
        return null;
    }

    /** Returns the first axis that has the given column ordering in it. */
    public Axis getAxisContainingColumnOrdering(ColumnOrdering dimOrder)
    {
        // Returns null when no axis holds the ordering; getAxisLocationAt then checks the fact
        // table instead.
        int len = axes.length;
        for (int a = 0; a < len; a++)
        {
            if (axes[a].containsColumnOrdering(dimOrder))
                return axes[a];
        }
        return null;
    }

    /** Returns the table that is pivoted by the given table. Normally
     * this is the table itself, but if the table is one of the entries
     * of the fact table then it's the fact table.
     */
    public Table getPivotTable(Table dimension)
    {
        // Each fact row's column 0 is the ColumnOrdering of one numeric column, compared here by
        // table identity.
        if (factColumnOrdering != null)
        {
            java.util.Iterator iter = factColumnOrdering.getOrdering().iterator();
            while (iter.hasNext())
            {
                // is the dimension one of the entries of the fact column ordering?
                if (dimension == ((ColumnOrdering) ((Row) iter.next()).getColumn(0)).getTable())
                    // use the fact column ordering as the pivot table
                    return factColumnOrdering.getTable();
            }
        }
        return dimension;
    }

    /** Returns whether <code>cell</code> is in <code>section</code>.
     * <code>section</code> may be <code>null</code>. */
    public boolean isInSection(Row cell, Row section)
    {
        // Compares the cell's leading columns, one per section table, with the section's columns
        // by identity.
        if (section == null)
        {
            return true;
        }
        Axis axis = getAxis(AxisRole.SECTION);
        if (axis == null)
        {
            return true;
        }
        // Do the column values from cell match the section tuple's?
        int dimCount = axis.getTableCount();
        for(int d = 0; d < dimCount; d++)
            if(cell.getColumn(d) != section.getColumn(d))
                return false;

        return true;
    }

    /** Returns whether a drag and drop pivot is valid. The arguments
     * may be grid rows, grid cells, rows or column orderings from the
     * pivot, or a TableRef when a drag starts from the tree. */
    public boolean isValidPivot(Object newVal, Object oldVal, boolean isSwap)
    {
        // Uses the same normalization and guards as getNewPivot, answering only whether a move
        // would happen.
        Row newRow = null;
        Row oldRow = null;
        ColumnOrdering newDimOrder = null;
        ColumnOrdering oldDimOrder = null;
        // Grid objects are reduced to model objects: a grid row to its Row, a composite cell to
        // its first Row, a plain cell to the CELL role. A TableRef becomes the cube's column if
        // the lookup finds one.
        if (oldVal instanceof GridView.GridRow)
        {
            oldVal = ((GridView.GridRow) oldVal).getRow();
        }
        else if (oldVal instanceof GridView.GridCompositeCell)
        {
            oldVal = ((GridView.GridCompositeCell) oldVal).getFirstRow();
        }
        else if (oldVal instanceof GridView.GridCell)
        {
            oldVal = AxisRole.CELL;
        }
        else if (oldVal instanceof TableRef)
        {
            // if it's a table, go from a TableRef to a real table
            TableRef tableRef = (TableRef) oldVal;
            Table table = getCube().lookupColumn(tableRef);
            if (table != null)
            {
                oldVal = table;
            }
        }
        // A Row stands for its table's ordering, which is null when the table isn't in the pivot.
        // A ColumnOrdering is also looked up as a fact row, so a fact member yields the Row that
        // holds it, and dragging one fact member onto another counts as rows of the same table.
        if (oldVal instanceof Row)
        {
            oldRow = (Row) oldVal;
            oldDimOrder = getColumnOrdering(oldRow.getTable());
        }
        else if (oldVal instanceof ColumnOrdering)
        {
            oldDimOrder = (ColumnOrdering) oldVal;
            if (factColumnOrdering != null)
                oldRow = factColumnOrdering.getTable().getRow(oldDimOrder);
        }

        if (newVal instanceof GridView.GridRow)
        {
            newVal = ((GridView.GridRow) newVal).getRow();
        }
        else if (newVal instanceof GridView.GridCompositeCell)
        {
            newVal = ((GridView.GridCompositeCell) newVal).getFirstRow();
        }
        else if (newVal instanceof GridView.GridCell)
        {
            newVal = AxisRole.CELL;
        }
        else if (newVal instanceof TableRef)
        {
            // no pivoting on tables from the tree.
            return false;
        }
        if (newVal instanceof Row)
        {
            newRow = (Row) newVal;
            newDimOrder = getColumnOrdering(newRow.getTable());
        }
        else if (newVal instanceof ColumnOrdering)
        {
            newDimOrder = (ColumnOrdering) newVal;
            if (factColumnOrdering != null)
                newRow = factColumnOrdering.getTable().getRow(newDimOrder);
        }

        // rows from the same table only reorder that table
        if (oldRow != null && newRow != null && oldRow.getTable() == newRow.getTable())
        {
            // Dropping a row on itself changes nothing.
            if (oldRow == newRow)
            {
                return false;
            }
            // Reordering needs the table's ordering in this pivot, just as getNewRowPivot does.
            if (getColumnOrdering(oldRow.getTable()) == null)
            {
                return false;
            }
            return true;
        }

        // From here on, rows are replaced by their tables' orderings, so a drag between different
        // tables is judged as a move of whole tables.
        if (newDimOrder != null)
        {
            newVal = newDimOrder;
        }
        if (oldDimOrder != null)
        {
            oldVal = oldDimOrder;
        }
        // Identity check: the same ordering at both ends is no move.
        if (oldVal == newVal)
        {
            return false;
        }
        return isValidTablePivot(oldVal, newVal, isSwap);
    }

    /** Returns a new pivot, or null if there would be no change
     * wrought by the requested move. If both values are rows of the
     * same table, only the order of that table changes.
     */
    public Pivot getNewPivot(Object newVal, Object oldVal, boolean isSwap)
    {
        // Same normalization as isValidPivot, but returns the resulting pivot, or null when
        // nothing would change.
        Row newRow = null;
        Row oldRow = null;
        ColumnOrdering newDimOrder = null;
        ColumnOrdering oldDimOrder = null;
        if (oldVal instanceof GridView.GridRow)
        {
            oldVal = ((GridView.GridRow) oldVal).getRow();
        }
        else if (oldVal instanceof GridView.GridCompositeCell)
        {
            oldVal = ((GridView.GridCompositeCell) oldVal).getFirstRow();
        }
        else if (oldVal instanceof GridView.GridCell)
        {
            oldVal = AxisRole.CELL;
        }
        else if (oldVal instanceof TableRef)
        {
            // if it's a table, go from a TableRef to a real table
            TableRef tableRef = (TableRef) oldVal;
            Table table = getCube().lookupColumn(tableRef);
            if (table != null)
            {
                oldVal = table;
            }
        }
        if (oldVal instanceof Row)
        {
            oldRow = (Row) oldVal;
            oldDimOrder = getColumnOrdering(oldRow.getTable());
        }
        else if (oldVal instanceof ColumnOrdering)
        {
            oldDimOrder = (ColumnOrdering) oldVal;
            if (factColumnOrdering != null)
                oldRow = factColumnOrdering.getTable().getRow(oldDimOrder);
        }

        if (newVal instanceof GridView.GridRow)
        {
            newVal = ((GridView.GridRow) newVal).getRow();
        }
        else if (newVal instanceof GridView.GridCompositeCell)
        {
            newVal = ((GridView.GridCompositeCell) newVal).getFirstRow();
        }
        else if (newVal instanceof GridView.GridCell)
        {
            newVal = AxisRole.CELL;
        }
        else if (newVal instanceof TableRef)
        {
            return null;
        }
        if (newVal instanceof Row)
        {
            newRow = (Row) newVal;
            newDimOrder = getColumnOrdering(newRow.getTable());
        }
        else if (newVal instanceof ColumnOrdering)
        {
            newDimOrder = (ColumnOrdering) newVal;
            if (factColumnOrdering != null)
                newRow = factColumnOrdering.getTable().getRow(newDimOrder);
        }

        // if they are both from the same table then it's really just
        // an order swap not a pivot swap
        if (oldRow != null && newRow != null && oldRow.getTable() == newRow.getTable())
        {
            if (oldRow == newRow)
            {
                return null;
            }
            // Example: dragging fact member A onto fact member B resolves both to rows of the fact
            // table, so only the fact table's member order changes.
            return getNewRowPivot(oldRow, newRow, isSwap);
        }

        if (newDimOrder != null)
        {
            newVal = newDimOrder;
        }
        if (oldDimOrder != null)
        {
            oldVal = oldDimOrder;
        }
        if (oldVal == newVal)
        {
            return null;
        }
        return getNewTablePivot(oldVal, newVal, isSwap);
    }

    /** Returns a new pivot with the row order changed as requested,
     * or null if the rows' table is not in the pivot. The rows must
     * be from the same table.
     */
    public Pivot getNewRowPivot(Row oldRow, Row newRow, boolean isSwap)
    {
        // Looks the ordering up in the clone rather than in this pivot; a null result means the
        // rows' table isn't in the pivot.
        Pivot newPivot = (Pivot) clone();

        ColumnOrdering dimensionOrdering = newPivot.getColumnOrdering(oldRow.getTable());
        if (dimensionOrdering == null)
            return null;
        if (isSwap)
        {
            dimensionOrdering.swapOrder(oldRow, newRow);
        }
        else
        {
            dimensionOrdering.orderBefore(oldRow, newRow);
        }
        return newPivot;

    }

    /**
     * The sub-structure for getting the role and position of an axis
     */
    static class AxisLocation
    {
        /**
         * MISSING for a table from outside the pivot; FACT for a fact member.
         */
        AxisRole role; // role that the column ordering is on, or MISSING to indicate it's not on any
        /**
         * 0 for any fact member, whatever its place inside the fact table; -1 when the value
         * denotes a whole axis, a role or an outside table.
         */
        int position; // position on the axis, or -1 to indicate not on axis
    }

    /**
     * Returns a data structure that indicates the role and position on the real axis
     * that the ColumnOrdering, Axis, Table, TableRef, or AxisRole
     * is on. This is used for dragging.
     */
    private AxisLocation getAxisLocationAt(Object val)
    {
        // Returns null for any other kind of value, including Rows whose table isn't in the pivot,
        // and callers treat null as an invalid move.
        AxisLocation axisLocation = null;
        if ((!(val instanceof Table)) && (!(val instanceof TableRef)))
        {
            if (val instanceof ColumnOrdering)
            {
                ColumnOrdering dimOrder = (ColumnOrdering) val;
                Axis axis = getAxisContainingColumnOrdering(dimOrder);
                if (axis != null)
                {
                    axisLocation = new AxisLocation();
                    axisLocation.role = axis.getRole();
                    axisLocation.position = axis.getPositionOfColumnOrdering(dimOrder);
                }
                else if(factColumnOrdering != null &&
                        factColumnOrdering.getTable().getRow(dimOrder) != null)
                {
                    // The ordering is not on any axis but is inside the fact table; every fact
                    // member reports position 0.
                    axisLocation = new AxisLocation();
                    axisLocation.role = AxisRole.FACT;
                    axisLocation.position = 0;
                }
            }
            else if (val instanceof Axis)
            {
                // A whole axis or role has no position: callers reject it as a source and insert
                // at the front when it is the target.
                axisLocation = new AxisLocation();
                axisLocation.role = ((Axis) val).getRole();
                axisLocation.position = -1;
            }
            else if (val instanceof AxisRole)
            {
                axisLocation = new AxisLocation();
                axisLocation.role = ((AxisRole) val);
                axisLocation.position = -1;
            }
        }
        else
        {
            // a value here means it's not on the pivot at all
            axisLocation = new AxisLocation();
            axisLocation.role = AxisRole.MISSING;
            axisLocation.position = -1;
        }
        return axisLocation;
    }

    /**
     * Returns whether a potential pivot move is valid
     * @param isSwap if true, swaps the Tables at those locations;
     *   if false, moves the old value to the new location
     */
    public boolean isValidTablePivot(Object oldVal, Object newVal, boolean isSwap)
    {
        // Applies the same guards, in the same order, as getNewTablePivot, without building
        // anything.
        AxisLocation oldLoc = getAxisLocationAt(oldVal);
        if (oldLoc == null)
        {
            return false;
        }
        // Only a Table from outside the pivot may be moved in without a position; whole axes and
        // roles can't be the source, and nothing without a position can be swapped.
        if (oldLoc.position == -1)
        {
            if (isSwap)
            {
                return false;
            }
            else if (!(oldVal instanceof Table))
            {
                return false;
            }
        }

        AxisLocation newLoc = getAxisLocationAt(newVal);
        if (newLoc == null)
        {
            return false;
        }
        // A target without a position (an axis, a role or an outside table) accepts a move,
        // inserting at the front, but not a swap.
        if (newLoc.position == -1)
        {
            if (isSwap)
            {
                return false;
            }
            newLoc.position = 0; // add value at the beginning
        }

        // returns false iff the two locations are the same
        if (oldLoc.role == newLoc.role && oldLoc.position == newLoc.position)
        {
            // For example, dropping a fact member on the FACT role ends here, because both report
            // FACT at position 0.
            return false;
        }

        // the fact and value tables cannot be moved into the fact table or out of the pivot
        if (((oldVal == factColumnOrdering) || (oldVal == valueColumnOrdering)) &&
                ((newLoc.role == AxisRole.FACT) || (newLoc.role == AxisRole.MISSING)))
        {
            // Keeps the fact and value tables on the axes: neither may nest inside the fact table
            // or leave the pivot.
            return false;
        }

        return true;
    }

    private String genSQL(Table focus)
    {
        List tables = new ArrayList();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        int columnCount = focus.getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            Table column = focus.getColumn(i);
            TableRef source = column.getSource();
            sql.append(source.getTable());
            sql.append(".");
            sql.append(source.getColumn());
            if (i < columnCount - 1)
            {
                sql.append(", ");
            }
            if (!tables.contains(source.getTable()))
            {
                tables.add(source.getTable());
            }
        }
        sql.append("\nFROM ");
        for (int i = 0; i < tables.size(); i++)
        {
            String table = (String) tables.get(i);
            sql.append(table);
            if (i < tables.size() - 1)
            {
                sql.append(", ");
            }
        }
        System.out.println(sql.toString());
        return sql.toString();
    }

    /** Transforms a multi-part key (such as [u.ename].[u.deptno])
     * into its component parts (such as [u.ename], [u.deptno]). */
    private void splitMember(String member, List list, int skipCount)
    {
        int i = 0;
        int len = member.length();
        if (i == len)
        {
            return;
        }
        while (true)
        {
            char ch = member.charAt(i++);
            if (ch != '[')
            {
                throw new RuntimeException("Improperly formatted string: " + member);
            }
            StringBuffer buf = new StringBuffer();
            while (true)
            {
                if (i == len)
                {
                    throw new RuntimeException("Prematurely terminated string: " + member);
                }
                ch = member.charAt(i++);
                if (ch == ']')
                {
                    if (skipCount == 0)
                    {
                        list.add(buf.toString());
                    }
                    else
                    {
                        --skipCount;
                    }
                    if (i == len)
                    {
                        return;
                    }
                    ch = member.charAt(i++);
                    if (ch != '.')
                    {
                        throw new RuntimeException("Improperly separated string: " + member);
                    }
                    if (i == len)
                    {
                        throw new RuntimeException("Improperly formatted string: " + member);
                    }
                    break;
                }
                buf.append(ch);
            }
        }

    }

    /** Returns the pivot after applying the requested change, or
     * <code>null</code> if there would be no change. */
    public Pivot getNewTablePivot(Object oldVal, Object newVal, boolean isSwap)
    {
        // Builds the moved layout axis by axis and returns it through the axis constructor. A
        // Table from outside the pivot gets a fresh ColumnOrdering so it can be placed like any
        // other ordering.
        AxisLocation oldLoc = getAxisLocationAt(oldVal);
        if (oldLoc == null)
        {
            return null;
        }
        if (oldLoc.position == -1)
        {
            if (isSwap)
            {
                return null;
            }
            else if ((oldVal instanceof Table))
            {
                // Past this point oldVal is always a ColumnOrdering; newVal may still be an axis,
                // a role or a table.
                oldVal = new ColumnOrdering((Table) oldVal);
            }
            else
            {
                return null;
            }
        }

        AxisLocation newLoc = getAxisLocationAt(newVal);
        if (newLoc == null)
        {
            return null;
        }
        if (newLoc.position == -1)
        {
            if (isSwap)
            {
                return null;
            }
            newLoc.position = 0; // add value at the beginning
        }

        // no change if the two locations are the same
        if (oldLoc.role == newLoc.role && oldLoc.position == newLoc.position)
        {
            return null;
        }

        // the fact and value tables cannot be moved into the fact table or out of the pivot
        if (((oldVal == factColumnOrdering) || (oldVal == valueColumnOrdering)) &&
                ((newLoc.role == AxisRole.FACT) || (newLoc.role == AxisRole.MISSING)))
        {
            return null;
        }

        Table newFactTable = null;
        Table newValueTable = null;
        ColumnOrdering newFactColumnOrdering = null;
        ColumnOrdering newValueColumnOrdering = null;

        // initialize size, existence
        int factDimCount =
                factColumnOrdering == null ?
                        0 : factColumnOrdering.getTable().getCount();

        // The fact table is rebuilt only when the move touches it. The rebuild is skipped, which
        // drops both the fact and the value table, when a non-swap move takes the last remaining
        // member out: with one member, moving it to the row axis leaves newFactTable null.
        if (oldLoc.role == AxisRole.FACT || newLoc.role == AxisRole.FACT)
        {
            if (factDimCount > 1 || newLoc.role == AxisRole.FACT ||
                    (factDimCount > 0 && (oldLoc.role != AxisRole.FACT || isSwap)))
            {
                newFactTable = new Table(Table.FACT);
                if (factColumnOrdering != null)
                {
                    java.util.Iterator iter = orderedTables[getFactTablePosition()].
                            getOrdering().iterator();
                    // Every fact location is position 0, so the moved or swapped-in ordering is
                    // inserted at the front, ahead of the first existing member.
                    int pos = 0;
                    while (iter.hasNext())
                    {
                        if (newLoc.role == AxisRole.FACT && newLoc.position == pos)
                        {
                            newFactTable.addRow(new Row(oldVal));
                        }
                        else if (isSwap && oldLoc.role == AxisRole.FACT && oldLoc.position == pos)
                        {
                            newFactTable.addRow(new Row(newVal));
                        }
                        ColumnOrdering dimOrder = (ColumnOrdering) ((Row) iter.next()).getColumn(0);
                        // Existing members are copied in order, skipping the one moved out and,
                        // for a swap, the one swapped away.
                        if ((dimOrder != oldVal) && ((!isSwap) || (dimOrder != newVal)))
                        {
                            newFactTable.addRow(new Row(dimOrder));
                        }
                        pos++;
                    }
                }
                else
                {
                    // With no fact table yet, the moved ordering becomes its sole member.
                    newFactTable.addRow(new Row(oldVal));
                }
                // Both orderings are new objects, so after any fact change the old fact and value
                // orderings are replaced wherever they appear on the axes.
                newFactColumnOrdering = new ColumnOrdering(newFactTable);
                newValueTable = new Table(Table.VALUE);
                newValueColumnOrdering = new ColumnOrdering(newValueTable);
            }
        }
        else
        {
            // the fact table is untouched, so keep the current fact and value tables
            for (int i = 0; i < orderedTables.length; i++)
            {
                Table dim = orderedTables[i].getTable();
                if (dim.getType() == Table.FACT)
                {
                    newFactTable = dim;
                    newFactColumnOrdering = orderedTables[i];
                }
                else if (dim.getType() == Table.VALUE)
                {
                    newValueTable = dim;
                    newValueColumnOrdering = orderedTables[i];
                }
            }
        }

        // Axes are rebuilt in this fixed order, whatever order the current axes array has.
        AxisRole[] axisRoles =
                new AxisRole[]{
                        AxisRole.SECTION,
                        AxisRole.ROW,
                        AxisRole.COLUMN,
                        AxisRole.CELL};
        Axis[] newAxes = new Axis[axisRoles.length];
        int axisCount = 0;
        for (int axis = 0; axis < axisRoles.length; axis++)
        {
            AxisRole role = axisRoles[axis];
            Axis oldAxis = getAxis(role);

            int oldDimCount = oldAxis == null ? 0 : oldAxis.getTableCount();
            newAxes[axis] = new Axis(role);
            if (oldAxis != null)
            {
                // Walks the old entries; at the target position the incoming ordering is inserted
                // ahead of the entry already there, so a move never appends after an axis's last
                // entry.
                for (int d = 0; d < oldDimCount; d++)
                {
                    if (newLoc.role == role && newLoc.position == d)
                    {
                        // The incoming ordering is the new fact or value ordering when one of
                        // those is moving, the ordering itself when it comes out of the fact table
                        // or from outside the pivot, and otherwise the entry found at the old
                        // location.
                        ColumnOrdering dimOrder = null;
                        if (oldVal == factColumnOrdering)
                        {
                            dimOrder = newFactColumnOrdering;
                        }
                        else if (oldVal == valueColumnOrdering)
                        {
                            dimOrder = newValueColumnOrdering;
                        }
                        else if (factColumnOrdering != null &&
                                factColumnOrdering.getTable().getRow(oldVal) != null)
                        {
                            dimOrder = (ColumnOrdering) oldVal;
                        }
                        else if (oldLoc.role == AxisRole.MISSING)
                        {
                            dimOrder = (ColumnOrdering) oldVal;
                        }
                        else
                        {
                            dimOrder = getAxis(oldLoc.role).getColumnOrdering(oldLoc.position);
                        }
                        newAxes[axis].addColumnOrdering(dimOrder);
                    }
                    else if (isSwap && oldLoc.role == role && oldLoc.position == d)
                    {
                        // For a swap the same choice is made for newVal, which is placed where
                        // oldVal used to be.
                        ColumnOrdering dimOrder = null;
                        if (newVal == factColumnOrdering)
                        {
                            dimOrder = newFactColumnOrdering;
                        }
                        else if (newVal == valueColumnOrdering)
                        {
                            dimOrder = newValueColumnOrdering;
                        }
                        else if (factColumnOrdering != null &&
                                factColumnOrdering.getTable().getRow(newVal) != null)
                        {
                            dimOrder = (ColumnOrdering) newVal;
                        }
                        else if (newLoc.role == AxisRole.MISSING)
                        {
                            dimOrder = (ColumnOrdering) newVal;
                        }
                        else
                        {
                            dimOrder = getAxis(newLoc.role).getColumnOrdering(newLoc.position);
                        }
                        newAxes[axis].addColumnOrdering(dimOrder);
                    }
                    // Then comes the entry that was already at this position.
                    ColumnOrdering dimOrder = oldAxis.getColumnOrdering(d);
                    // The old fact ordering is replaced by the new one, or dropped when
                    // newFactTable is null. It is also skipped when it is the ordering being moved
                    // or swapped, since that case was placed above.
                    if (dimOrder == factColumnOrdering)
                    {
                        if (newFactTable != null)
                        {
                            // so long as fact isn't being replaced and swapped-in at the same time
                            if ((oldVal != factColumnOrdering) && ((!isSwap) || (newVal != factColumnOrdering)))
                            {
                                newAxes[axis].addColumnOrdering(newFactColumnOrdering);
                            }
                        }
                    }
                    else if (dimOrder == valueColumnOrdering)
                    {
                        if (newValueTable != null)
                        {
                            // so long as value isn't being replaced and swapped-in at the same time
                            if ((oldVal != valueColumnOrdering) && ((!isSwap) || (newVal != valueColumnOrdering)))
                            {
                                newAxes[axis].addColumnOrdering(newValueColumnOrdering);
                            }
                        }
                    }
                    else if (!((oldLoc.role == role && oldLoc.position == d)
                            || (isSwap && newLoc.role == role && newLoc.position == d)))
                    {
                        // Any other entry is kept unless it left from this position or, in a swap,
                        // was swapped away from here.
                        newAxes[axis].addColumnOrdering(dimOrder);
                    }
                }
            }
            else
            {
                // There is no axis with this role yet, so it receives only an ordering dropped on
                // this role.
                if (newLoc.role == role)
                {
                    ColumnOrdering dimOrder = null;
                    if (oldVal == factColumnOrdering)
                    {
                        dimOrder = newFactColumnOrdering;
                    }
                    else if (oldVal == valueColumnOrdering)
                    {
                        dimOrder = newValueColumnOrdering;
                    }
                    else if (factColumnOrdering != null && factColumnOrdering.getTable().getRow(oldVal) != null)
                    {
                        dimOrder = (ColumnOrdering) oldVal;
                    }
                    else if (oldLoc.role == AxisRole.MISSING)
                    {
                        dimOrder = (ColumnOrdering) oldVal;
                    }
                    else
                    {
                        dimOrder = getAxis(oldLoc.role).getColumnOrdering(oldLoc.position);
                    }
                    newAxes[axis].addColumnOrdering(dimOrder);
                }
            }
            // add the fact table somewhere if it wouldn't otherwise be in the pivot and isn't going away
            if (factColumnOrdering == null && newFactTable != null)
            {
                // A fact table made from scratch is appended to the column axis and its value
                // table to the cell axis, creating either axis if needed.
                if (role == AxisRole.COLUMN)
                {
                    newAxes[axis].addColumnOrdering(newFactColumnOrdering);
                }
                else if (role == AxisRole.CELL)
                {
                    newAxes[axis].addColumnOrdering(newValueColumnOrdering);
                }
            }
            // Counts non-empty axes so that they can be compacted below.
            if (newAxes[axis].getTableCount() > 0)
            {
                axisCount++;
            }
        }

        // make sure there are no blank axes
        Axis[] compressedNewAxes = new Axis[axisCount];
        int axis = 0;
        for (int i = 0; i < newAxes.length; i++)
        {
            if (newAxes[i].getTableCount() > 0)
            {
                compressedNewAxes[axis++] = newAxes[i];
            }
        }
        // sanity check
        for (int i = 0; i < compressedNewAxes.length; i++)
        {
            Axis newAxis = compressedNewAxes[i];
            for (int j = 0; j < newAxis.getTableCount(); j++)
            {
                Table dim = newAxis.getColumnOrdering(j).getTable();
                if (dim.getType() == Table.FACT)
                {
                    Collection factOrdering = newAxis.getColumnOrdering(j).getOrdering();
                    java.util.Iterator iter = factOrdering.iterator();
                    int pos = 0;
                    while (iter.hasNext())
                    {
                        ColumnOrdering dimOrder = (ColumnOrdering) ((Row) iter.next()).getColumn(0);
                        pos++;
                    }
                }
            }
        }
        // The constructor recomputes orderedTables and finds the fact and value orderings again by
        // table type.
        return new Pivot(cube, compressedNewAxes);
    }

    /**
     * Each call returns an independent cursor, but all cursors share the pivot's viewTuples.
     */
    public Iterator iterator()
    {
        return new Iterator();
    }

    /**
     * Cursor over the cube's view tuples; next() must be called before any read. When the value
     * table is dynamic, each block of tuples is visited once per fact member, so the value table
     * yields one row per member. Within Pivot the simple name Iterator means this class, which is
     * why java.util.Iterator is written out in full.
     */
    public class Iterator
    {
        private int dimCount;
        private Object[] ordering;
        private int orderingLength;
        /**
         * -1 until the first next(), which sets up the shared tuples.
         */
        private int cur = -1;
        private int factDimPos = 0;
        private boolean factDimIsInnermost = false;
        /**
         * Index of the first tuple in the current block of equal outer tables; the cursor rewinds
         * here to replay the block for the next fact member.
         */
        private int curFactDimLoopStart;
        private ColumnOrdering[] factDimDims;
        /**
         * Column index in the view tuples where each fact member's value sits.
         */
        private int[] factDimDimKeyNums;
        private int factDimDimCount = 0;
        /**
         * Which fact member the current position stands for.
         */
        private int curFactDimDim;

        public boolean next()
        {
            if (cur == -1)
            {
                if (viewTuples == null)
                {
                    long startTime = System.currentTimeMillis();
                    // Builds the CubeOrdering once per pivot and prints its build time to standard
                    // output. The flag asks for stored value rows only when a value table exists
                    // and isn't dynamic, and the start of the cell axis is passed along.
                    System.out.print("Generating pivot from cube...");
                    // create a new ordering based on the current one
                    viewTuples = new CubeOrdering(cube, orderedTables,
                            valueColumnOrdering != null &&
                                    !isValueTableDynamic,
                            getFirstAxisTable(AxisRole.CELL));
                    viewTuples.getViewTuples();
                    System.out.println("" + (System.currentTimeMillis() - startTime) + "ms.");
                }
                ordering = viewTuples.getViewTuples();
                orderingLength = viewTuples.getViewTupleCount();
                // Yields orderedTables.length as long as no axis carries the MISSING role.
                dimCount = getFirstAxisTable(AxisRole.MISSING);
                cur = 0;
                if (isValueTableDynamic)
                {
                    factDimPos = getFactTablePosition();
                    factDimIsInnermost = factDimPos == dimCount - 1;
                    curFactDimLoopStart = cur;
                    Collection factOrdering = orderedTables[factDimPos].getOrdering();
                    factDimDimCount = factOrdering.size();
                    factDimDims = new ColumnOrdering[factDimDimCount];
                    factDimDimKeyNums = new int[factDimDimCount];
                    java.util.Iterator factDimIter = factOrdering.iterator();
                    for (int i = 0; factDimIter.hasNext(); i++)
                    {
                        // Records each fact member and the position of its column in the view
                        // tuples, for the FACT and VALUE cases of getRow.
                        factDimDims[i] = (ColumnOrdering) ((Row) factDimIter.next()).getColumn(0);
                        factDimDimKeyNums[i] = viewTuples.getViewTableNum(factDimDims[i]);
                    }
                    curFactDimDim = 0;
                }
            }
            else
            {
                // Without a dynamic value table each tuple is visited exactly once.
                if (!isValueTableDynamic)
                {
                    cur++;
                }
                else
                {
                    if (factDimIsInnermost)
                    {
                        curFactDimDim++;
                        if (curFactDimDim >= factDimDimCount)
                        {
                            cur++;
                            curFactDimDim = 0;
                        }
                    }
                    else
                    {
                        // Example with fact members A and B and tuples t0, t1, t2, where an outer
                        // table changes between t1 and t2: the visits are t0A, t1A, t0B, t1B, t2A,
                        // t2B, and then next() returns false.
                        cur++;
                        // revisit the tuples since the last change in the outer tables
                        // once for each fact table entry
                        if (factColumnOrdering != null)
                        {
                            if (cur != orderingLength)
                            {
                                for (int i = 0; i < factDimPos; i++)
                                {
                                    ColumnOrdering dimOrder = orderedTables[i];
                                    if (dimOrder != valueColumnOrdering)
                                    {
                                        int d = viewTuples.getViewTableNum(dimOrder);
                                        // A change in any outer table other than the value table
                                        // ends the block. The cursor then replays the block for
                                        // the next member or, after the last member, starts a new
                                        // block at cur.
                                        if (((Row) ordering[cur]).getColumn(d) !=
                                                ((Row) ordering[cur - 1]).getColumn(d))
                                        {
                                            if (curFactDimDim < factDimDimCount - 1)
                                            {
                                                curFactDimDim++;
                                                cur = curFactDimLoopStart;
                                                break;
                                            }
                                            else
                                            {
                                                curFactDimDim = 0;
                                                curFactDimLoopStart = cur;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // At the end of the tuples the last block is replayed for any
                                // remaining members; after the last one, cur stays at
                                // orderingLength and iteration ends.
                                if (curFactDimDim < factDimDimCount - 1)
                                {
                                    curFactDimDim++;
                                    cur = curFactDimLoopStart;
                                }
                            }
                        }
                    }
                }
            }
            // True while cur points at a tuple; once it is false, reads are out of range.
            return cur < orderingLength;
        }

        /**
         * Returns the current row of the given table. Stored tuples are indexed by view-table
         * number when there is no value table, and by position in orderedTables when there is a
         * stored value table.
         */
        public Row getRow(ColumnOrdering dimOrder)
        {
            if (!isValueTableDynamic)
            {
                if (valueColumnOrdering == null)
                {
                    return (Row) ((Row) ordering[cur]).getColumn(viewTuples.getViewTableNum(dimOrder));
                }
                else
                {
                    // Throws IllegalArgumentException when the ordering isn't in this pivot.
                    for (int i = 0; i < dimCount; i++)
                    {
                        if (orderedTables[i] == dimOrder)
                            return (Row) ((Row) ordering[cur]).getColumn(i);
                    }
                    throw new IllegalArgumentException();
                }
            }
            else
            {
                switch (dimOrder.getTable().getType())
                {
                    case Table.NORMAL:
                        return (Row) ((Row) ordering[cur]).getColumn(viewTuples.getViewTableNum(dimOrder));
                    case Table.FACT:
                        // The fact table's row for the current member.
                        return factColumnOrdering.getTable().getRow(factDimDims[curFactDimDim]);
                    case Table.VALUE:
                        // The current tuple's value for the current member's numeric column.
                        return (Row) ((Row) ordering[cur]).getColumn(factDimDimKeyNums[curFactDimDim]);
                    default:
                        // Any other table type throws.
                        throw new RuntimeException();
                }
            }
        }

        public Row createRow()
        {
            // Keys follow orderedTables, one per pivot table, each taken from getRow.
            Row[] keys = new Row[dimCount];
            for (int i = 0; i < dimCount; i++)
            {
                keys[i] = getRow(orderedTables[i]);
            }
            return new Row(keys);
        }

        /** Returns whether the current cell is in the section.
         * A null section, or a pivot without a section axis,
         * matches every cell. */
        public boolean isInSection(Row section)
        {
            // Same test as Pivot.isInSection, applied to the current position: the first
            // section-count tables of orderedTables are compared with the section's columns by
            // identity.
            if (section == null)
                return true;

            Axis axis = getAxis(AxisRole.SECTION);
            if (axis == null)
            {
                return true;
            }

            int dimCount = axis.getTableCount();
            for(int d = 0; d < dimCount; d++)
                if(getRow(orderedTables[d]) != section.getColumn(d))
                    return false;

            return true;
        }

        public boolean nextInSection(Row section)
        {
            // Skips forward to the next tuple in the section; when none is left it returns false
            // and the cursor is exhausted.
            while(next())
                if(isInSection(section))
                    return true;
            return false;
        }

    }
}
