/*
 * Drives the dynamic content framework end to end through the DynamicContentTestUtil component.
 * setUp adds the component with an XML script and keeps the object key it returns. The single test
 * views the component, opens its configuration, posts new PARAM1 to PARAM3 values and views it
 * again, matching each page against a template with TemplateUtil.getVars. tearDown passes the key
 * to a removal script.
 */
package com.ca.portal.test.api;

import com.ca.portal.test.api.xml.XmlVerifier;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests for dynamic content.
 */
public class DynamicContentTest extends TestCase
{
   private static final String WORKINGDIR = System.getProperties().getProperty("user.dir") +
      File.separator;
   protected static final String INITURLSTRING = "http://localhost:8080/servlet/portal/serve/Library/com.ca.portal.test.api.DynamicContentTestUtil";
   /**
    * Set by addDynamicContentFile; every URL after Init is built from it, so setUp must run first.
    */
   private String fileObjectKey;
   
   public DynamicContentTest(String name)
   {
      super(name);
   }

   public void testDynamicContent()
   {
     // Order matters: configuration is read before ChangeConfig posts new values, and CheckChange
     // fetches the page after that post.
     Init();
     Configure();
     ChangeConfig();
     CheckChange();
     
   }
   protected void Init()
   {
     // The expected file is a template: text between "??" markers names a variable captured from
     // the page, the rest must appear in order. Example: template "a??x??b" against "a123b" finds
     // "a" at 0, then "b" at 4, so x = "123" and the match succeeds.
     String aMask = HarnessUtil.getExpected(WORKINGDIR + "DynamicContentInitialResult.data");
     String aSubject = HarnessUtil.getWeb(INITURLSTRING, "admin", "admin");
     boolean matched;
     TemplateUtil test = new TemplateUtil();
     matched = test.getVars(aMask,aSubject);
     // getVars returns false only when a literal piece of the template is missing after the
     // previous match.
     if (matched == false)
     {
       Assert.assertTrue("result of Init does not match expected", false);
     }
   }
   protected void  Configure()
   {
     String aMask = HarnessUtil.getExpected(WORKINGDIR + "DynamicContentConfigResult.data");
     String aSubject = HarnessUtil.getWeb("http://localhost:8080/servlet/portal/prop/showelementconfig/" +
                                          fileObjectKey, "admin", "admin");
     boolean matched;
     TemplateUtil test = new TemplateUtil();
     matched = test.getVars(aMask,aSubject);
     if (matched == false)
     {
       Assert.assertTrue("result of Configure does not match expected", false);
     }
   }
   protected void ChangeConfig()
   {
     // An empty variable between two markers with no literal text around it, so any response
     // matches; this step only sends the new values.
     String aMask = "????";
     String aSubject = HarnessUtil.getWeb("http://localhost:8080/servlet/portal/workplace/saveconfig/" +
                                          fileObjectKey + "", "admin", "admin","PARAM1=test1&PARAM2=test2&PARAM3=test3");
     boolean matched;
     TemplateUtil test = new TemplateUtil();
     matched = test.getVars(aMask,aSubject);
     if (matched == false)
     {
       Assert.assertTrue("result of ChangeConfig does not match expected", false);
     }
   }
   protected void CheckChange()
   {
     String aMask = HarnessUtil.getExpected(WORKINGDIR + "DynamicContentConfiguredResult.data");
     String aSubject = HarnessUtil.getWeb("http://localhost:8080/servlet/portal/serve/" +
                                          fileObjectKey, "admin", "admin");
     boolean matched;
     TemplateUtil test = new TemplateUtil();
     matched = test.getVars(aMask,aSubject);
     if (matched == false)
     {
       Assert.assertTrue("result of CheckChange does not match expected", false);
     }

   }

   protected void setUp()
   {
     addDynamicContentFile();
   }
   protected void tearDown()
   {
    removeDynamicContentFile();
   }

   protected void addDynamicContentFile()
   {
      //add the dynamic content file to the site

      XmlVerifier xml = new XmlVerifier(WORKINGDIR + "DynamicContentTestUtilAdd.test");
      Assert.assertTrue("Error Reading Test: DynamicContentTestUtilAdd", xml.isGoodFileRead());

      while (xml.hasMoreTests())
      {
         Assert.assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
      }
      fileObjectKey = (String) xml.getParams().get("objectkey");
   }

   protected void removeDynamicContentFile()
   {
     //remove dynamic content file
     XmlVerifier xml = new XmlVerifier(WORKINGDIR + "DynamicContentTestUtilRemove.test");
     Assert.assertTrue("Error Reading Test: DynamicContentTestUtilRemove", xml.isGoodFileRead());
     // The key must be in the verifier's parameters before its steps run, so the removal steps can
     // refer to it.
     xml.getParams().put("objectkey",fileObjectKey);

     while (xml.hasMoreTests())
      {
         Assert.assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
      }
   }
}
