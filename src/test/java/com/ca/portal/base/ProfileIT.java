/*
 * Integration tests that drive an admin session through the profile page: a save is posted, then
 * the profile and the user info script are read back to check that fields, attributes, HTML
 * escaping and password checks reach the output. Every request relies on the session cookie that
 * the @Before login stores in the client.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The user's own pages: the profile form and its save, and the user info script.
 */
public class ProfileIT {

    /**
     * JUnit makes a new instance for each test, so each test gets its own client and session.
     */
    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    @Test
    public void profileSavesFieldsAndAttributesThatUserInfoReports() throws Exception {
        assertTrue(browser.get("profile").body.contains("ACTION=\"/servlet/portal/profile/save\""));
        // The preferencelist value carries the attribute name shoe with value 42, which the later
        // checks find as a labelled field and in the user info attribute arrays.
        Page page = browser.post("profile/save", new String[] {"FNAME", "Ada", "CITY", "London", "EMAIL", "ada@localhost",
            "preferencelist", "2,-1,shoe,42|"});
        // A successful save answers with a redirect, so the confirmation text is checked on the
        // following GET.
        assertEquals(302, page.status);
        page = browser.get("profile");
        assertTrue(page.body, page.body.contains("Profile changes saved."));
        assertTrue(page.body, page.body.contains("NAME=FNAME VALUE=\"Ada\""));
        assertTrue(page.body, page.body.contains("<LABEL FOR=TextArea0>shoe:</LABEL>"));

        // The prefix parameter starts the script's variable and array names, as u_city and
        // u_attribute_names show.
        page = browser.get("userinfo?prefix=u_");
        assertTrue(page.body, page.body.contains("var u_city = \"London\";"));
        assertTrue(page.body, page.body.contains("var u_email = \"ada@localhost\";"));
        assertTrue(page.body, page.body.contains("u_attribute_names[0] = \"shoe\";\nu_attribute_values[0] = \"42\";"));
        assertTrue(page.body, page.body.contains("u_groups[0] = \"Admin\";"));

        // With mobile=true the answer is one plain-text line holding the template key, so the
        // whole body is compared exactly.
        page = browser.get("userinfo?mobile=true");
        assertTrue(page.contentType, page.contentType.startsWith("text/plain"));
        assertEquals("var templatekey = \"0\";\n", page.body);
    }

    @Test
    public void savedValuesWithQuotesAndAmpersandsAreShownAsTyped() throws Exception {
        // The quote and ampersand must come back as &quot; and &amp; inside the VALUE attribute,
        // so the field shows the text as typed.
        browser.post("profile/save", new String[] {"COMPANY", "\"R&D\" Labs", "EMAIL", "ada@localhost"});
        Page page = browser.get("profile");
        assertTrue(page.body, page.body.contains("NAME=COMPANY VALUE=\"&quot;R&amp;D&quot; Labs\""));
    }

    @Test
    public void passwordsThatDifferOrAreTooShortAreRefused() throws Exception {
        Page page = browser.post("profile/save", new String[] {"PASSWORD", "secret1", "PASSWORDAGAIN", "secret2"});
        assertTrue(page.body, page.body.contains("Passwords do not match."));
        // the IT portal has user.password.min.length=5
        page = browser.post("profile/save", new String[] {"PASSWORD", "abc", "PASSWORDAGAIN", "abc"});
        assertTrue(page.body, page.body.contains("Password must be at least 5 characters"));
        // A new client can still log in with the old password, showing that neither refused save
        // changed it.
        assertEquals(200, new PortalClient().login("admin", "admin").status);
    }

    @Test
    public void interviewIsAnEmptyTemplatedPage() throws Exception {
        Page page = browser.get("profile/interview");
        assertTrue(page.body, page.body.contains("/servlet/portal/logoff"));
        // The logoff link shows the page is wrapped in the template even though it has no form.
        assertTrue(page.body, !page.body.contains("<FORM"));
    }
}
