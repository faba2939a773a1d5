/*
 * Builds one JUnit suite from three web test classes in this package, loading each class by name
 * the first time suite() runs and keeping it in a static field so later calls reuse it. A class
 * that cannot be found ends the build with a NoClassDefFoundError.
 */
package com.ca.portal.test.api.web;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class WebTests extends TestCase {
    
    public WebTests(String name) {
        super(name);
    }
    
    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTestSuite(( httpHeaderTestClass == null
						? (httpHeaderTestClass = classForName("com.ca.portal.test.api.web.HttpHeaderTest"))
						: httpHeaderTestClass ) );
        suite.addTestSuite(( javaScriptTestClass == null
						? (javaScriptTestClass = classForName("com.ca.portal.test.api.web.JavaScriptTest"))
						: javaScriptTestClass ) );
        suite.addTestSuite(( variableURLTestClass == null
						? (variableURLTestClass = classForName("com.ca.portal.test.api.web.VariableURLTest"))
						: variableURLTestClass ) );
        
        return suite;
    }
    
    static Class httpHeaderTestClass;
    static Class javaScriptTestClass;
    static Class variableURLTestClass;
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so suite() can call this inside its
     * conditional expressions without declaring or catching anything.
     */
    static Class classForName(String className) {
    
		try {
    
			return Class.forName(className);

		  }  catch (ClassNotFoundException e) {

			throw new NoClassDefFoundError(e.getMessage());
		  }
    }
}
