/*
 * Numeric placeholder shown as N/A: it reads as zero, compares equal to anything, and is shared
 * through the VALUE instance.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;

public class NAValue implements Comparable, Serializable, NumberValue
{  
	public static NAValue VALUE = new NAValue();
  public int intValue()
  { return 0; }
  public double doubleValue()
  { return 0; }
  public int compareTo(Object o2)
  { return 0; }

	public Object getDisplayValue(boolean visible)
  { return "N/A"; }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }

	public String getStringDisplayValue()	{
		return "N/A";
	}
}
