/*
 * Numeric placeholder shown as NULL: it reads as zero, compares equal to anything, and is shared
 * through VALUE; Table skips it when picking a representative value.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;

public class NullValue implements Comparable, Serializable, NumberValue
{  
	public static NullValue VALUE = new NullValue();
  public int intValue()
  { return 0; }
  public double doubleValue()
  { return 0; }
  public int compareTo(Object o2)
  { return 0; }

	public Object getDisplayValue(boolean visible)
  { return "NULL"; }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }

	public String getStringDisplayValue()	{
		return "NULL";
	}
}
