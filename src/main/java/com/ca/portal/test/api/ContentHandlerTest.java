/*
 * Checks that a document served through the test content handler comes back as stored. setUp runs
 * a creation script through XmlVerifier and keeps the parameters it collected. tearDown hands
 * those same parameters to a deletion script, so the delete steps can use values that creation
 * produced.
 */
package com.ca.portal.test.api;

import com.ca.portal.test.api.xml.XmlVerifier;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests for content handler.
 */
public class ContentHandlerTest extends TestCase
{
   private static final String WORKINGDIR = System.getProperties().getProperty("user.dir") +
      File.separator;
   /**
    * Carries the creation script's parameters from setUp to tearDown of the same run; null until
    * setUp finishes.
    */
   private HashMap testState = null;

   private static final String URLSTRING = "http://localhost:8080/servlet/portal/serve/Library/contentHandlerTest.tst";
   private static final String FILENAME = WORKINGDIR + "ContentHandlerTest.data";

   public ContentHandlerTest(String name)
   {
      super(name);
   }

   public void testContentHandler()
   {
      // Both sides end each line with "\n", so the comparison is exact, trailing newline included.
      Assert.assertTrue(HarnessUtil.getExpected(FILENAME).equals(HarnessUtil.getWeb(URLSTRING, "admin", "admin")));
   }

   protected void setUp() throws IOException
   {
      XmlVerifier xml = new XmlVerifier(WORKINGDIR + "contentHandlerTestCreate.test");

      Assert.assertTrue("Error Reading Test: contentHandlerTestCreate", xml.isGoodFileRead());
   
      while (xml.hasMoreTests())
      {
         Assert.assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
      }
      testState = xml.getParams();
   }

   protected void tearDown() throws IOException
   {
      XmlVerifier xml = new XmlVerifier(WORKINGDIR + "contentHandlerTestDelete.test");

      Assert.assertTrue("Error Reading Test: contentHandlerTestDelete", xml.isGoodFileRead());

      xml.setParams(testState);

      while (xml.hasMoreTests())
      {
         Assert.assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
      }
   }
}
