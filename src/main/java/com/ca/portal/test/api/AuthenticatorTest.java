/*
 * Checks the portal's login handling against a server expected at localhost:8080. One test
 * compares the raw login page with a stored expected file. The other two each run a scripted XML
 * test file through XmlVerifier, asserting first that the file was read and then that each step it
 * holds passes.
 */
package com.ca.portal.test.api;

import com.ca.portal.test.api.xml.XmlVerifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests for the basic authenticator.
 */
public class AuthenticatorTest extends TestCase
{
   /**
    * Data and test files are looked up in the directory the JVM was started from.
    */
   private static final String WORKINGDIR = System.getProperties().getProperty("user.dir") +
      File.separator;

   public AuthenticatorTest(String name)
   {
      super(name);
   }

   /**
    * Fetches the portal root without logging in and ends every line with "\n", the same form
    * HarnessUtil.getExpected builds from a file, so equals can compare them; any failure gives
    * null.
    */
   private String getDisplay()
   {
      try
      {
         URL url = new URL("http://localhost:8080/servlet/portal/");
         BufferedReader br = new BufferedReader( new InputStreamReader( url.openStream() ));
         StringBuffer page = new StringBuffer();
         String line = null;

         while ((line = br.readLine()) != null)
         {
            page.append(line);
            page.append("\n");
         }
         return page.toString();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public void testAuthenticationDisplay()
   {
      String display = getDisplay();
      String expected = HarnessUtil.getExpected(WORKINGDIR + "authenticationTestDisplay.data");

      Assert.assertTrue(display.equals(expected));
   }

   public void testAuthenticationHandler1()
   {
      this.runXmlVerifyTest("authenticationTestHandler1");
   }

   public void testAuthenticationHandler2()
   {
      this.runXmlVerifyTest("authenticationTestHandler2");
   }

   private void runXmlVerifyTest(String testname)
   {
      XmlVerifier xml = new XmlVerifier(WORKINGDIR + testname + ".test");

      Assert.assertTrue("Error Reading Test: " + testname, xml.isGoodFileRead());
      while (xml.hasMoreTests())
      {
         // The current step's name is the assertion message, so a failing run reports which step
         // broke.
         Assert.assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
      }
   }
}
