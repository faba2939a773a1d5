/*
 * JUnit test that reads url, username and password from a properties file relative to the working
 * directory, authenticates with BasicAuthenticator and expects the fetched content to start with
 * <HTML>.
 */
package com.ca.portal.test.util.url;

import com.ca.portal.util.BasicAuthenticator;
import com.ca.portal.util.Log;

import java.io.FileInputStream;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestBasicAuthenticator extends TestCase
{

	
	public TestBasicAuthenticator(String sTestFileName)
	{
		super(sTestFileName);
	}

	// test authenticate()
	public void testAuthenticator() throws Exception
	{
		String filename = "util/url/test.properties";
		Properties p = new Properties();

		// read name/value pairs from this properties file
		try
		{
			// A load failure is only logged, so the three lookups below then return null.
			p.load(new FileInputStream(filename));
		}
		catch (Exception e)
		{
			Log.log(e);
		}

		String url = p.getProperty("url");
		String username = p.getProperty("username");
		String password = p.getProperty("password");

		try
		{
			BasicAuthenticator ba = new BasicAuthenticator();
			ba.authenticate(url, username, password);
			System.out.println(ba.getContent());
			Assert.assertTrue(ba.getContent().startsWith("<HTML>"));
		}
		catch (Exception e)
		{
			// The message masks the password and leaves out the original exception.
			throw new Exception("Unable to connect to server: " + url + " with credentials " + username + "/****");
		}
	}
}
