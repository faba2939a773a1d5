/*
 * Drives the search screens over HTTP as the admin user. The class setup uploads two text
 * documents whose titles share the word "quokka", and the tests compare the titles found in the
 * result pages. titles() reduces a page to its titles joined by semicolons in page order, so one
 * assertion checks the order and rules out extra hits. All tests share one logged-in PortalClient
 * and the uploaded documents. savedInterestLeavesOutItsNotInterestedTerm adds two heron documents,
 * which the quokka queries do not match.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalClient.Page;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search screens with the default engine (Lite Search): the simple, template, refine and
 * advanced forms, documents found by a word of their title or description, and paging.
 */
public class SearchIT {

    /**
     * One client for every test, so the login made in upload() carries over to each request.
     */
    static PortalClient browser = new PortalClient();

    @BeforeClass
    public static void upload() throws Exception {
        browser.login("admin", "admin");
        save("Quokka census", "marsupial headcount");
        save("Quokka diet", "leaves and grasses");
    }

    /**
     * Saves a text document into folder 7; the 302 asserted below is the answer to a save that was
     * taken.
     */
    static void save(String title, String description) throws Exception {
        Page page = browser.multipart("put/7/save/file", new String[] {"SSOBJECT", "file:" + title + ".txt:text of " + title,
            "TITLE", title, "DESCRIP", description, "HEADLINE", "", "PARENT", "7", "LOCALE", "en_US", "TARGET", "",
            "PASSWORD", "", "PASSWORDAGAIN", "", "PERMS_VIEW", "256", "PERMS_MOD", "128"});
        assertEquals(302, page.status);
    }

    /**
     * Captures the text of each link whose href ends in serve/ and digits; e.g. 'serve/12">Quokka
     * diet</A>' adds "Quokka diet;". A page with no such link gives "".
     */
    static String titles(String body) {
        StringBuffer found = new StringBuffer();
        Matcher m = Pattern.compile("serve/\\d+\">([^<]*)</A>").matcher(body);
        while (m.find()) {
            found.append(m.group(1)).append(';');
        }
        return found.toString();
    }

    @Test
    public void formsOfferTheFieldsTheSearchReads() throws Exception {
        String simple = browser.get("search").body;
        assertTrue(simple, simple.contains("name=OFINTEREST") && simple.contains("Acme Widgets OR eBusiness"));
        assertTrue(simple.contains("ACTION=\"/servlet/portal/search/execute\""));
        assertTrue(browser.get("templatesearch").body.contains("name=OFINTEREST"));
        assertTrue(browser.get("search/advanced/?showtemplate=true").body.contains("name=TITLE"));
        assertTrue(browser.get("search/refine?query=quokka").body.contains("name=query>quokka</textarea>"));
        // an empty query lists what the user may read, as the engine's wildcard condition says
        assertTrue(browser.get("search/execute?query=").body.contains("Search Results"));
    }

    @Test
    public void aWordOfTheTitleOrOfTheDescriptionFindsTheDocuments() throws Exception {
        assertEquals("Quokka census;Quokka diet;", titles(browser.get("search?query=quokka").body));
        // The query parameter is also taken when its name differs in case.
        assertEquals("Quokka census;Quokka diet;", titles(browser.get("search?Query=quokka").body));
        // OFINTEREST matches description words too: "grasses" occurs only in the diet document's
        // description.
        assertEquals("Quokka diet;", titles(browser.get("search/execute?OFINTEREST=grasses").body));
        // the last word of a title, with nothing after it
        assertEquals("Quokka census;", titles(browser.get("search?query=census").body));
        // A word no document holds gives no result links at all.
        assertEquals("", titles(browser.get("search?query=wombat").body));
        // a query of only a left-out word
        String others = titles(browser.get("search/execute?OFINTEREST=NOT%20census").body);
        // Other documents may match a NOT-only query, so the test checks only that some are found
        // and that the census document is not among them.
        assertTrue(others, others.length() > 0 && !others.contains("Quokka census;"));
    }

    @Test
    public void savedInterestLeavesOutItsNotInterestedTerm() throws Exception {
        save("Grey heron", "reeds");
        save("Heron and albatross", "shore birds");
        // Saves a search object for heron without albatross; the answer links the new object as
        // serve/<key>.
        Page saved = browser.post("put/7/save/search", new String[] {"OFINTEREST", "heron", "NOTOFINTEREST", "albatross", "TITLE", "Birds"});
        Matcher doc = Pattern.compile("serve/(\\d+)\"").matcher(saved.body);
        assertTrue(saved.body, doc.find());
        // Serving the saved search answers with a redirect; following its location runs the query,
        // which must drop the heron whose title also holds albatross.
        assertEquals("Grey heron;", titles(browser.get(browser.get("serve/" + doc.group(1)).location).body));
    }

    @Test
    public void resultsArePagedThroughContinue() throws Exception {
        // ResultCount=1 allows one hit per page, so the two quokka documents fill two pages,
        // census first.
        Page first = browser.get("search/execute?TITLE=quokka&ResultCount=1&showtemplate=false");
        assertEquals("Quokka census;", titles(first.body));
        // Captures the Next link's path without its /servlet/portal/ prefix, so the client can
        // fetch it like any other portal path.
        Matcher next = Pattern.compile("HREF=\"/servlet/portal/(search/continue\\?[^\"]*REQUESTEDPAGE=2[^\"]*)\">Next").matcher(first.body);
        assertTrue(first.body, next.find());
        Page second = browser.get(next.group(1));
        assertEquals("Quokka diet;", titles(second.body));
        // The second page links back to page 1.
        assertTrue(second.body.contains("REQUESTEDPAGE=1"));
    }
}
