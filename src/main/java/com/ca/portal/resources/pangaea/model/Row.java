package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.pangaea.model.value.NumberValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;

public class Row implements Comparable, Serializable, Value {

  private Table dimension;
  private Object[] members;
  private int sequence;
  private int count = 0;

  public Row(int count) {
    members = new Object[count];
    // -1 means no sequence has been assigned.
    sequence = -1;
  }

  public Row(Object[] _members) {
    members = _members;
    sequence = -1;
  }

  public Row(Object _member) {
    members = new Object[1];
    members[0] = _member;
    sequence = -1;
  }

  public Row(Object _member, int _sequence) {
    members = new Object[1];
    members[0] = _member;
    sequence = _sequence;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < members.length; i++)
      sb.append(((Value) members[i]).getStringDisplayValue() + " ");
    return sb.toString();
  }

  /**
   * Compares the first member against o2, unwrapping nested Rows until a non-Row value is reached.
   */
  public int compareTo(Object o2) {
    Comparable c1 = (Comparable) members[0];
    for (; o2 instanceof Row; o2 = ((Row) o2).members[0]) {
      ;
    }
    return c1.compareTo(o2);
  }

  /**
   * Members are compared by identity, and dimensions must be the same Table instance.
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Row)) {
      return false;
    }
    final Row ro = (Row) o;
    if (dimension != ro.dimension) {
      return false;
    }
    if (members.length != ro.members.length) {
      return false;
    }
    for (int i = members.length - 1; i >= 0; i--) {
      if (members[i] != ro.members[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Hashes only the first member, which is consistent with equals since equal rows share identical
   * members; an empty row uses its table's hash.
   */
  public int hashCode() {
    if (members.length > 0) {
      return members[0].hashCode();
    } else {
      return dimension.hashCode();
    }
  }

  public Object getDisplayValue(boolean visible) {
    return getColumn(0);
  }

  public int getDisplayType() {
    return TYPE_DATA_VALUE;
  }

  public String getStringDisplayValue() {
    Object value = getColumn(0);
    if (value instanceof Value)
      return ((Value) value).getStringDisplayValue();
    return value.toString();
  }

  /** Returns a member of the row with a given ordinal (the first one has ordinal 0).  */
  public Object getColumn(int dimNum) {
    return members[dimNum];
  }

  /** Returns an array of the members in this row. */
  public Object[] getColumns() {
    return members;
  }

  /** Sets the nth member of this row to member.  */
  public void setRow(int dimNum, Object member) {
    members[dimNum] = member;
  }

  /** Makes a double out of the row value if possible.  */
  public double doubleValue() {
    Object value = members[0];
    if (value instanceof NumberValue)
      return ((NumberValue) value).doubleValue();
    else
      try {
        return Double.parseDouble(value.toString());
      } catch (NumberFormatException e) {
        return 0;
      }
  }

  /** Gets a string representation of the row value.  */
  public String stringValue() {
    Object value = members[0];
    return value.toString();
  }

  public void dump() {
    for (int i = 0; i < members.length; i++) {
      System.out.print(" " + members[i].toString());
    }
    System.out.println();
  }

  /** Gets the sequence value to use for sorting with SEQUENTIAL ordering within a Pivot Axes */
  public int getSequence() {
    return sequence;
  }

  /** Sets the sequence value to use for sorting with SEQUENTIAL ordering within a Pivot Axes */
  public void setSequence(int _sequence) {
    sequence = _sequence;
  }

  /** Increments the use count. */
  public void incrementCount() {
    count++;
  }

  /** Returns the use count for the row. */
  public int getCount() {
    return count;
  }

  /* package */ void setTable(Table _dimension) {
    dimension = _dimension;
  }

  public Table getTable() {
    return dimension;
  }
}

// End Row.java
