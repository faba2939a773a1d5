/*
 * Starts an in-process SMTP server on a free port, passes that port through mail.smtp.port and
 * starts the portal with send.startup.email=1. The test first waits for the startup mail to
 * admin@localhost, then gives the admin user that address, asks MailHandler for the account status
 * mail and waits for a second message.
 */
package com.ca.portal.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * With send.startup.email=1 the portal's start mails the support address through the SMTP server
 * that email.host.name names; the account status mail reaches the user the same way.
 */
public class MailStartTest {

    static GreenMail smtp;

    @BeforeClass
    public static void startSmtpThenPortal() throws Exception {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        // Set before the portal starts; together with email.host.name=localhost it points the
        // portal's mail at this server.
        System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", "email.host.name=localhost", "send.startup.email=1"});
    }

    @Test
    public void startupAndAccountStatusMailsArrive() throws Exception {
        // Up to ten seconds for one message; the startup mail is the first received.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Portal startup", mail.getSubject());

        User admin = UserDbAdapter.getUser("admin");
        // The address is saved before the status mail is requested, so that mail reaches this
        // server too.
        admin.getUserRec().setEmail("admin@localhost");
        UserDbAdapter.saveUser(admin);
        MailHandler.mailPassword("admin", "en_US", true);
        // The count of 2 includes the startup mail, so the status mail is the second message.
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
        String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[1]);
        assertTrue(body, body.contains("Account status notification") && body.contains("Status: Enabled"));
    }
}
