package com.ca.portal.test.util.log;

import com.ca.portal.util.Log;
import com.ca.portal.util.log.LogConstants;
import com.ca.portal.util.log.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestLog extends TestCase
{

	String logDir =  null;
	String testFile = null;
	String msg = "Killroy was here";
	
	public TestLog(String name)
	{
		super(name);
	}

	protected void setUp()
	{
		startLog();
	}
	
	public void testWriteSingleMsg()
	{
		// print something to the log
		Log.log(5, msg, this);
		
		StringBuffer data = null;
		try
		{
			// read the log file syncroneouslly
			BufferedReader in = new BufferedReader(new FileReader(logDir + File.separator + "TestLog.log"));
			data = new StringBuffer();
			String line = null;
			
			while ((line = in.readLine()) != null)
			{
				data.append(line);
			}
			

			// close the file
			in.close();
			
			// see if the message is in the file
			String match = data.toString();
			int i = match.indexOf(msg);
			boolean found = false;
			
			// The check is i > 0, not i >= 0, so a message sitting at the very start of the file
			// does not count as found.
			if (i > 0)
				found = true;
				
			// Assert true
			Assert.assertTrue(found);
		}
		catch (Exception e)
		{
			// Any I/O failure fails the test, so a missing log file is reported.
			Assert.fail(e.toString());
		}
		
	}
	
	/**
	 * Registers a file listener with minimum severity 0 so the severity 5 message in the test is
	 * written to the file.
	 */
	public void startLog()
	{
		logDir = System.getProperty("user.dir");
		testFile = logDir + File.separator + "TestLog.log";
		
		// instantiate the log
		try
		{
			LogFile log = new LogFile(testFile);
			log.setMinSeverity(LogConstants.ALL_MESSAGES);
			Log.addLogListener(log);
		}
		catch (Exception e)
		{
			// If the log file cannot be opened, the error goes to whatever listeners already exist
			// and the test continues.
			Log.log(LogConstants.EXCEPTION, e, this);
		}	
	}
	
	protected void tearDown()
	{
		
	}
}
