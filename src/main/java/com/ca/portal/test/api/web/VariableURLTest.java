package com.ca.portal.test.api.web;

import com.ca.portal.test.api.HarnessUtil;
import com.ca.portal.test.api.xml.XmlVerifier;

import java.io.File;
import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Tests the personal URL of a variable URL document (VariableURLUtility) on the running portal:
 * served to the administrator, the document's URL leads to the Library document named after
 * the user, in the user's session.
 */
public class VariableURLTest extends TestCase {

    /**
     * The .test and .data files are read from the working folder, so the test must run from the
     * folder that holds them.
     */
    private static final String WORKINGDIR = System.getProperty("user.dir") + File.separator;

    /**
     * This holds the parameters the create script leaves, such as "variablekey".
     */
    private HashMap testState = null;

    public VariableURLTest(String name) {
        super(name);
    }

    public void testPersonalURL() {
        String url = "http://localhost:8080/servlet/portal/serve/" + testState.get("variablekey");
        assertEquals(HarnessUtil.getExpected(WORKINGDIR + "VariableURLTest.data"),
            HarnessUtil.getWeb(url, "admin", "admin"));
    }

    protected void setUp() {
        runScript("variableURLTestCreate");
    }

    protected void tearDown() {
        runScript("variableURLTestDelete");
    }

    private void runScript(String testname) {
        XmlVerifier xml = new XmlVerifier(WORKINGDIR + testname + ".test");
        assertTrue("Error Reading Test: " + testname, xml.isGoodFileRead());
        // The delete script gets the create script's parameters, so it removes what the create
        // script made.
        if (testState != null) {
            xml.setParams(testState);
        }
        while (xml.hasMoreTests()) {
            assertTrue(xml.getCurrentTestName(), xml.verifyCurrentTest());
        }
        // This is kept for the test and for the next script.
        testState = xml.getParams();
    }
}
