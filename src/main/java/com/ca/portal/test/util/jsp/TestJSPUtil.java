/*
 * JUnit checks that PathUtility's JSP root path, joined with a relative JSP name, and its servlet
 * root path each equal a fixed expected string.
 */
package com.ca.portal.test.util.jsp;

import com.ca.portal.util.PathUtility;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * test PathUtility jsp and servlet root paths
 *  
 */

public class TestJSPUtil extends TestCase
{

	public TestJSPUtil(String sTestFileName)
	{
		super(sTestFileName);
	}

	protected void setUp()
	{
	}

	// test getJSPDir()
	public void testGetJSPDir()
	{
		String strJSPFile = new String("admin/publish.jsp");
		// The relative name is appended with no separator, so the expected value needs
		// getJSPRootPath to end with a slash.
		String strFullJSPFilePath = PathUtility.getJSPRootPath() + strJSPFile;
		String strExpectValue = "/jsp/admin/publish.jsp";
		Assert.assertTrue(strFullJSPFilePath.equals(strExpectValue));
	}
	public void testGetServletDir()
	{
		String strServletPath = PathUtility.getServletRootPath();
		String strExpectValue = "/servlet/portal/";
		Assert.assertTrue(strServletPath.equals(strExpectValue));
	}
	protected void tearDown()
	{
	}
}
