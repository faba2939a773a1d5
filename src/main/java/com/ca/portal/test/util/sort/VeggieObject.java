/*
 * Sort-test fixture exposing only a date; the string constructor leaves the date at 0 and its
 * string is never returned.
 */
package com.ca.portal.test.util.sort;

import com.ca.portal.util.sort.DateComparable;

public class VeggieObject implements DateComparable
{
	long l_dateVal;
	String s_stringVal;
	
	public VeggieObject(long val)
	{
		l_dateVal = val;
	}
	
	public VeggieObject(String val)
	{
		s_stringVal = val;
	}
	
	public long getComparableDate()
	{
		return l_dateVal;
	}
	

}
