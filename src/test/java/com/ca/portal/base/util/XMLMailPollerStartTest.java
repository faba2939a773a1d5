/*
 * Starts an in-process SMTP and IMAP server, leaves one XML API request in a mailbox, then starts
 * the portal with xml.mail.* settings that point at that mailbox. The test calls
 * PortalFixture.tick and scans the received mail until a reply whose subject starts with
 * PORTAL_RESPONSE appears, then checks its subject, recipient and body. The servers must be
 * running, and the request delivered, before the portal starts.
 */
package com.ca.portal.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * With xml.mail.* set, the portal's start schedules the poller: it reads an XML API request from
 * the IMAP mailbox, runs it and mails the response to xml.mail.response.address.
 */
public class XMLMailPollerStartTest {

    /**
     * Shared between the setup and the test; it holds both the SMTP and the IMAP server.
     */
    static GreenMail mail;

    @BeforeClass
    public static void startMailThenPortal() throws Exception {
        // Port 0 lets each server take a free port; the ports it gets are read back below and
        // handed on as system properties.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap")});
        mail.start();
        // the poller keeps its folder open from one poll to the next
        mail.getImap().setClientSocketTimeout(600000);
        // The account the poller logs into with xml.mail.account.username and password; its
        // address is where the request is sent.
        mail.setUser("xmlapi@localhost", "xmlapi", "secret");
        // the request waits in the mailbox when the poller first opens it
        GreenMailUtil.sendTextEmail("xmlapi@localhost", "client@localhost", "PORTAL XML", "<PORTAL TransId=\"8\">"
            + "<LOGIN Username=\"admin\" Password=\"admin\"/><QUERY RefId=\"q\"><USER ObjectKey=\"2\"><FIELD Name=\"Username\"/></USER></QUERY>"
            + "</PORTAL>", mail.getSmtp().getServerSetup());
        // Set before the portal starts, so the ports chosen above are already in place when the
        // portal starts.
        System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
        System.setProperty("mail.imap.port", "" + mail.getImap().getPort());
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", "email.host.name=localhost",
            "xml.mail.poll.interval.minutes=1", "xml.mail.host=localhost", "xml.mail.folder=INBOX", "xml.mail.account.username=xmlapi",
            "xml.mail.account.password=secret", "xml.mail.subject.line=PORTAL XML", "xml.mail.response.address=api@localhost"});
    }

    @Test
    public void requestFromTheMailboxIsRunAndAnswered() throws Exception {
        MimeMessage answer = null;
        // At most 20 rounds of a tick and a one-second wait, stopping at the first reply; if none
        // comes, answer stays null and the first assertion fails on it.
        for (int i = 0; i < 20 && answer == null; i++) {
            PortalFixture.tick();
            Thread.sleep(1000);
            MimeMessage[] all = mail.getReceivedMessages();
            for (int j = 0; j < all.length; j++) {
                // The request itself is also among the received messages, so only a subject
                // starting with PORTAL_RESPONSE counts as the reply.
                if (all[j].getSubject().startsWith("PORTAL_RESPONSE")) {
                    answer = all[j];
                }
            }
        }
        // The reply's subject joins the prefix, the request's subject and its TransId 8 with
        // colons.
        assertEquals("PORTAL_RESPONSE:PORTAL XML:8", answer.getSubject());
        assertEquals("api@localhost", answer.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(answer);
        // Auth="true" shows the admin LOGIN succeeded, and the PARAM shows the QUERY for USER key
        // 2 returned Username admin.
        assertTrue(body, body.contains("Auth=\"true\"") && body.contains("<PARAM Name=\"Username\" Value=\"admin\"/>"));
    }
}
