/*
 * Holds a table of the model: a set of distinct rows, plus the column tables that each row
 * position refers to. Keys are chosen so that an equal value, or an equal combination, maps to one
 * Row. Values enter through addRow(Object[]), which resolves each value in its column table with
 * assertedFind and then files the combined Row here. Single-column tables key rows by their value,
 * with text reduced to its display string. Sorted views are built lazily for each ordering type,
 * and recast rebuilds a fact or value table against another focus table. assertedFind and
 * addRow(Row) draw sequence numbers from one shared counter.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.value.NAValue;
import com.ca.portal.resources.pangaea.model.value.NullValue;
import com.ca.portal.resources.pangaea.model.value.NumberValue;
import com.ca.portal.resources.pangaea.model.value.StringValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Table implements Comparable, Serializable, Value
{
  private String name;
  /**
   * Column tables, one per row position; the single-name constructors leave one null slot, so
   * getColumnCount reports 1.
   */
  private com.ca.portal.resources.pangaea.model.Table[] columns;
  /**
   * Maps each row key to its Row: the column-0 value when there is one column, with a StringValue
   * replaced by its display string, otherwise the Row itself.
   */
  private HashMap rows = new HashMap();
  private int defaultOrderingType;
  private int defaultAggregationType;
  private boolean defaultExcludeZero = false;
  /**
   * Next sequence number to hand out; kept above every sequence number stored so far.
   */
  private int nextSequenceNumber = 0;
  /**
   * Reference to a source table and column, compared by isEquivalentTo and so by lookupColumn.
   */
  private com.ca.portal.resources.pangaea.model.TableRef source;
	
	public static final int NORMAL = 0;
	public static final int FACT = 1;
	public static final int VALUE = 2;
	private int type;

  public Table(String _name, int _defaultOrderingType, int _defaultAggregationType, com.ca.portal.resources.pangaea.model.TableRef _tableRef)
  {
    name = _name;
    defaultOrderingType = _defaultOrderingType;
    defaultAggregationType = _defaultAggregationType;
		type = NORMAL;
		source = _tableRef;
    columns = new com.ca.portal.resources.pangaea.model.Table[1];
  }
  
  public Table(String _name, int _defaultOrderingType, int _defaultAggregationType)
  {
    name = _name;
    defaultOrderingType = _defaultOrderingType;
    defaultAggregationType = _defaultAggregationType;
		type = NORMAL;
    columns = new com.ca.portal.resources.pangaea.model.Table[1];
  }
  
  public Table(String _name)
  {
    name = _name;
    defaultOrderingType = Ordering.AUTOMATIC;
    defaultAggregationType = Aggregation.AUTOMATIC;
		type = NORMAL;
    columns = new com.ca.portal.resources.pangaea.model.Table[1];
  }
  
  public Table(String _name, com.ca.portal.resources.pangaea.model.Table[] _columns)
  {
    name = _name;
    defaultOrderingType = Ordering.AUTOMATIC;
    defaultAggregationType = Aggregation.AUTOMATIC;
		type = NORMAL;
    columns = _columns;
  }
  
  /**
   * Builds a table of the given kind, named by the translated kind word; any type other than FACT
   * or VALUE gets the Normal name.
   */
  public Table(int _type) {
    type = _type;
		switch (type) {
			case FACT :
				name = BasePane.getTranslator().translate("Fact");
				break;
			case VALUE :
				name = BasePane.getTranslator().translate("Value");
				break;
			default :
				name = BasePane.getTranslator().translate("Normal");
				break;
		}
    defaultOrderingType = Ordering.AUTOMATIC;
    defaultAggregationType = Aggregation.AUTOMATIC;
    columns = new com.ca.portal.resources.pangaea.model.Table[1];
  }
	
  /**
   * Only FACT and VALUE tables can be recast; any other type throws. For a fact table, each row's
   * first column names a column table; the column of newFocus with an equivalent source is wrapped
   * into a fresh row of a new fact table.
   */
  public com.ca.portal.resources.pangaea.model.Table recast(com.ca.portal.resources.pangaea.model.Table newFocus) {
		switch (getType()) {
			case FACT : {
				Iterator iter = getRows().iterator();
				com.ca.portal.resources.pangaea.model.Table newFactTable = new com.ca.portal.resources.pangaea.model.Table(FACT);
				while (iter.hasNext()) {
					ColumnOrdering colOrder = (ColumnOrdering) ((Row) iter.next()).
							getColumn(0);
					newFactTable.addRow(new Row(
							new ColumnOrdering(
							newFocus.lookupColumn(colOrder.getTable().getSource()))));
				}
				return newFactTable;
			}
			case VALUE :
				// A value table carries no rows over, so an empty one is returned.
				return new com.ca.portal.resources.pangaea.model.Table(VALUE);
			default:
				throw new RuntimeException();
		}
  }
	
	public int compareTo(Object o2) {
		return getName().compareTo(((com.ca.portal.resources.pangaea.model.Table) o2).getName());
	}
	
	public com.ca.portal.resources.pangaea.model.TableRef getSource() {
		return source;
	}
	
	public void setSource(com.ca.portal.resources.pangaea.model.TableRef _source) {
		source = _source;
	}
	
	/**
	 * Equivalence is delegated to the source reference, so the source must be set before this is
	 * called.
	 */
	public boolean isEquivalentTo(com.ca.portal.resources.pangaea.model.TableRef ref) {
		return source.isEquivalentTo(ref);
	}
	
	/**
	 * Scans from the last column back, so when several columns match, the highest-numbered one is
	 * returned; null when none match.
	 */
	public com.ca.portal.resources.pangaea.model.Table lookupColumn(com.ca.portal.resources.pangaea.model.TableRef ref) {
		for (int i = columns.length - 1; i >= 0; i--) {
			if (columns[i].isEquivalentTo(ref)) {
				return columns[i];
			}
		}
		return null;
	}
	
	public Object getDisplayValue(boolean visible) {
		return getName();
	}

	public int getDisplayType() {
		return TYPE_DATA_VALUE;
	}
	
	public String getStringDisplayValue()	{
		return getName();
	}
	
  public int getColumnCount() {
    return columns.length;
  }
	
  public com.ca.portal.resources.pangaea.model.Table getColumn(int dim)	{
    return columns[dim];
  }

  /**
   * Returns the first column with the given name, or null.
   */
  public com.ca.portal.resources.pangaea.model.Table getColumn(String dim)	{
    for (int i = 0; i < columns.length; i++) {
      if (dim.equals(columns[i].getName())) {
        return columns[i];
      }
    }
    return null;
  }

  public com.ca.portal.resources.pangaea.model.Table[] getColumns() {
    return columns;
  }
  
  /**
   * Matches by identity, not by name; -1 when the table is not one of the columns.
   */
  public int getColumnNum(com.ca.portal.resources.pangaea.model.Table dim) {
    for (int i = 0; i < columns.length; i++) {
      if (dim == columns[i])	{
        return i;
      }
    }
    return -1;
  }

  public int getColumnNum(String dim) {
    for (int i = 0; i < columns.length; i++) {
      if (dim.equals(columns[i].getName())) {
        return i;
      }
    }
    return -1;
  }

	public int getType() {
		return type;
	}
	
  public int getCount()
  {
    return rows.size();
  }
  
  public Collection getRows()
  {
    return rows.values();
  }
  
  public String getName()
  {
    return name;
  }
  
  public String toString()
  {
    String result = "";

    result += "name: " + name;
    
    result += "column count: " + columns.length + "\n";
    for (int i = 0; i < columns.length; i ++)
    {
      if (columns[i] == null)
        result += "  " + i + ": (null)" + "\n";
      else
        result += "  "  + i + ": " + columns[i].toString() + "\n";
    }
    
    result += name + " row count: " + rows.size() + "\n";
    // Keys are sorted before listing, so they must be mutually comparable, including the Row keys
    // of multi-column tables.
    List list = new ArrayList(rows.keySet());
    Collections.sort(list);
    Iterator iter = list.iterator();
    int i = 0;
    while (iter.hasNext())
    {
      Object key = iter.next();
      result += i + ": " + key + "\n";
      i ++;
    }
    return result;
  }
  
  public int getDefaultOrderingType()
  {
    return defaultOrderingType;
  }
  
  public int getDefaultAggregationType()
  {
    return defaultAggregationType;
  }
  
  public void setDefaultAggregationType(int newDefaultAggregationType)
  {
    defaultAggregationType = newDefaultAggregationType;
  }
  
  public void setDefaultExcludeZero(boolean newDefaultExcludeZero)
  {
    defaultExcludeZero = newDefaultExcludeZero;
  }
  
  public boolean getDefaultExcludeZero()
  {
    return defaultExcludeZero;
  }
  
  /**
   * A table whose values are all NullValue or NAValue still counts as numeric, since both
   * implement NumberValue.
   */
  public boolean hasNumericRows()
  {
    return getRepresentativeObject() instanceof NumberValue;
  }
  
  /**
   * Returns the first column-0 value, in map iteration order, that is not null, NullValue or
   * NAValue. If none qualifies it returns the last value seen, and null for an empty table.
   */
  public Object getRepresentativeObject()
  {
    Object o = null;
    Iterator iter = rows.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      o = ((Row) entry.getValue()).getColumn(0);
      if (o != null && !(o instanceof NullValue || o instanceof NAValue))
        break;
    }
    return o;
  }
  
  /**
   * Cached sorted rows, indexed directly by ordering type.
   */
  private Row[][] orderings = new Row[3][];
  
  /**
   * The sorted array for a type is built from the current rows on first request and returned from
   * then on, wrapped as a fixed-size list.
   */
  public Collection getOrdering(int orderingType)
  {
    if (orderingType != Ordering.AUTOMATIC
         && orderingType != Ordering.ALPHABETICAL
         && orderingType != Ordering.SEQUENTIAL)
      throw new IllegalArgumentException(BasePane.getTranslator().translate("Illegal ordering type"));
    if (orderings[orderingType] == null)
    {
      Row[] ordering = new Row[getCount()];
      Iterator iter = getRows().iterator();
      int i = 0;
      while (iter.hasNext())
      {
        ordering[i] = (Row) iter.next();
        i ++;
      }
      Arrays.sort(ordering, ColumnOrdering.getComparator(orderingType));
      orderings[orderingType] = ordering;
    }
    return Arrays.asList(orderings[orderingType]);
  }
  
  /**
   * Linear scan by sequence number; null if no row has it.
   */
  public Row getRow(int seqNo)
  {
    Iterator iter = getRows().iterator();
    int i = 0;
    while (iter.hasNext())
    {
      Row row = (Row) iter.next();
      if (row.getSequence() == seqNo)
        return row;
      i ++;
    }
    return null;
  }
  
  /**
   * Expects the key form used in rows, so text must be passed as its display string rather than as
   * a StringValue.
   */
  public Row getRow(Object value)
  {
    return (Row) rows.get(value);
  }
  
  /**
   * Finds or creates the row for a value. An existing row has its count raised; a new one takes
   * the next sequence number and is bound to this table. A StringValue only forms the key, and the
   * new Row keeps the original value.
   */
  public Row assertedFind(Object value)
  {
    Object key = value;
    if (key instanceof StringValue)
      key = ((StringValue) value).getDisplayValue(true);
    Row row = (Row) rows.get(key);
    if (row != null)
    {
      row.incrementCount();
      return row;
    }
    row = new Row(value, nextSequenceNumber ++);
    rows.put(key, row);
    row.setTable(this);
    return row;
  }
  
  /**
   * rowValues must have no more entries than there are columns. Entry i is resolved in column
   * table i, last to first, and the resulting rows form one composite row.
   */
  public void addRow(Object[] rowValues)
  {
    Row[] row = new Row[rowValues.length];
    for (int i = row.length - 1; i >= 0; i --)
    {
      row[i] = columns[i].assertedFind(rowValues[i]);
    }
    addRow(new Row(row));
  }
  
  public void addRow(Row row)
  {
    // A sequence of -1 means unassigned and takes the next number. A higher given number moves the
    // counter past it, e.g. seq 7 with counter 3 leaves the counter at 8.
    int seq = row.getSequence();
    if (seq == -1)
    {
      row.setSequence(nextSequenceNumber ++);
    }
    else if (seq >= nextSequenceNumber)
    {
      nextSequenceNumber = seq + 1;
    }
    Object value;
    if (getColumnCount() == 1)
    {
      value = row.getColumn(0);
      if (value instanceof StringValue)
        value = ((StringValue) value).getDisplayValue(true);
    }
    else value = row;
    // A row with the same key replaces the earlier one. The table is set first, as rows of
    // different tables never match.
    row.setTable(this);
    rows.put(value, row);
  }
}
