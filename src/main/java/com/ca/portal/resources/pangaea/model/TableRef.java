/*
 * Names a source table and column. Equivalence uses both names, while ordering and display use the
 * column name alone.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;

public class TableRef implements Comparable, Serializable, Value {
	private String sourceTable;
	private String sourceColumn;
	
	public TableRef(String _sourceTable, String _sourceColumn) {
		sourceTable = _sourceTable;
		sourceColumn = _sourceColumn;
	}
	
	public String getTable() {
		return sourceTable;
	}
	
	public String getColumn() {
		return sourceColumn;
	}
	
  /**
   * Orders by column name only, with a null name before any other; the table name is ignored.
   */
  public int compareTo(Object o2)
  { String otherColumn = ((TableRef) o2).sourceColumn;
    if (sourceColumn == null) return otherColumn == null ? 0 : -1;
    if (otherColumn == null) return 1;
    return sourceColumn.compareTo(otherColumn); }
	
	/**
	 * Both names must be equal, with null matching only null. A null argument counts as a
	 * reference with both names null, so it matches new TableRef(null, null).
	 */
	public boolean isEquivalentTo(TableRef tableRef) {
		String oTable = null, oColumn = null;
		if (tableRef != null) {
			oTable = tableRef.getTable();
			oColumn = tableRef.getColumn();
		}
		if (sourceTable == null) {
			if (oTable != null) {
				return false;
			}
		} else {
			if (!sourceTable.equals(oTable)) {
				return false;
			}
		}
		if (sourceColumn == null) {
			if (oColumn != null) {
				return false;
			}
		} else {
			if (!sourceColumn.equals(oColumn)) {
				return false;
			}
		}
		return true;
	}
	
	public Object getDisplayValue(boolean visible)
  { return sourceColumn; }

  public int getDisplayType()
  { return TYPE_DATA_HEADER; }
	
	public String getStringDisplayValue() {
		return sourceColumn;
	}
	
}
