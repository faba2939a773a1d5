/*
 * Wraps a Date as a value that displays and orders by that date; comparing an instance with itself
 * returns 0 at once, without reading the date.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.Serializable;
import java.util.Date;

public class DateValue implements Comparable, Serializable, Value {
	private Date value;

	public DateValue(Date _value) {
		value = _value;
	}

	public Date dateValue() {
		return value;
	}

	public int compareTo(Object o2) {
		return this == o2 ? 0 : value.compareTo(((DateValue) o2).dateValue());
	}

	public Object getDisplayValue(boolean visible)
  { return value; }

	public int getDisplayType()
  { return TYPE_DATA_VALUE; }
	
	public String getStringDisplayValue()	{
		return value.toString();
	}

}
