/*
 * Drives the discussion pages of the running IT portal through one admin client that logs in once
 * and is shared by every test, with a GreenMail SMTP server started once for the class. Each test
 * publishes its own board through board(), which posts the publish form and then reads the board's
 * URL from the redirect of its serve path. post() then submits entries whose basepath names the
 * parent entry: "" for a top-level post, "1/" for a reply to the first post. Assertions match
 * fragments of the returned HTML, and assertInOrder checks that items appear in sequence.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Discussion boards: a board published into the admin's home folder, read as a tree
 * and as a sorted list, posted to, edited, deleted from and subscribed to. The IT portal mails each
 * new post to its bulk notification address on the SMTP server the test starts.
 */
public class DiscussionIT {

    /**
     * Started once for the class, so it collects the mails of every test's posts, not just those
     * of the mail test.
     */
    static GreenMail smtp;
    /**
     * One session, logged in once in start(), is used by all tests, so boards from earlier tests
     * remain in the admin's home.
     */
    static PortalClient browser = new PortalClient();

    @BeforeClass
    public static void start() throws Exception {
        // The port comes from the it.smtp.port system property, and Integer.parseInt throws if
        // that property is missing; the server listens on the loopback address.
        smtp = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("it.smtp.port")), "127.0.0.1", "smtp"));
        smtp.start();
        browser.login("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
    }

    /** Publishes a board the way the publish form posts it; returns its URL "discussion/<key>/". */
    static String board(String title) throws Exception {
        // The same name is sent as SSOBJECT and ORIGFILENAME, and the board is then looked up
        // under this name in the admin's Library home.
        String name = "DISCUSSION-" + title;
        browser.multipart("put/7/save/file", new String[] {"SSOBJECT", name, "TITLE", title, "DESCRIP", "About " + title,
            "HEADLINE", " ", "PARENT", "7", "LOCALE", "en_US", "TARGET", "_self", "PASSWORD", "", "PASSWORDAGAIN", "",
            "ORIGFILENAME", name, "DOCTYPE", "portal/discussion"});
        // Only the redirect target is used, because the serve path answers with the board's
        // discussion URL.
        String location = browser.get("serve/Library/users/admin/" + name).location;
        // Keeps everything from "discussion/" on and adds a slash so callers can append actions,
        // e.g. ".../discussion/123" becomes "discussion/123/"; a location without "discussion/"
        // makes indexOf return -1 and substring throw.
        return location.substring(location.indexOf("discussion/")) + "/";
    }

    /** Posts the new-post form under the entry at basepath. */
    static Page post(String board, String basepath, String subject, String content, boolean notify) throws Exception {
        // The depth is the number of slashes plus one: "" gives 1 and "1/" gives 2, the same
        // newdepth values the newpost form carries.
        int depth = basepath.length() - basepath.replace("/", "").length() + 1;
        return browser.post(board + "submitreply/" + basepath, new String[] {"subject", subject, "content", content,
            "basepath", basepath, "newdepth", String.valueOf(depth), "notify", notify ? "on" : ""});
    }

    /**
     * Each part's first occurrence must come after the previous part's first occurrence; a missing
     * part gives -1, which is never greater than the position before it, so the assertion fails.
     */
    static void assertInOrder(String body, String... parts) {
        // Starting at -1 means the first part only has to be present.
        int at = -1;
        for (int i = 0; i < parts.length; i++) {
            int next = body.indexOf(parts[i]);
            assertTrue(parts[i] + " after " + at + ": " + body, next > at);
            at = next;
        }
    }

    @Test
    public void boardShowsPostsAndRepliesAsTreeAndSortedList() throws Exception {
        String b = board("Engines");
        post(b, "", "Alpha", "First post", false);
        // A basepath of "1/" makes this a reply to Alpha, the board's first post.
        post(b, "1/", "Re: Alpha", "A reply", false);
        post(b, "", "Beta", "Second post", false);

        // The board page lists only top-level subjects, so the reply's subject must be absent.
        Page page = browser.get(b);
        assertTrue(page.body, page.body.contains("About Engines"));
        assertInOrder(page.body, ">Alpha</A>", ">Beta</A>");
        assertFalse(page.body.contains("Re: Alpha"));

        // The thread of post 1 shows Alpha's text and its reply, while Beta appears only as a
        // title, without its text.
        page = browser.get(b + "showtree/1/");
        assertInOrder(page.body, ">Alpha</A>", "First post", ">Re: Alpha</A>", ">Beta</A>");
        assertFalse(page.body.contains("Second post"));

        // a reply sorts with the subject it answers
        page = browser.get(b + "showlist?display=list&sort=subjectdesc");
        assertInOrder(page.body, ">Beta</A>", ">Alpha</A>", "First post");
        assertInOrder(page.body, ">Beta</A>", ">Re: Alpha</A>");
    }

    @Test
    public void postAndReplyAreStoredAndMailed() throws Exception {
        String b = board("Boats");
        // The form for a top-level post carries the same basepath and newdepth values that post()
        // computes for "".
        Page page = browser.get(b + "newpost/");
        assertTrue(page.body, page.body.contains("NAME=\"basepath\" VALUE=\"\"") && page.body.contains("NAME=\"newdepth\" VALUE=\"1\""));
        assertTrue(post(b, "", "Sails", "Wind & water", false).body.contains(">Sails</A>"));

        // The reply form quotes the parent's text with its ampersand escaped and pre-fills the
        // subject with "Re: ".
        page = browser.get(b + "newpost/1/");
        assertTrue(page.body, page.body.contains("Wind &amp; water") && page.body.contains("VALUE=\"Re: Sails\"")
            && page.body.contains("NAME=\"basepath\" VALUE=\"1/\"") && page.body.contains("NAME=\"newdepth\" VALUE=\"2\""));
        post(b, "1/", "Re: Sails", "Oars too", false);
        assertInOrder(browser.get(b + "1/").body, ">Sails</A>", ">Re: Sails</A>");

        // Waits up to ten seconds for at least two mails in total; the server is shared by the
        // class, so the checks below search the joined text rather than count mails.
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
        String mails = "";
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            // Only the first recipient of each mail is recorded, joined with its subject and body
            // on one line.
            mails += mail.getAllRecipients()[0] + " " + mail.getSubject() + ": " + GreenMailUtil.getBody(mail) + "\n";
        }
        assertTrue(mails, mails.contains("board@localhost Sails: The following message has been posted to Boats discussion board."));
        assertTrue(mails, mails.contains("Oars too"));
    }

    @Test
    public void editStoresTheNewSubjectAndText() throws Exception {
        String b = board("Cars");
        post(b, "", "Wheels", "Four", false);
        Page page = browser.get(b + "edit/1/");
        assertTrue(page.body, page.body.contains("VALUE=\"Wheels\"") && page.body.contains(">Four</TEXTAREA>"));
        // The new text contains markup, which must come back HTML-escaped.
        page = browser.post(b + "update/1/", new String[] {"subject", "Round wheels", "content", "Four <b>round</b>", "basepath", "1/"});
        assertTrue(page.body, page.body.contains(">Round wheels</A>") && page.body.contains("Four &lt;b&gt;round&lt;/b&gt;"));
    }

    @Test
    public void deletepostRemovesThePostWithItsRepliesAndDeleteEmptiesTheBoard() throws Exception {
        String b = board("Trains");
        post(b, "", "Alpha", "First", false);
        post(b, "1/", "Re: Alpha", "Reply", false);
        post(b, "", "Beta", "Second", false);
        // Deleting post 1 also removes its reply, so no "Alpha" may remain, which also covers "Re:
        // Alpha".
        browser.get(b + "deletepost/1/");
        Page page = browser.get(b + "showlist?display=list");
        assertTrue(page.body, page.body.contains(">Beta</A>") && !page.body.contains("Alpha"));
        // "delete" without an entry path applies to the whole board, so Beta must disappear as
        // well.
        browser.get(b + "delete");
        assertFalse(browser.get(b + "showlist?display=list").body.contains(">Beta</A>"));
    }

    @Test
    public void subscribeUnsubscribeAndStopNotificationsOfAPost() throws Exception {
        String b = board("Planes");
        // Each action's page offers the opposite link.
        assertTrue(browser.get(b + "subscribe").body.contains("/unsubscribe\">Unsubscribe"));
        assertTrue(browser.get(b + "unsubscribe").body.contains("/subscribe\">Subscribe"));

        // With notify on, the post's page offers removeemail/1/, and following that link removes
        // it.
        post(b, "", "Wings", "Two", true);
        assertTrue(browser.get(b + "1/").body.contains("removeemail/1/"));
        assertFalse(browser.get(b + "removeemail/1/").body.contains("removeemail/1/"));
    }
}
