/*
 * Reads the same url and credential properties, registers three headers with URLHeaderManager, one
 * a Basic Authorization value, then applies them to a URL; failures are only logged and nothing is
 * asserted.
 */
package com.ca.portal.test.util.url;

import com.ca.portal.util.Log;
import com.ca.portal.util.URLHeaderManager;
import com.ca.portal.util.io.Base64;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import junit.framework.TestCase;

public class TestURLHeaderManager extends TestCase
{

	public TestURLHeaderManager(String name)
	{
		super(name);
	}

	public void testURLHeaderManager()
	{
		String filename = "util/url/test.properties";
		Properties p = new Properties();

		// read name/value pairs from this properties file
		try
		{
			p.load(new FileInputStream(filename));
		}
		catch (Exception e)
		{
			Log.log(e);
		}

		String urlname = p.getProperty("url");
		String username = p.getProperty("username");
		String password = p.getProperty("password");

		URLHeaderManager.addHeader("lastname", "smith");
		
		// The value is "Basic " plus the Base64 form of "username:password" encoded with the
		// platform default charset; a missing property becomes the text null.
		URLHeaderManager.addHeader("Authorization", "Basic " + new Base64().encode((username+":"+password).getBytes()));
		URLHeaderManager.addHeader("firstname", "alex");
	
		URL url;
		try
		{			
			url = new URL(urlname);
			URLHeaderManager.setHeaders(url);

		}
		catch (Exception e)
		{
			Log.log(e);
		}
	}
}
