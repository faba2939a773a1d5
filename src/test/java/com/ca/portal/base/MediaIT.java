/*
 * Checks the media servlet and the pages of bare commands on the IT portal with one client.
 * assertMedia fetches a media path and requires status 200, the exact content type and a known
 * fragment. The tests also cover the fallback for a missing GIF, the 404 for other missing files,
 * the refusal of a raw ".." path, and the profile, template and properties pages after an admin
 * login.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * Fetches the files the pages load from the media servlet, and opens the pages of a bare command.
 */
public class MediaIT {

    /**
     * An absolute URL, so the client's get is passed full URLs here rather than portal-relative
     * paths.
     */
    static final String MEDIA = PortalClient.HOST + "/servlet/media/";

    PortalClient browser = new PortalClient();

    /**
     * The path is used as the assertion message so a failure names the file.
     */
    void assertMedia(String path, String contentType, String text) throws Exception {
        Page page = browser.get(MEDIA + path);
        assertEquals(path, 200, page.status);
        assertEquals(path, contentType, page.contentType);
        assertTrue(path + ": " + page.body, page.body.contains(text));
    }

    @Test
    public void servesScriptsImagesDtdsAndHelp() throws Exception {
        assertMedia("html/javascript/publish/validate.js", "application/javascript", "function submitform()");
        // "GIF89a" is the start of a GIF file, so this checks that the bytes of an image come
        // back.
        assertMedia("images/common/blank.gif", "image/gif", "GIF89a");
        assertMedia("xml/api/request.dtd", "application/xml-dtd", "<!ELEMENT PORTAL ANY>");
        assertMedia("docs/main/start.htm", "text/html", "<TITLE>Portal Help</TITLE>");
        assertMedia("docs/508main/start.htm", "text/html", "<TITLE>Portal Help (text only)</TITLE>");
        assertMedia("docs/508admin/start.htm", "text/html", "<TITLE>Portal Administration Help (text only)</TITLE>");
        assertMedia("templates/0/ie_styles.css", "text/css", "styles.css");
    }

    @Test
    public void missingGifIsAnsweredByUnknownGifAndOtherFilesAreNotFound() throws Exception {
        // A missing GIF gets status 200 and the same bytes as unknown.gif, which the next lines
        // compare.
        Page missing = browser.get(MEDIA + "images/ext/xyz.gif");
        assertEquals(200, missing.status);
        assertEquals("image/gif", missing.contentType);
        assertArrayEquals(browser.get(MEDIA + "images/ext/unknown.gif").bytes, missing.bytes);
        // A missing file that is not a GIF gets 404.
        assertEquals(404, browser.get(MEDIA + "html/javascript/lib/xyz.js").status);
    }

    @Test
    public void pathWithDotDotIsRefused() throws Exception {
        // sent as is: a URL object would take the ".." segment out before sending
        String answer = PortalClient.raw(InetAddress.getLoopbackAddress(), "GET /servlet/media/docs/../xml/api/request.dtd HTTP/1.0\r\n\r\n");
        // The raw answer must be a 204 status line with no text from the DTD.
        assertTrue(answer, answer.startsWith("HTTP/1.1 204"));
        assertTrue(answer, !answer.contains("ELEMENT"));
    }

    @Test
    public void bareProfileTemplateAndPropertiesShowTheirPages() throws Exception {
        browser.login("admin", "admin");
        // ROOT prefixes a bare command with no key or action after it.
        Page page = browser.get(PortalClient.ROOT + "profile");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<LABEL FOR=FNAME>"));
        page = browser.get(PortalClient.ROOT + "template");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<FORM NAME=TEMPLATELIST"));
        // the properties of the seeded Library folder, linked as prop/<key>
        page = browser.get(PortalClient.ROOT + "prop/4");
        assertTrue(page.body, page.body.contains("NAME=TITLE VALUE=\"Library\""));
    }
}
