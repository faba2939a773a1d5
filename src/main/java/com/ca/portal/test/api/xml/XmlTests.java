/*
 * Runs each XML API test file named in a config file as its own JUnit test and writes the outcome
 * as an HTML page. suite() reads the names through getTests and creates one anonymous XmlTests per
 * name, whose runTest passes that name to runXmlVerifyTest. runXmlVerifyTest drives an XmlVerifier
 * over the matching .txt file and writes one table row per request/expected-response pair. All
 * instances write through the static resultWriter, which each constructor call reopens and starts
 * with the page head, so an instance must be constructed before it writes result rows.
 */
package com.ca.portal.test.api.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 *
 * This is the main suite to for the xml tests to be included
 *   A new txt file that follows the guidelines will be needed for each
 *   xml api being tested
 *
 * Test File layout
 *   The file consists of a request that starts with '#REQUEST' followed by
 *   the test name, then an expected response that starts with
 *   '#EXPECTEDRESPONSE'; after the final line of the expected response the
 *   next '#REQUEST' begins a new test.
 *   Comments can be written on a line that begins with two '#'.
 *
 */


public class XmlTests extends TestCase {
    /**
     * Test files and the config file are found under the working directory; with a working
     * directory of /w and "/" as separator this is /w/xml/.
     */
    private static final String TESTDIRECTORY = System.getProperty("user.dir") + File.separator
                                                + "xml" + File.separator;
    
    private static final String CONFIGFILE = TESTDIRECTORY
                                                + "xmlTests.config";
    
    /**
     * When the portal.dir system property is unset this is null, so the paths built in
     * printResultPageHead begin with "null", the loads fail, and the header shows its "Not Found"
     * defaults.
     */
    private static final String PORTALDIRECTORY = System.getProperty("portal.dir");
    
    /**
     * Static default endpoint that each constructor call replaces with targethost.url when the
     * properties file defines it.
     */
    private static String XMLURL = "http://localhost:8080/servlet/portal/xml-api";
    
    /**
     * Read from xmlTests.properties in the working directory; besides the target URL it supplies
     * the appl.server, java.runtime.version, test.user and note values printed in the page header.
     */
    private Properties xmlTestsPro = new Properties();
    
    /**
     * Static so that every test instance appends to the same page; autoflush is on, so each
     * println reaches the file without a close.
     */
    private static PrintWriter resultWriter;
    
    /**
     * Constructor will set the name
     *
     * @param name :name of the test
     */
    public XmlTests(String name) {
        // The name is the test file's base name without ".txt"; runTest later passes it back to
        // runXmlVerifyTest through getName().
        super(name);
        try {
            // If the file is missing, xmlTestsPro stays empty and every getProperty call below
            // returns its default.
            xmlTestsPro.load(new FileInputStream("xmlTests.properties"));
        } catch (IOException ex) {
            System.out.println("Could not find properties file:  Loading defaults");
        }
        XMLURL= xmlTestsPro.getProperty("targethost.url", XMLURL);   
        File resultFile = new File(System.getProperties().getProperty("user.dir") + File.separator + "xmlTestsResult.html");
        File logDir = new File(System.getProperties().getProperty("user.dir") + File.separator + "xml" + File.separator + "log");
        try {
            //Create the result file.
            resultFile.createNewFile();
            // A FileOutputStream opened without append mode starts the file empty, so each
            // construction begins the page again.
            resultWriter = new PrintWriter(new FileOutputStream(resultFile), true);
            
            //Create a log dir if it does not exist.
            if (!logDir.exists()) {
                // mkdir creates only the last level, so this works only when the xml directory
                // already exists; XmlVerifier writes its failure logs here.
                logDir.mkdir();
            }
        } catch (FileNotFoundException fne) {
            // After a failed open, resultWriter keeps whatever value it had before this call.
            System.out.println(resultFile.getAbsolutePath() + " not found." );
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
                
        printResultPageHead();
    }
    
 /**
  *  Will return a vector of file names(without .txt)
  *  retrieved from CONFIGFILE
  *
  * @return vector of strings
  */
    private static Vector getTests() {
        // Returns test file names in config order, trimmed, with blank lines and lines starting
        // with "##" skipped; a name listed twice stays in twice and runs twice.
        Vector testVector = new Vector();
        String testName = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(CONFIGFILE));
            // Handles the first line on its own, before the ready() loop; for example the lines
            // "## api", "users", "" and "groups" give [users, groups].
            if ((testName = in.readLine()) != null) {
                testName = testName.trim();
                if (testName.length() != 0 && !testName.startsWith("##")) {
                    testVector.add(testName);
                }
            }
            while (in.ready()) {
                if ((testName = in.readLine()) != null) {
                    testName = testName.trim();
                    if (testName.length() != 0 && !testName.startsWith("##")) {
                        testVector.add(testName);
                    }
                }
            }
            return testVector;
        } catch (IOException ex) {
            System.out.println("Problem reading file " +CONFIGFILE);
            return testVector;
        }
    }

    /**
     * This method will retrieve the txt filenames to be used for the
     * tests and add to the test suite
     *
     * @return suite of tests
     */
    public static Test suite() {
        TestSuite suite = new TestSuite();
        Vector testVector = getTests();
        for (int i = 0; i < testVector.size(); i++) {
            // The anonymous subclass overrides runTest, so JUnit never looks for a method named
            // after the test; the name only selects the test file.
            suite.addTest(new XmlTests((String) testVector.get(i)) {
                protected void runTest() {
                    // method references the name of the test filename
                     runXmlVerifyTest(getName());
                }
             });
        }
        return suite;
    }
    
 
    
    /**
     * Runs every test of the given test file and writes the results
     * to the result page.
     *
     */
    
    public void runXmlVerifyTest(String testname) {
        // For testname "users" this reads TESTDIRECTORY + "users.txt".
        String testfile = TESTDIRECTORY + testname + ".txt";
        XmlVerifier xml = new XmlVerifier(XMLURL, testfile);
        // If the file could not be parsed, the JUnit test fails here before any HTML is written
        // for this file.
        assertTrue("Error Reading Test: " + testname, xml.isGoodFileRead());
        //Prints the first line of result for the given xml file.
        resultWriter.println("<h2>" + testname + " Results:</h2>");
        resultWriter.println("<table class=\"details\">");
        resultWriter.println("<tr>");
        resultWriter.println("<th>Module</th>"+
                "<th>Script Name</th>"+
                "<th>Start Time</th>" + 
                "<th>Finish Time</th>" + 
                "<th>Status</th>" + 
                "<th>Reason For Failure</th>" +
                "<th>Comments</th>");
        resultWriter.println("</tr>");        
        // will continue validating each test until no more tests
        while (xml.hasMoreTests()) {
            String xmlCurrentTestName = xml.getCurrentTestName();
            resultWriter.println("<tr>");
            //Prints the txt file and the test name in the test file.
            resultWriter.println("<td><a href=\"./xml/" + testname + ".txt" + "\">" + testname + ".txt" + "</a></td>");
            resultWriter.println("<td>"+xmlCurrentTestName+"</td>");
            //Prints the time when the test is started.
            resultWriter.println("<td>"+new Date().toString()+"</td>");
            // assertTrue turns a false result into AssertionFailedError, which the catch below
            // records as a FAIL row so later tests in the same file still run; failures therefore
            // show only on the page, and the JUnit test for the file passes unless the file read
            // failed.
            try {
                assertTrue(xmlCurrentTestName,  xml.verifyCurrentTest());
                //prints the time when the test finsihes.
                resultWriter.println("<td>"+new Date().toString()+"</td>");
                resultWriter.println("<td>PASS</td>");
                resultWriter.println("<td></td>");
                resultWriter.println("<td></td>");
            }
            catch (AssertionFailedError failedError) {
                //prints the time when the test finsihes.
                resultWriter.println("<td>"+new Date().toString()+"</td>");
                resultWriter.println("<td><font color=\"Red\">FAIL</font></td>");
                // Links the failure to the log XmlVerifier writes under xml/log, which exists only
                // when debug.messages is true.
                resultWriter.println("<td><a href=\"./xml/log/" + xmlCurrentTestName + "_log.txt\"><font color=\"Red\">" + failedError.toString() + "</font></a></td>");
                resultWriter.println("<td>Issue no. <a href=\"http://tracker.example/browseissue.jsp?contact_no=???&issue_no=?&contact=Submit\">???</a></td>");
            }
            resultWriter.println("</tr>");
        }        
        // The writer is left open, so later test files keep adding tables to the same page.
        resultWriter.println("</table>");
    }
    
    /**
     * Writes the page's style block, then a summary table of environment details read from the
     * portal directory and from xmlTestsPro.
     */
    public void printResultPageHead(){
        resultWriter.println("<head>");
        resultWriter.println("<style>");
        resultWriter.println("<!--");
        resultWriter.println("body {");
        resultWriter.println("   font:normal 68% verdana,arial,helvetica;");
        resultWriter.println("   color:#000000;");
        resultWriter.println("}");
        resultWriter.println("table{");
        resultWriter.println("    width:640pt;");
        resultWriter.println("}");
        resultWriter.println("table tr td, table tr th {");
        resultWriter.println("    font-size: 68%;");
        resultWriter.println("}");
        resultWriter.println("table.head tr th{");
        resultWriter.println("    width:105pt;");
        resultWriter.println("    font-weight: bold;");
        resultWriter.println("    text-align:left;");
        resultWriter.println("    background:#a6caf0;");
        resultWriter.println("}");
        resultWriter.println("table.head tr td{");
        resultWriter.println("    background:#eeeee0;");
        resultWriter.println("}");
        resultWriter.println("table.details tr th{");
        resultWriter.println("    mso-width-source:auto;");
        resultWriter.println("    font-weight: bold;");
        resultWriter.println("    text-align:left;");
        resultWriter.println("    background:#a6caf0;");
        resultWriter.println("}");
        resultWriter.println("table.details tr td{");
        resultWriter.println("    mso-width-source:auto;");
        resultWriter.println("    background:#eeeee0;");
        resultWriter.println("}");
        resultWriter.println("p {");
        resultWriter.println("    line-height:1.5em;");
        resultWriter.println("    margin-top:0.5em; margin-bottom:1.0em;");
        resultWriter.println("}");
        resultWriter.println("h1 {");
        resultWriter.println("    margin: 0px 0px 5px; font: 165% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("h2 {");
        resultWriter.println("    margin-top: 1em; margin-bottom: 0.5em; font: bold 125% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("h3 {");
        resultWriter.println("    margin-bottom: 0.5em; font: bold 115% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("h4 {");
        resultWriter.println("    margin-bottom: 0.5em; font: bold 100% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("h5 {");
        resultWriter.println("    margin-bottom: 0.5em; font: bold 100% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("h6 {");
        resultWriter.println("    margin-bottom: 0.5em; font: bold 100% verdana,arial,helvetica");
        resultWriter.println("}");
        resultWriter.println("-->");
        resultWriter.println("</style>");
        
        
        resultWriter.println("</head>");
        Properties localPro = new Properties();
        Properties databasePro = new Properties();
        // Stays "Not Found" unless version.txt is read.
        String version = "Not Found";
        // All three reads share one try, so a missing local.properties also skips
        // database.properties and version.txt, and their rows show "Not Found".
        try {
            localPro.load(new FileInputStream(PORTALDIRECTORY + File.separator
                            + "properties" + File.separator + "local.properties"));          
            
            databasePro.load(new FileInputStream(PORTALDIRECTORY + File.separator
                            + "properties" + File.separator + "database.properties"));
            
            BufferedReader versionReader = new BufferedReader(new FileReader(PORTALDIRECTORY + File.separator + "version.txt"));
            // Only the first line of version.txt is used; an empty file gives null, which prints
            // as "null".
            version = versionReader.readLine();
        } catch (IOException ex) {
            System.out.println("Could not find properties file:  Loading defaults");
        }
        resultWriter.println("<h1>Portal XML API Harness Tests</h1>");
        resultWriter.println("<table class=\"head\">");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Date:</th><td>"+new Date().toString()+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Potal Host:</th><td>"+localPro.getProperty("host.name", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Potal Version:</th><td>"+version+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Appl Server:</th><td>"+xmlTestsPro.getProperty("appl.server", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Database:</th><td>"+databasePro.getProperty("database.type", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>JDBC Driver:</th><td>"+databasePro.getProperty("jdbc.driver", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           // The Java row comes from xmlTests.properties, not from the running JVM's system
           // properties.
           resultWriter.println("<th>Java:</th><td>"+xmlTestsPro.getProperty("java.runtime.version", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Test User:</th><td>"+xmlTestsPro.getProperty("test.user", "Not Found")+"</td>");
          resultWriter.println("</tr>");
          resultWriter.println("<tr>");
           resultWriter.println("<th>Note:</th><td>"+xmlTestsPro.getProperty("note", "Not Found")+"</td>");
          resultWriter.println("</tr>");
        resultWriter.println("</table>");
        
    }
}
