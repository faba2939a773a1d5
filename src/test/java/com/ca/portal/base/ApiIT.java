/*
 * Integration test of the publisher API, which takes the user name and password in the query
 * string instead of a session. It lists users, groups and folders as tilde-separated lines,
 * registers a document and a folder, writes the document's bytes to the path the API returns, and
 * checks that a logged-in browser is served them. Session registration and lookup go over a raw
 * socket to this host's own address.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The HTTP api for the desktop publisher: api/&lt;action&gt;?UN=&amp;PW= without a session.
 */
public class ApiIT {

    static final String AUTH = "?UN=admin&PW=admin";

    /** The body of a GET sent from and to this host's own address, which the session calls answer only. */
    static String fromThisHost(String path) throws Exception {
        // The answer is cut after the first blank line, so only the body is returned, without the
        // status line and headers.
        String answer = PortalClient.raw(InetAddress.getLocalHost(), "GET /servlet/portal/" + path + " HTTP/1.0\r\n\r\n");
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void publisherListsPublishesAndRegistersSessions() throws Exception {
        PortalClient api = new PortalClient();
        Page page = api.get("api/usersandgroups" + AUTH);
        assertTrue(page.contentType, page.contentType.startsWith("text/plain"));
        // Each line is type~name~key, with g for a group and u for a user.
        assertTrue(page.body, page.body.contains("g~Admin~1\nu~admin~2\n"));
        assertTrue(api.get("api/folderlist" + AUTH).body.contains("7~6~admin~2~"));
        // A wrong password gives an empty body, not an error page.
        assertEquals("", api.get("api/folderlist?UN=admin&PW=wrong").body);

        // publish answers with a file path where the caller must put the content. The test creates
        // its folders and writes the 12 bytes named by DOCSIZE.
        String path = api.get("api/publish" + AUTH + "&TITLE=Desk+Doc&PARENT=7&FILENAME=desk.txt&DOCTYPE=text/plain&DOCSIZE=12"
            + "&LOCALE=en_US&OWNERKEY=2&GROUPKEY=1&PERMS=493&HEADLINE=Head&DESCRIP=Text").body;
        File file = new File(path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), "Desk content".getBytes("ISO-8859-1"));
        PortalClient browser = new PortalClient();
        browser.login("admin", "admin");
        // serve answers with a redirect, and following its Location returns the bytes written
        // above.
        assertEquals("Desk content", browser.get(browser.get("serve/" + file.getName()).location).body);
        String folder = api.get("api/publish" + AUTH + "&TITLE=Desk+Folder&PARENT=7&DOCTYPE=portal/folder"
            + "&LOCALE=en_US&OWNERKEY=2&GROUPKEY=1&PERMS=493").body;
        // For a folder the path ends in '/' and its last part is the new folder key. It then
        // appears in folderlist with parent 7, owner 2, group 1 and permissions 493.
        assertTrue(folder, folder.endsWith("/"));
        String key = new File(folder).getName();
        assertTrue(api.get("api/folderlist" + AUTH).body.contains(key + "~7~Desk Folder~2~1~493\n"));

        String session = fromThisHost("api/registersession" + AUTH + "&REGUSER=admin&REGPASS=admin");
        // The registered session id is a single word. getinfo on it returns the user name and
        // password on two lines.
        assertTrue(session, session.matches("\\w+"));
        assertEquals("admin\nadmin", fromThisHost("api/getinfo" + AUTH + "&SESSIONID=" + session));

        // With that registered session set as the browser's cookie, the same api call fails with
        // the module load message.
        browser.cookies.put("sessionid", session);
        assertTrue(browser.get("api/usersandgroups" + AUTH).body.contains("Unable to load module: apiModule"));
    }
}
