/*
 * JUnit tests for DateComparator: setUp gives each test fresh four-element arrays, which the test
 * fills, sorts with Arrays.sort and checks. The mixed test expects the one object that exposes no
 * date to sort last.
 */
package com.ca.portal.test.util.sort;

import com.ca.portal.util.sort.DateComparator;

import java.util.Arrays;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDateComparator extends TestCase
{

	FruitObject[] fruit;
	Object[] misc;
	
	public TestDateComparator(String args)
	{
		super(args);
	}

	/**
	 * @see TestCase#setUp()
	 */
	 
	protected void setUp()
	{
		fruit = new FruitObject[4];
		misc = new Object[4];
	}

	public void testDateSortLongs()
	{
		long date = 5;
		
		// date starts at 5 and post-increments, giving 5 and 6 and leaving date at 7; then 7/2 is
		// 3 by integer division and 7-6 is 1, so the sorted order is 1, 3, 5, 6.
		fruit[0] = new FruitObject(date++);
		fruit[1] = new FruitObject(date++);
		fruit[2] = new FruitObject(date/2);
		fruit[3] = new FruitObject(date-6);
		
		Arrays.sort(fruit, new DateComparator());
		
		Assert.assertTrue(fruit[0].l_dateVal == 1);
		Assert.assertTrue(fruit[1].l_dateVal == 3);
		Assert.assertTrue(fruit[2].l_dateVal == 5);
		Assert.assertTrue(fruit[3].l_dateVal == 6);
	}
	
	public void testMixedSortObjects()
	{		
		misc[0] = new VeggieObject(5);
		misc[1] = new BreadObject("corn");
		misc[2] = new VeggieObject(3);
		misc[3] = new VeggieObject(1);

		Arrays.sort(misc, new DateComparator());
		
		VeggieObject v = (VeggieObject)misc[0];

		Assert.assertTrue(v.l_dateVal == 1);
		
		v = (VeggieObject)misc[1];
		Assert.assertTrue(v.l_dateVal == 3);
		
		v = (VeggieObject)misc[2];
		Assert.assertTrue(v.l_dateVal == 5);
		
		Assert.assertTrue(misc[3] instanceof BreadObject);

	}

	/**
	 * @see TestCase#tearDown()
	 */
	 
	protected void tearDown()
	{
		fruit = null;
		misc = null;
	}

}
