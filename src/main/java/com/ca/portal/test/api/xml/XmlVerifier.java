/*
 * Parses a test file of request/expected-response pairs and checks each pair against a live XML
 * API endpoint. The constructor reads every pair into assertionTests once; currentTest is then a
 * cursor that each verifyCurrentTest call moves forward, so callers loop over hasMoreTests,
 * getCurrentTestName and verifyCurrentTest in that order. Each check fills variables into the
 * request with TemplateUtil.putVars, posts it with executeXml, requires the reply to parse as XML
 * in validateXML, and then compares it with the expected text through TemplateUtil.getVars. One
 * TemplateUtil serves every test of the verifier, and its map can be read or replaced through
 * getParams and setParams.
 */
package com.ca.portal.test.api.xml;

import com.ca.portal.test.api.TemplateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The verifier should be run starting with the constructor then
 * while hasMoretests() is ture then run verifyCurrentTest() which
 * will return true if test passes
 */

public class XmlVerifier {
    /**
     * A request header line has the form "#REQUEST name"; for "#REQUEST login" the test name is
     * "login".
     */
    private static final String REQUEST = "#REQUEST";
    private static final String EXPECTEDRESPONSE = "#EXPECTEDRESPONSE";
    private static final String COMMENT = "##";
    private String _testFile;
    private String _urlString;
    private Vector assertionTests;
    /**
     * Index of the next test to verify; starts at 0 and never moves back.
     */
    private int currentTest;
    private TemplateUtil tu;
    /**
     * Both flags come from xmlTests.properties in the constructor; debug turns on console output
     * and failure log files, and validate turns on DTD validation of replies.
     */
    private boolean debug = false;
    private boolean validate = false;
    /**
     * Reopened for each failure that is logged.
     */
    private PrintWriter  logWriter;

    //boolean indicates if the test file read successful
    private boolean goodFileRead;
    private static final String _defaultUrlString =
            "http://localhost:8080/servlet/portal/xml-api";


  /**
   * Sets the url and the test file, reads the tests and loads the properties
   *
   * @param urlString
   * @param testname
   */
   public XmlVerifier(String urlString, String testname) {
     _urlString = urlString;
     // _testFile must be set before getAllTests runs, because getAllTests reads it.
     _testFile = testname;
     tu = new TemplateUtil();
     assertionTests = getAllTests();
     Properties p = new Properties();
     try {
         p.load(new FileInputStream("xmlTests.properties"));
     } catch (IOException ex) {
         System.out.println("Could not find properties file:  Loading defaults");
         
     }
     // Only the value "true", ignoring case, turns a flag on; a missing file or key leaves it off.
     debug = p.getProperty("debug.messages", "false").equalsIgnoreCase("true");
     validate = p.getProperty("validate.xml", "false").equalsIgnoreCase("true");
   }


   /**
    * Same as the other constructor but
    * uses default _urlString for the url
    *
    * @param testname
    */
   public XmlVerifier(String testname) {
     this(_defaultUrlString, testname);
   }

   /**
    * Returns true if there are more tests
    *
    * @return boolean
    */
   public boolean hasMoreTests() {
     // False from the start when the file held no tests or could not be read.
     return currentTest < assertionTests.size();
   }

   /**
    * Gets the current test name to be tested then verifys the test
    * and returns true if the test passes else it returns false
    *
    * @return boolean
    */
   public boolean verifyCurrentTest() {
     // Requires hasMoreTests() to be true; past the end, get throws
     // ArrayIndexOutOfBoundsException.
     AssertionTest test = (AssertionTest) assertionTests.get(currentTest);

     String request = tu.putVars(test.getRequest());
     // executeXml returns null on any connection failure; validateXML then fails inside
     // StringReader and returns false, so an unreachable server is reported as invalid XML.
     String response = executeXml(request);
     
     if (!validateXML(response)) {
        // The cursor moves before logging, so the early returns below still leave it on the next
        // test.
        currentTest++;
        if (debug) {
            // The path user.dir/xml/log/<name>_log.txt matches the link XmlTests writes for a
            // failed row, and XmlTests creates the log directory.
            File logFile = new File(System.getProperties().getProperty("user.dir") + File.separator + "xml" + File.separator + "log" + File.separator + test.getName() + "_log.txt");
            try {
                //Create the log file.
                logFile.createNewFile();
                // If opening the log fails, the test is reported as failed without a log.
                logWriter = new PrintWriter(new FileOutputStream(logFile), true);
            } catch (FileNotFoundException fne) {
                System.out.println(logFile.getAbsolutePath() + " not found." );
                return false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            logWriter.println(test.getName() + "_log file.");
            logWriter.println("==========================");
            logWriter.println("Returned XML is not valid.");
            logWriter.println("==========================");
            logWriter.println(response);
        }
         return false;
     }
     // On the success path the cursor moves before the comparison, so it has advanced whatever the
     // comparison returns.
     currentTest++;
     // A false result from getVars counts as a mismatch; when debug is on, the expected and
     // returned text are written side by side in the log.
     if (!tu.getVars(test.getResponse(), response)) {
        if (debug) {
            File logFile = new File(System.getProperties().getProperty("user.dir") + File.separator + "xml" + File.separator + "log" + File.separator + test.getName() + "_log.txt");
            try {
                //Create the log file.
                logFile.createNewFile();
                // FileOutputStream without append replaces any earlier log for a test of the same
                // name.
                logWriter = new PrintWriter(new FileOutputStream(logFile), true);
            } catch (FileNotFoundException fne) {
                System.out.println(logFile.getAbsolutePath() + " not found." );
                return false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
           logWriter.println(test.getName() + "_log file.");
           logWriter.println("==========================");
           logWriter.println("Expected Response:");
           logWriter.println("==========================");
           logWriter.println(test.getResponse());
           logWriter.println("==========================");
           logWriter.println("Returned Response:");
           logWriter.println("==========================");
           logWriter.println(response);
        }
         return false;
     }
     
     return true;
   }

   /**
    * Tests if a xml is valid.
    * @param xml
    * @return boolean
    */
   public boolean validateXML(String xml) {      
      // Always checks that the text is well-formed XML; it checks against a DTD only when validate
      // is true. Any exception gives false.
      DocumentBuilderFactory documentBuilderFactory = null;
      try {
          documentBuilderFactory = DocumentBuilderFactory.newInstance();
          // the response comes from the server, so do not resolve external entities
          documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          //file validation.
          documentBuilderFactory.setValidating(validate);
          DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
          // ErrorHandlerImpl rethrows warnings and recoverable errors as well, so with validation
          // on, any reported problem makes parse throw and the reply fail.
          db.setErrorHandler(new ErrorHandlerImpl());
          db.parse(new InputSource(new StringReader(xml)));
          return true;
      } catch (SAXParseException se) {
          if (debug) {
            System.out.println(xml);
            System.out.println("XML is invalid");
            System.out.println(se.getMessage());
          }
          return false;
      } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
          return false;
      }
 
   }
   
   
   /**
    * Callers should check this before looping, because after a failed read the loaded tests may
    * stop early.
    */
   public boolean isGoodFileRead() {
       return goodFileRead;
   }
  
   /**
    * Gets the current test name
    *
    * @return String
    */
   public String getCurrentTestName() {
      // Same precondition as verifyCurrentTest: hasMoreTests() must be true.
      AssertionTest test = (AssertionTest) assertionTests.get(currentTest);
      return test.getName();
   }

   /**
    * Returns the hashmap
    *
    * @return HashMap
    */
    public HashMap getParams() {
      return tu.getHashMap();
    }

    /**
     * Sets the hashmap
     */

    public void setParams(HashMap hm) {
      tu.setHashMap(hm);
    }

    /**
     * Prints every parsed test to standard output in name, request, response order.
     */
    private void printTests() {
        for (int i = 0; i < assertionTests.size(); i++) {
            AssertionTest test = (AssertionTest) assertionTests.get(i);
            System.out.println("***NAME***");
            System.out.println(test.getName());
            System.out.println("***REQUEST***");
            System.out.println(test.getRequest());
            System.out.println("***RESPONSE***");
            System.out.println(test.getResponse());
        }
    }

   /**
    * Example: the lines "## note", "#REQUEST login", "<req/>", "#EXPECTEDRESPONSE", "<ok/>" give
    * one test named "login" with request "<req/>\n" and response "<ok/>\n".
    */
   private Vector getAllTests() {
        Vector allTests = new Vector();
        goodFileRead = true;
        try {
            BufferedReader file = new BufferedReader(new FileReader(_testFile));
            // The first line is read before the loop; for an empty file readLine returns null,
            // ready() is false, and the result is empty while goodFileRead stays true.
            String line = file.readLine();
            
            while (file.ready()) {
                AssertionTest test = new AssertionTest();
                StringBuffer response = new StringBuffer();
                StringBuffer request = new StringBuffer();
                
                //skip to the next request and get the name of the test.
                while (!line.startsWith(REQUEST)) {
                    line = file.readLine();
                }
                // Skips the marker plus one separator character; a line that is exactly "#REQUEST"
                // throws here and counts as a failed read.
                test.setName(line.substring(REQUEST.length() + 1));
                
                // get test request
                line = file.readLine();
                while (!line.startsWith(EXPECTEDRESPONSE)) {
                    // Blank lines and "##" lines are dropped; every kept line ends with "\n" and
                    // keeps its leading whitespace.
                    if (line.trim().length() != 0 && !line.startsWith(COMMENT)) {
                        request.append(line);
                        request.append("\n");
                    }
                    line = file.readLine();
                    
                }
                test.setRequest(request.toString());
                
                // get the expected response
                line = file.readLine();
                // The response ends at the next #REQUEST line or at end of file; that #REQUEST
                // line stays in line for the next pass of the outer loop.
                while (line != null && !line.startsWith(REQUEST)) {
                    if (line.trim().length() != 0 && !line.startsWith(COMMENT)) {
                        response.append(line);
                        response.append("\n");
                    }
                    line = file.readLine();
                }
                
                test.setResponse(response.toString());
                
                allTests.add(test);
            }
            file.close();
            return allTests;
        } catch (Exception e) {
            // The partly filled vector is still returned below.
            goodFileRead = false;
        }
        return allTests;
    }
    
    /**
     * Posts the request to the url and returns the response,
     * or null if the request fails
     *
     * @return String
     */
    
    private String executeXml(String requestString) {
        try {
            URLConnection conn = initConnection();
            BufferedOutputStream bos =
            new BufferedOutputStream(conn.getOutputStream());
            // The request is encoded and the reply decoded with the platform default charset; the
            // whole reply is buffered in memory in 1024-byte reads.
            byte[] msgBytes = requestString.getBytes();
            bos.write(msgBytes, 0, msgBytes.length);
            // The request body is closed before getInputStream, which is where an HTTP connection
            // sends the request and waits for the reply.
            bos.close();
            
            BufferedInputStream bis =
            new BufferedInputStream(conn.getInputStream());
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read = -1;
            while ((read = bis.read(buf, 0, 1024)) != -1) {
                baos.write(buf, 0, read);
            }
            return (baos.toString());
            
        } catch (Exception e) {
        }
        // Any exception, including a null connection from initConnection or an HTTP error status
        // that makes getInputStream throw, ends here as null.
        return (null);
    }
    
    /**
     * Opens a connection to the url
     *
     * @return URLConnection
     */
    
    private URLConnection initConnection() {
        try {
            URL url = new URL(_urlString);
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            // Enabling output makes an HTTP URLConnection send the request as a POST.
            conn.setDoOutput(true);
            return conn;
        } catch (Exception mur) {
        }
        return (null);
    }
    
    /**
     * Stores the name, response, request of the test
     *
     */
    
    private class AssertionTest {
        private String _name;
        private String _response;
        private String _request;
        
        public String getRequest() {
            return (_request);
        }
        public String getResponse() {
            return (_response);
        }
        
        public String getName() {
            return (_name);
        }
        
        public void setName(String name) {
            _name = name;
        }
        public void setResponse(String response) {
            _response = response;
        }
        public void setRequest(String request) {
            _request = request;
        }    
    }
    
    /**
     * For all three severities, prints the line and column and then rethrows, so the parse stops
     * at the first problem of any kind.
     */
    public class ErrorHandlerImpl implements ErrorHandler {
        public void error(SAXParseException se) throws SAXException {
            System.out.println("SaxParseException at line: " + se.getLineNumber() +
            " column: " + se.getColumnNumber());
            throw se;
        }
        
        public void fatalError(SAXParseException se) throws SAXException {
            System.out.println("SaxParseException at line: " + se.getLineNumber() +
            " column: " + se.getColumnNumber());
            throw se;
        }
        
        public void warning(SAXParseException se) throws SAXException {
            System.out.println("SaxParseException at line: " + se.getLineNumber() +
            " column: " + se.getColumnNumber());
            throw se;
        }
    }
    
}
