/*
 * Wraps text that displays as itself and orders by String.compareTo; Table keys such values by
 * this text, so equal text shares one row.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;

public class StringValue implements Comparable, Serializable, Value
{  
	private String value;

	public StringValue(String _value) {
		value = _value;
	}
	
	public String stringValue() {
		return value;
	}
	
  public int compareTo(Object o2)
  { return this == o2 ? 0 : value.compareTo(((StringValue) o2).stringValue()); }

	public Object getDisplayValue(boolean visible)
  { return value; }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }
	
	public String getStringDisplayValue()	{
		return value;
	}
}
