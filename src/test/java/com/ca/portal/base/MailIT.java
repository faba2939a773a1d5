/*
 * Starts a fresh GreenMail server on the IT portal's SMTP port before each test and stops it
 * afterwards, so each test sees only the mails its own requests cause. onlyMail waits for a mail
 * and requires that exactly one arrived. The tests drive the forgotten-password and
 * self-registration pages and check the page text and the single mail each one sends.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Jobs that send mail, read from the SMTP server the test starts where the IT portal's
 * email.host.name and mail.smtp.port point: the forgotten password and the self-registration.
 */
public class MailIT {

    /**
     * A new server is created for each test, so received messages never carry over between tests.
     */
    GreenMail smtp;
    PortalClient browser = new PortalClient();

    @Before
    public void startSmtp() {
        smtp = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("it.smtp.port")), "127.0.0.1", "smtp"));
        smtp.start();
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    /**
     * Waits up to ten seconds for a mail, then fails if more than one arrived, so a duplicate send
     * is caught.
     */
    MimeMessage onlyMail() throws Exception {
        assertTrue("no mail arrived", smtp.waitForIncomingEmail(10000, 1));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        return mails[0];
    }

    @Test
    public void forgottenPasswordIsMailedToTheUser() throws Exception {
        browser.login("admin", "admin");
        // Gives the admin an address so the password mail has a recipient to check.
        browser.post("profile/save", new String[] {"EMAIL", "admin@localhost"});

        PortalClient stranger = new PortalClient();
        assertTrue(stranger.get("password").body.contains("NAME=\"USER\""));
        // The request for an unknown user has no session, and the page must say the user was not
        // found, with no mail sent.
        Page page = stranger.post("password", new String[] {"USER", "nobody"});
        assertTrue(page.body, page.body.contains("User not found: nobody"));
        assertEquals(0, smtp.getReceivedMessages().length);

        page = stranger.post("password", new String[] {"USER", "admin"});
        assertTrue(page.body, page.body.contains("Email Sent"));
        MimeMessage mail = onlyMail();
        assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains("Password: admin"));
    }

    @Test
    public void registrationReshowsTheFormOnErrorsAndMailsTheAdministrator() throws Exception {
        browser.login("admin", "admin");
        Page page = browser.get("register");
        assertTrue(page.body, page.body.contains("NAME=\"PASSWORD2\""));

        // Without PASSWORD2 the passwords cannot match, and the form is shown again with the
        // entered email kept.
        page = browser.post("register", new String[] {"USERNAME", "newbie", "PASSWORD", "secret1", "EMAIL", "newbie@localhost"});
        assertTrue(page.body, page.body.contains("Passwords do not match."));
        assertTrue(page.body, page.body.contains("VALUE=\"newbie@localhost\""));

        // create.user.on.registration=false: the user is not created, the administrator is told
        page = browser.post("register", new String[] {"USERNAME", "newbie", "PASSWORD", "secret1", "PASSWORD2", "secret1",
            "FIRSTNAME", "New", "EMAIL", "newbie@localhost"});
        assertTrue(page.body, page.body.contains("Thank you for registering"));
        MimeMessage mail = onlyMail();
        // The mail goes to the registration address, not to the new user.
        assertEquals("registrations@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("USER ADDED TO Portal", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains("Username: newbie"));
    }
}
