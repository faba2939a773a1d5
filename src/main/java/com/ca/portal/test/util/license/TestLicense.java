/*
 * JUnit test case whose constructor passes the test name on to TestCase.
 */
package com.ca.portal.test.util.license;

import junit.framework.TestCase;

/**
 * test license
 *  
 */

public class TestLicense extends TestCase
{

	public TestLicense(String sTestFileName)
	{
		super(sTestFileName);
	}

	// test license()
	public void testLicense()
	{
	}
}
