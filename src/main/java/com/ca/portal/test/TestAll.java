/*
 * Builds one JUnit suite from a plain-text list of test class names and runs it with the text
 * runner. suite() first reads the whole list file, then loads and adds each named class in file
 * order. If the file cannot be read, the error is logged and the list stays empty or partial, so
 * the suite can come back with no tests.
 */
package com.ca.portal.test;

import com.ca.portal.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Test runner class.
 */
public class TestAll
{
   /**
    * Default list file, resolved against the working directory; the "propsfile" system property
    * replaces it when set.
    */
   public final static String PROPS_FILE = "tests.properties";

   public static void main( String[] args )
   {
      TestRunner.run( TestAll.suite() );
   }

   public static Test suite()
   {
      TestSuite suite = new TestSuite( "Util Test Suite" );
      String propfile = PROPS_FILE;
      String filename = System.getProperty("propsfile");
    
      if (filename != null)
      {
        propfile = filename;
      }
     
      LinkedList list = new LinkedList();
      try
      {
        BufferedReader br = new BufferedReader(new FileReader( propfile ));
        String oneLine = null;
        while ((oneLine = br.readLine()) != null)
        {
                oneLine = oneLine.trim();
                // Lines are trimmed first, so indented "#" lines are skipped too; blank lines pass
                // this check and become empty names that Class.forName rejects below.
                if (!oneLine.startsWith("#"))
                {
                        list.add(oneLine);
                }
        }
      }
      catch(Exception e)
      {
        Log.log(e);
      }
      int length = list.size();
      for (int i=0;i<length;i++)
      {
        String testname = (String)list.get(i);
        
        try
        {
                // an unknown name is logged and skipped; a class's suite() gives its tests
                Class.forName(testname);
                suite.addTest(new TestRunner().getTest(testname));
        }
        catch(Exception e)
        {
          Log.log(e);
        }
      }
      return suite;
   }   
}
