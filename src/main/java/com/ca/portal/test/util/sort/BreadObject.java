/*
 * Sort-test fixture that exposes only its string value as a comparable name; the long value is
 * stored but never returned.
 */
package com.ca.portal.test.util.sort;

import com.ca.portal.util.sort.NameComparable;

public class BreadObject implements NameComparable
{
	long l_dateVal;
	String s_stringVal;
	
	public BreadObject(long val)
	{
		l_dateVal = val;
	}
	
	public BreadObject(String val)
	{
		s_stringVal = val;
	}
	
	public String getComparableName()
	{
		return s_stringVal;
	}
			
	public void testMethod()
	{
	}
}
