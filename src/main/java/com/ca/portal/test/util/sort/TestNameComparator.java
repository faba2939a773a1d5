/*
 * JUnit tests for NameComparator: each test builds four objects, sorts them with Arrays.sort and
 * checks the order. The mixed test includes one VeggieObject, which has no name, and expects it
 * after the three named objects.
 */
package com.ca.portal.test.util.sort;

import com.ca.portal.util.sort.NameComparator;

import java.util.Arrays;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestNameComparator extends TestCase
{

	FruitObject[] fruit;
	Object[] misc;
	
	public TestNameComparator(String args)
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

	public void testNameSort()
	{
		fruit[0] = new FruitObject("banana");
		fruit[1] = new FruitObject("apple");
		fruit[2] = new FruitObject("orange");
		fruit[3] = new FruitObject("appricote");
		
		Arrays.sort(fruit, new NameComparator());
		
		// apple precedes appricote because they first differ at the fourth character, where 'l'
		// comes before 'r'.
		Assert.assertTrue(fruit[0].s_stringVal.equals("apple"));
		Assert.assertTrue(fruit[1].s_stringVal.equals("appricote"));
		Assert.assertTrue(fruit[2].s_stringVal.equals("banana"));
		Assert.assertTrue(fruit[3].s_stringVal.equals("orange"));
	}
	
	public void testMixedSortObjects()
	{
		// This local array hides the misc field created in setUp.
		Object[] misc = new Object[4];
		
		misc[0] = new BreadObject("banana");
		misc[1] = new VeggieObject(1L);
		misc[2] = new BreadObject("orange");
		misc[3] = new BreadObject("appricote");

		Arrays.sort(misc, new NameComparator());
		
		BreadObject b = (BreadObject)misc[0];
		Assert.assertTrue(b.s_stringVal.equals("appricote"));
		
		b = (BreadObject)misc[1];
		Assert.assertTrue(b.s_stringVal.equals("banana"));
		
		b = (BreadObject)misc[2];
		Assert.assertTrue(b.s_stringVal.equals("orange"));
		
		Assert.assertTrue(misc[3] instanceof VeggieObject);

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
