/*
 * Sort-test fixture exposing both a date and a name; each constructor sets one field and leaves
 * the other at 0 or null.
 */
package com.ca.portal.test.util.sort;

import com.ca.portal.util.sort.DateComparable;
import com.ca.portal.util.sort.NameComparable;

public class FruitObject implements DateComparable, NameComparable
{
	long l_dateVal;
	String s_stringVal;
	
	public FruitObject(long val)
	{
		l_dateVal = val;
	}
	
	public FruitObject(String val)
	{
		s_stringVal = val;
	}
	
	public long getComparableDate()
	{
		return l_dateVal;
	}
	
	public String getComparableName()
	{
		return s_stringVal;
	}
}
