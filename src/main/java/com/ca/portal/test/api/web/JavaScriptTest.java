/*
 * Checks JavaScriptEscape against fixed expected strings: escape backslash-escapes quotes and
 * backslashes, escapeURL also turns the colon into %3a, and unescape reverses escapeURL.
 */
package com.ca.portal.test.api.web;

import com.ca.portal.util.JavaScriptEscape;

import junit.framework.TestCase;

/**
 * Tests the escape of text put in JavaScript strings and URLs (JavaScriptEscape).
 */
public class JavaScriptTest extends TestCase {

    public JavaScriptTest(String name) {
        super(name);
    }

    public void testEscape() {
        assertEquals("It\\'s \\\"quoted\\\", C:\\\\temp, http://host",
            JavaScriptEscape.escape("It's \"quoted\", C:\\temp, http://host"));
    }

    public void testEscapeURL() {
        assertEquals("http%3a//host/it\\'s", JavaScriptEscape.escapeURL("http://host/it's"));
        // With the flag true, input with its colon, slashes and quote percent-encoded must give
        // the same text as the plain URL above.
        assertEquals("http%3a//host/it\\'s", JavaScriptEscape.escapeURL("http%3A%2F%2Fhost%2Fit%27s", true));
    }

    public void testUnescape() {
        String text = "It's \"quoted\" at http://host";
        // A round trip: unescape must restore the quotes and colon that escapeURL changed.
        assertEquals(text, JavaScriptEscape.unescape(JavaScriptEscape.escapeURL(text)));
    }
}
