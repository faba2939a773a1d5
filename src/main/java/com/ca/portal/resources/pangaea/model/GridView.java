package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.pangaea.model.value.StringValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

public class GridView implements Serializable {

  /**
   * Each entry is a List of cell objects; rows may differ in length, so numColumns tracks the
   * widest.
   */
  private List rows = new ArrayList();
  /**
   * -1 until the first row is added; reset to -1 whenever the grid is regenerated.
   */
  private int numColumns = -1;
  private Pivot pivot;
  private Row section;
  /**
   * Transient and built lazily, so a deserialized GridView creates a new table model on first
   * request.
   */
  private transient GridViewTableModel tableModel;

  public GridView(Pivot _pivot, Row _section) {
    pivot = _pivot;
    assertSection(_section);
    generateGrid();
  }

  public Pivot getPivot() {
    return pivot;
  }

  public String toString() {
    String ret = "";
    for (int i = 0; i < rows.size(); i++) {
      ret = ret + rows.get(i);
      ret += "\n***********************************************************" + i + "\n";
    }
    return ret;
  }

  /**
   * A null section with a section axis present falls back to the pivot's first section; with no
   * section axis, section stays null.
   */
  private void assertSection(Row newSection) {
    section = newSection;
    if (section == null)
      if (pivot.getAxis(AxisRole.SECTION) != null)  // If there is a section
      {
        Pivot.Iterator iterator = pivot.iterator();
        if (iterator.next()) // Pick the first section
          section = iterator.createRow();
      }
  }

  public Row getSection() {
    return section;
  }

  public void setSection(Row newSection) {
    assertSection(newSection);
    // Rows and column count are cleared before regeneration because generateGrid only appends.
    rows.clear();
    numColumns = -1;
    generateGrid();
  }

  public void setPivot(Pivot newPivot, Row newSection) {
    pivot = newPivot;
    assertSection(newSection);
    rows.clear();
    numColumns = -1;
    generateGrid();
  }


  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return numColumns;
  }

  /**
   * Out-of-range indices return null instead of throwing, because rows can be shorter than
   * getColumnCount().
   */
  public Object getValueAt(int rowNum, int columnNum) {
    if (rowNum < 0 || rowNum >= rows.size()) {
      return null;
    }
    List row = (List) rows.get(rowNum);
    if (columnNum < 0 || columnNum >= row.size()) {
      return null;
    }
    return row.get(columnNum);
  }


  public static class Selection implements Serializable {

    private BitSet selectedRows = null;
    private BitSet selectedColumns = null;

    public Selection() {
      selectedRows = new BitSet();
      selectedColumns = new BitSet();
    }

    public Selection(BitSet _selectedRows, BitSet _selectedColumns) {
      selectedRows = _selectedRows;
      selectedColumns = _selectedColumns;
    }

    public boolean isCellSelected(int row, int column) {
      return selectedRows.get(row) && selectedColumns.get(column);
    }

    public BitSet getSelectedColumns() {
      return selectedColumns;
    }

    public BitSet getSelectedRows() {
      return selectedRows;
    }

    public void setRow(int bitIndex) {
      selectedRows.set(bitIndex);
    }

    public void setColumn(int bitIndex) {
      selectedColumns.set(bitIndex);
    }

    /**
     * True only when no bit is set in either set, since BitSet.length() is 0 exactly when it is
     * empty.
     */
    public boolean nullSelection() {
      int selected = selectedRows.length() + selectedColumns.length();
      return selected > 0 ? false : true;
    }
  }

  public Iterator iterator() {
    return rows.iterator();
  }

  public GridViewTableModel getTableModel() {
    if (tableModel == null)
      tableModel = new GridViewTableModel(this);
    return tableModel;
  }

  public static class GridViewTableModel extends AbstractTableModel {

    private final GridView gridView;

    public GridViewTableModel(GridView gridView) {
      this.gridView = gridView;
    }

    public int getColumnCount() {
      return gridView.getColumnCount();
    }

    public int getRowCount() {
      return gridView.getRowCount();
    }

    public Object getValueAt(int rowNum, int columnNum) {
      return gridView.getValueAt(rowNum, columnNum);
    }
  }

  /**
   * Wraps an element of the axis in the native data structure (Row) as a GridView
   * triplet(native display type, values)
   */
  public static class GridRow implements Value, Serializable {

    private Row row;
    private boolean visible;

    GridRow(Row _row, boolean _visible) {
      row = _row;
      visible = _visible;
    }

    /**
     * When the caller asks for visible-only output, a repeated header member shows as an empty
     * string.
     */
    public Object getDisplayValue(boolean _visible) {
      if (_visible && !visible)
        return "";
      else
        return row.getColumn(0);
    }

    public String getStringDisplayValue() {
      Object value = row.getColumn(0);
      if (value instanceof Value)
        return ((Value) value).getStringDisplayValue();
      return value.toString();
    }

    public String toString() {
      return getStringDisplayValue();
    }


    public int getDisplayType() {
      return TYPE_DATA_HEADER;
    }

    public Row getRow() {
      return row;
    }

  }

  /** A cell that is occupied by two or more native objects in the OLAP source. */
  public static class GridCompositeCell implements Value, Serializable {

    private Value value;
    private Value firstRow;

    GridCompositeCell(Value _firstRow) {
      firstRow = _firstRow;
      value = firstRow;
    }

    public Object getDisplayValue(boolean _visible) {
      return value;
    }

    public String getStringDisplayValue() {
      return value.getStringDisplayValue();
    }

    public int getDisplayType() {
      return TYPE_DATA_VALUE;
    }

    public Value getFirstRow() {
      return firstRow;
    }

    /**
     * Concatenates display strings, so after adding "b" then "c" to a first value "a" the cell
     * shows "a,b,c"; the first value stays available through getFirstRow().
     */
    public void add(Value adding) {
      value = new StringValue(value.getStringDisplayValue() + "," + adding.getStringDisplayValue());
    }
  }

  /** A cell that is occupied by one native object in the OLAP source. */
  public static class GridCell implements Value, Serializable {

    private Value value;

    GridCell(Value _value) {
      value = _value;
    }

    public Object getDisplayValue(boolean _visible) {
      return value;
    }

    public String getStringDisplayValue() {
      return value.getStringDisplayValue();
    }

    public String toString() {
      return getStringDisplayValue();
    }

    public int getDisplayType() {
      return TYPE_DATA_VALUE;
    }

    public Value getValue() {
      return value;
    }
  }

  private static GridCell checkedCell = new GridCell(new StringValue("X"));
  private static GridCell blankCell = new GridCell(new StringValue(""));

  /**
   * Appends a row and widens numColumns if this row is the longest so far.
   */
  private void addRow(List row) {
    if (row.size() > numColumns)
      numColumns = row.size();
    rows.add(row);
  }

  /** Converts the pivot of the current section into rows of grid cells. */
  private void generateGrid() {
    Pivot.Iterator iter = pivot.iterator();

    long startTime = System.currentTimeMillis();
    System.out.print("Generating grid from pivot...");

    // Get the number of dimensions on each axis
    Axis sectionAxis = pivot.getAxis(AxisRole.SECTION);
    int sectionAxisDimCount = sectionAxis != null ? sectionAxis.getTableCount() : 0;
    Axis rowAxis = pivot.getAxis(AxisRole.ROW);
    int rowAxisDimCount = rowAxis != null ? rowAxis.getTableCount() : 0;
    Axis columnAxis = pivot.getAxis(AxisRole.COLUMN);
    int columnAxisDimCount = columnAxis != null ? columnAxis.getTableCount() : 0;
    Axis cellAxis = pivot.getAxis(AxisRole.CELL);
    int cellAxisDimCount = cellAxis != null ? cellAxis.getTableCount() : 0;

    // With row dimensions but no column dimensions, one header row is still reserved for the row
    // dimension names.
    int columnHeaderCount = columnAxisDimCount;
    if (columnAxisDimCount == 0 && rowAxisDimCount > 0) {
      columnHeaderCount = 1;
    }

    // Positions the iterator at the first entry of the current section before anything is read
    // from it.
    iter.nextInSection(section);

    // Render the section headers:

    // Now output one row for each ordered dimension in the section axis
    for (int i = 0; i < sectionAxisDimCount; i++) {
      ColumnOrdering dimOrder = sectionAxis.getColumnOrdering(i);   // The desired dimension
      List row = new ArrayList();
      row.add(dimOrder);
      row.add(new GridRow(iter.getRow(dimOrder), true));
      addRow(row);
    }

    // Put in dummy axis if missing
    if (sectionAxis == null) {
      List row = new ArrayList();
      row.add(AxisRole.SECTION);
      addRow(row);
    }

    if (rowAxis == null) {
      List row = new ArrayList();
      row.add(AxisRole.ROW);
      addRow(row);
    }

    if (columnAxis == null) {
      List row = new ArrayList();
      row.add(AxisRole.COLUMN);
      addRow(row);
    }

    if (cellAxis == null) {
      List row = new ArrayList();
      row.add(AxisRole.CELL);
      addRow(row);
    }

    List[] columnHeaderRows = null;
    if (columnAxisDimCount > 0)    // If there are column axis dimensions, first render the column headers
    {
      // First output an initial row with the row header column dimensions
      List row = new ArrayList();
      for (int i = 0; i < rowAxisDimCount; i++)
        row.add("");
      for (int i = 0; i < columnAxisDimCount; i++)
        row.add(columnAxis.getColumnOrdering(i));
      addRow(row);

      // Create a sorted set containing the members of the column axis
      SortedSet columnHeaders = new TreeSet(new Comparator() {
        public int compare(Object o1, Object o2) {
          Row[] s1 = (Row[]) o1;
          Row[] s2 = (Row[]) o2;
          int len = s1.length;
          // Iterate and compare each element of the array in turn
          for (int i = 0; i < len; i++) {
            // Row comparison
            int rslt = columnAxis.getColumnOrdering(i).getComparator().compare(s1[i], s2[i]);
            if (rslt != 0)
              return rslt;
          }
          return 0;
        }
      });

      // Output all of the columns positioned within the current axis
      while (true) {
        Row[] columns = new Row[columnAxisDimCount];
        for (int i = 0; i < columnAxisDimCount; i++)  // For each axis with a COLUMN role
        {
          ColumnOrdering ordering = columnAxis.getColumnOrdering(i);
          Row member = iter.getRow(ordering);
          columns[i] = member;
        }
        columnHeaders.add(columns);

        // Collects only while the iterator stays inside the section.
        if (!iter.next() || !iter.isInSection(section))
          break;
      }

      // Now render the column headings
      columnHeaderRows = new List[columnHeaderCount];
      for (int i = 0; i < columnHeaderCount - 1; i++) {
        columnHeaderRows[i] = new ArrayList();
        for (int j = 0; j < rowAxisDimCount; j++)
          columnHeaderRows[i].add("");
      }

      // The last header row leads with the row axis dimensions
      columnHeaderRows[columnHeaderCount - 1] = new ArrayList();
      for (int j = 0; j < rowAxisDimCount; j++)
        columnHeaderRows[columnHeaderCount - 1].add(rowAxis.getColumnOrdering(j));

      Row[] lastColumnHeader = new Row[columnAxisDimCount];
      Iterator citer = columnHeaders.iterator();

      while (citer.hasNext()) {
        Row[] columnHeader = (Row[]) citer.next();
        boolean visible = false;

        // Once one dimension changes, every dimension after it is shown as well; repeated leading
        // members are hidden. Members are compared by identity.
        for (int i = 0; i < columnAxisDimCount; i++) {
          // Check if the row axis and all previous dimensions in the axis have changed
          if (visible ||
              lastColumnHeader[i] == null || // null last row means always display the first row
                  lastColumnHeader[i] != columnHeader[i]) {
            visible = true;
          }
          columnHeaderRows[i].add(new GridRow(columnHeader[i], visible));
          lastColumnHeader[i] = columnHeader[i];
        }
      }
      for (int i = 0; i < columnHeaderCount; i++) {
        addRow(columnHeaderRows[i]);
      }
    } else if (rowAxisDimCount > 0) // if no column dimensions show row dimensions separately
    {
      List row = new ArrayList();
      for (int j = 0; j < rowAxisDimCount; j++)
        row.add(rowAxis.getColumnOrdering(j));
      addRow(row);
    }

    // A fresh iterator is needed because the column pass above consumed the previous one.
    iter = pivot.iterator();

    iter.nextInSection(section);

    Row[] lastRowHeader = new Row[rowAxisDimCount];
    Row[] thisRowHeader = new Row[rowAxisDimCount];
    // Prime the loop to output the data
    List row = null;
    int colNum = 0;
    int lastPlacedColNum = -1;

    // With no row dimensions anyChange never becomes true, so a single row is created up front and
    // receives every cell.
    if (rowAxisDimCount == 0)
      row = new ArrayList();

    while (true) {
      boolean anyChange = false;
      for (int i = 0; i < rowAxisDimCount; i++) {
        Row member = iter.getRow(rowAxis.getColumnOrdering(i));
        if (lastRowHeader[i] == null ||
            lastRowHeader[i] != member)
          anyChange = true;
        thisRowHeader[i] = member;
      }
      // A new grid row starts whenever any row-dimension member differs by identity from the
      // previous entry.
      if (anyChange) {
        if (row != null)
          addRow(row);
        row = new ArrayList();
        // Data columns begin after the row header columns.
        colNum = rowAxisDimCount;
        lastPlacedColNum = -1;
        boolean visible = false;
        for (int i = 0; i < rowAxisDimCount; i++) {
          // Check if the row axis and all previous dimensions in the axis have changed
          if (visible ||
              lastRowHeader[i] == null || !lastRowHeader[i].equals(thisRowHeader[i])) {
            visible = true;
          }
          row.add(new GridRow(thisRowHeader[i], visible));
          lastRowHeader[i] = thisRowHeader[i];
        }
      }

      if (cellAxisDimCount > 0 || columnAxisDimCount > 0) {
        // Advances colNum through the column headers, padding with blank cells until the header
        // matching the current entry is found.
        while (true) // Output columns
        {
          int i;
          for (i = 0; i < columnAxisDimCount; i++) // Compare the column header members with the current row
          {
            Row member = iter.getRow(columnAxis.getColumnOrdering(i));
              // Check if the current row belongs in this column
            Object v;
            try {
                // Running past the end of the header list means the entry matches no column; the
                // partial row is kept and grid generation stops.
                v = columnHeaderRows[i].get(colNum);
            } catch (Exception e) {
                System.out.println("failed to place");
                addRow(row);
                return;
            }

            if (v instanceof GridRow && member != ((GridRow) v).getRow())
              break;
          }

          if (i == columnAxisDimCount) {
            if (cellAxisDimCount > 0) {
              // Add one column for each expression in the cell axis within the current group
              for (int i2 = 0; i2 < cellAxisDimCount; i2++) {
                // A second value landing in the same column merges into a composite cell instead
                // of adding another column.
                if (colNum == lastPlacedColNum) {
                  Value existing = (Value) row.get(colNum);
                  Value adding = (Value) iter.getRow(cellAxis.getColumnOrdering(i2)).getColumn(0);

                  if (existing instanceof GridCompositeCell) {
                    ((GridCompositeCell) existing).add(adding);
                  } else {
                    GridCompositeCell composite = new GridCompositeCell(existing);
                    composite.add(adding);
                    row.set(colNum, composite);
                  }
                } else {
                  Row member = iter.getRow(cellAxis.getColumnOrdering(i2));
                  row.add(member);
                  lastPlacedColNum = colNum;
                }
              }
            } else {
              // Without cell expressions, a matched column just gets an "X" marker, once.
              if (colNum != lastPlacedColNum) {
                row.add(checkedCell);
                lastPlacedColNum = colNum;
              }
            }
            // Leaves colNum at the placed column so the next entry of the same row can merge into
            // it.
            break;
          } else if (lastPlacedColNum != colNum) {
            row.add(blankCell);
          }

          colNum++;
        } // End while (true) output columns
      }

      // Step to the next row
      if (!iter.next() || !iter.isInSection(section)) {
        if (row != null)
          addRow(row);
        long endTime = System.currentTimeMillis();
        System.out.println("" + (endTime - startTime) + "ms.");
        return;
      }
    }
  }
}

// End GridView.java
