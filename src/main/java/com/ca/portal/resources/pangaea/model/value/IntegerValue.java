/*
 * Wraps an int as a numeric value; the String constructor parses with Integer.parseInt.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;

public class IntegerValue implements Comparable, Serializable, NumberValue
{ 
  private int value;

  public IntegerValue(int _value)
  {
    value = _value;
  }
  
  public IntegerValue(String _value)
      throws NumberFormatException
  {
    this(Integer.parseInt(_value));
  }
  
  public int intValue()
  {
    return value;
  }
  
  public double doubleValue() {
    return (double) value;
  }
  
  /**
   * Returns the difference of the int readings, e.g. 5 against 3 gives 2; a DoubleValue of 2.9 is
   * read as 2.
   */
  public int compareTo(Object o2)
  {
    return value - ((NumberValue) o2).intValue();
  }

  public Object getDisplayValue(boolean visible)
  { return Integer.toString(value); }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }
	
	public String getStringDisplayValue()	{
		return Integer.toString(value);
	}
}
