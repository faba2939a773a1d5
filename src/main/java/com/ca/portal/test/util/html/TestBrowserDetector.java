/*
 * Feeds fixed user-agent strings to BrowserDetector.getBrowserType and checks that each maps to
 * the expected browser-type constant; setUp and tearDown hold no state.
 */
package com.ca.portal.test.util.html;

import com.ca.portal.util.BrowserDetector;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test the BrowserDetector class
 *
 */
public class TestBrowserDetector extends TestCase
{
    public TestBrowserDetector (String name)
    {
        super(name);
    }

    protected void setUp()
    {
    }

    public void testNetscapeBrowser()
    {
        String userAgent = new String("Mozilla/4.7 [en] (WinNT; I)");
        int browser = BrowserDetector.getBrowserType(userAgent);
        Assert.assertTrue(browser == BrowserDetector.BROWSER_TYPE_NETSCAPE);
    }

    public void testIE5Browser()
    {
        // This string also begins with Mozilla/4, like the Netscape case, so the detector must
        // tell the two apart by more than that prefix.
        String userAgent = new String("Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        int browser = BrowserDetector.getBrowserType(userAgent);
        Assert.assertTrue(browser == BrowserDetector.BROWSER_TYPE_IE_DHTML);
    }

    protected void tearDown()
    {
    }
}
