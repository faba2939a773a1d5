/*
 * Wraps a double as a numeric value. The String constructor parses with Double.valueOf, and
 * compareTo accepts any NumberValue through its double reading. intValue truncates toward zero, so
 * 2.9 gives 2 and -2.9 gives -2.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;

public class DoubleValue implements Comparable, Serializable, NumberValue
{

  private double value;

  public DoubleValue(double _value) {
    value = _value;
  }

  public DoubleValue(String _value)
      throws NumberFormatException {
    this(Double.valueOf(_value).doubleValue());
  }

  public int intValue() {
    return (int) value;
  }

	public double doubleValue() {
		return value;
	}

	public int compareTo(Object o2) {
		return Double.compare(value, ((NumberValue) o2).doubleValue());
	}

	public Object getDisplayValue(boolean visible)
  { return Double.toString(value); }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }
	
	public String getStringDisplayValue()	{
		return Double.toString(value);
	}

}
