/*
 * Posts hand-built PORTAL XML requests to the xml-api endpoint and checks the text of the answers
 * with substrings and regexes. xml wraps the elements in the XML prolog, a DOCTYPE for the
 * portal's request DTD and a PORTAL root with TransId it, which each answer echoes in its RESPONSE
 * element. Most requests begin with LOGIN, so every post authenticates on its own. keys and attr
 * pull created keys and attribute values out of one answer for use in the next request. Tests
 * create objects, then query, edit and delete them in that order.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The XML API: PORTAL documents posted to xml-api, parsed by the SAX driver that
 * local.properties names and answered in XMLResponse's format.
 */
public class XmlApiIT {

    /**
     * Plain-text admin credentials, placed in front of the requests that need a login.
     */
    static final String LOGIN = "<LOGIN Username=\"admin\" Password=\"admin\"/>";

    /** Posts the elements inside a PORTAL document and returns the answer. */
    static String xml(String path, String elements) throws Exception {
        // The DOCTYPE points at the DTD on the portal under test through PortalClient.HOST.
        String doc = "<?xml version=\"1.0\"?>\n<!DOCTYPE PORTAL SYSTEM \"" + PortalClient.HOST
            + "/servlet/media/xml/api/request.dtd\">\n<PORTAL TransId=\"it\">" + elements + "</PORTAL>";
        // Sends the document as a text/xml body on a new client, so only the document's own LOGIN
        // or SESSION element authenticates it.
        return new PortalClient().send(path, null, null, "text/xml", doc.getBytes("ISO-8859-1")).body;
    }

    static String xml(String elements) throws Exception {
        return xml("xml-api", elements);
    }

    /** The keys the answer reports for the objects it created, in order. */
    static List<String> keys(String answer) {
        List<String> keys = new ArrayList<String>();
        // Each created object reports its key as an Information status. For example,
        // Status="Information" Description="42" adds 42.
        Matcher m = Pattern.compile("Status=\"Information\" Description=\"(\\d+)\"").matcher(answer);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }

    static String attr(String answer, String name) {
        // name becomes the start of the regex, so callers can pass a longer context to pick one
        // element's attribute. The first match wins, and the test fails if there is none.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }

    @Test
    public void sessionsAreOpenedUsedAndDeleted() throws Exception {
        // Sends the password base64-encoded with Encode=base64. Session=Create asks for a session,
        // whose id comes back in SESSIONID.
        String pw = Base64.getEncoder().encodeToString("admin".getBytes("ISO-8859-1"));
        String answer = xml("<LOGIN Username=\"admin\" Password=\"" + pw + "\" Encode=\"base64\" Session=\"Create\"/>");
        assertTrue(answer, answer.contains("<RESPONSE TransId=\"it\" Auth=\"true\">"));
        String session = attr(answer, "SESSIONID Value");

        // A SESSION element with that key authenticates in place of LOGIN. CREATESESSION makes a
        // second admin session and returns its id in Description.
        answer = xml("<SESSION Key=\"" + session + "\"/><CREATESESSION RefId=\"c\" Username=\"admin\"/>");
        String created = attr(answer, "RefId=\"c\" Status=\"Success\" Description");
        PortalClient browser = new PortalClient();
        // With that id as the sessionid cookie, a plain browser is logged in, so the profile page
        // shows the logoff link.
        browser.cookies.put("sessionid", created);
        assertTrue(browser.get("profile").body.contains("/servlet/portal/logoff"));

        // Uses the same API under eureka/xml-api. LOGIN with Session=Current answers with the
        // first session's id, and DELETESESSION removes that session.
        answer = xml("eureka/xml-api", "<LOGIN Username=\"admin\" Password=\"admin\" Session=\"Current\"/><DELETESESSION RefId=\"d\" Session=\"" + session + "\"/>");
        assertTrue(answer, answer.contains("<SESSIONID Value=\"" + session + "\"/>"));
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"d\" Status=\"Success\"/>"));
        answer = xml("<SESSION Key=\"" + session + "\"/>");
        // The deleted key no longer authenticates.
        assertTrue(answer, answer.contains("Auth=\"false\"") && answer.contains("Cannot find specified session"));

        answer = xml("<LOGIN Username=\"admin\" Password=\"wrong\"/><NEWGROUP RefId=\"g\" Groupname=\"Never\"/>");
        // After a failed LOGIN, the NEWGROUP that follows gets no answer of its own.
        assertTrue(answer, answer.contains("Auth=\"false\"") && answer.contains("Description=\"Authentication failed\""));
        assertTrue(answer, !answer.contains("RefId=\"g\""));
    }

    @Test
    public void callsWithAQueryStringAreAnswered() throws Exception {
        // A query string on the path is answered like the bare xml-api path.
        String answer = xml("xml-api?lang=en", LOGIN);
        assertTrue(answer, answer.contains("<RESPONSE TransId=\"it\" Auth=\"true\">"));
    }

    @Test
    public void libraryContentIsCreatedServedEditedAndDeleted() throws Exception {
        // A local server on a port chosen by the system (port 0) answers any path with the same
        // page, which gives the HREF file content to fetch.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            byte[] page = "<html>fetched</html>".getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        site.start();
        String answer;
        try {
            // Parent F0 and ChannelKey C0 refer to the folder and the channel created earlier in
            // the same request. INLINE content is URL-escaped, so Hello%20inline is later served
            // as Hello inline.
            answer = xml(LOGIN + "<NEWFOLDER RefId=\"f\" Parent=\"7\" Title=\"Xml Folder\"/>"
                + "<NEWFILE RefId=\"i\" Parent=\"F0\" Title=\"Inline\" Password=\"sesame\"><INLINE Filename=\"in.txt\" ContentType=\"text/plain\">Hello%20inline</INLINE>"
                + "<PERMISSIONS Value=\"PublicView\"/><ATTRIBUTE Action=\"Add\" Name=\"color\" Value=\"blue\"/>"
                + "<DATE Year=\"2030\" Month=\"3\" Day=\"4\"/><TIME Hour=\"10\" Minute=\"30\"/><EXPIREDATE/><ONETIME/></NEWFILE>"
                + "<NEWFILE RefId=\"h\" Parent=\"F0\" Title=\"Fetched\"><HREF URL=\"http://127.0.0.1:" + site.getAddress().getPort() + "/page.html\"/></NEWFILE>"
                + "<NEWFILE RefId=\"l\" Parent=\"F0\" Title=\"Linked\"><LINK URL=\"http://localhost/away.html\" Proxy=\"Yes\"/></NEWFILE>"
                + "<NEWCHANNEL RefId=\"c\" Title=\"Xml Channel\" UserOwner=\"2\"/>"
                + "<NEWMESSENGER RefId=\"m\" ChannelKey=\"C0\" DocumentKey=\"D0\" UserOwner=\"2\" Title=\"Xml Messenger\" EmailAddress=\"a@localhost\"/>");
        } finally {
            // The server stops as soon as the request is answered, yet the fetched file still
            // serves its content below.
            site.stop(0);
        }
        List<String> k = keys(answer);
        // Five keys come back in request order: the folder, the three files and the channel.
        assertEquals(answer, 5, k.size());
        String folder = k.get(0), inline = k.get(1), fetched = k.get(2), linked = k.get(3), channel = k.get(4);
        // The messenger's key comes back in a Success line rather than an Information one, so attr
        // reads it.
        String messenger = attr(answer, "RefId=\"m\" Status=\"Success\" Description");

        answer = xml(LOGIN + "<SERVEFILE RefId=\"s\" ObjectKey=\"" + inline + "\"/>");
        // Without PASSWORD, the protected file is refused.
        assertTrue(answer, answer.contains("A password must be provided to read this library object"));
        // With the password, SERVEFILE answers with the raw content rather than XML.
        assertEquals("Hello inline", xml(LOGIN + "<SERVEFILE RefId=\"s\" ObjectKey=\"" + inline + "\"><PASSWORD Value=\"sesame\"/></SERVEFILE>"));
        // The fetched file serves what the local server sent.
        assertEquals("<html>fetched</html>", xml(LOGIN + "<SERVEFILE RefId=\"s\" ObjectKey=\"" + fetched + "\"/>"));
        answer = xml(LOGIN + "<QUERY RefId=\"q\"><LIBRARY ObjectKey=\"" + inline + "\"><PASSWORD Value=\"sesame\"/><FIELD Name=\"Attribute:color\"/>"
            + "<FIELD Name=\"ExpireDate\"/><FIELD Name=\"Permissions\"/></LIBRARY></QUERY>"
            + "<QUERY RefId=\"r\"><LIBRARY ObjectKey=\"" + linked + "\"><FIELD Name=\"Filename\"/><FIELD Name=\"Proxy\"/></LIBRARY></QUERY>");
        assertTrue(answer, answer.contains("Name=\"Attribute:color\" Value=\"blue\""));
        // The DATE and TIME given at creation come back as the ExpireDate in Date.toString form;
        // the match stops before the time zone.
        assertTrue(answer, answer.contains("Name=\"ExpireDate\" Value=\"Mon Mar 04 10:30:00"));
        assertTrue(answer, answer.contains("Name=\"Permissions\" Value=\"493\""));
        // For the linked file, Filename holds the URL and Proxy the Yes given at creation, as two
        // adjacent params.
        assertTrue(answer, answer.contains("Name=\"Filename\" Value=\"http://localhost/away.html\"/>\n <PARAM Name=\"Proxy\" Value=\"Yes\""));

        answer = xml(LOGIN + "<EDITFILE RefId=\"e\" ObjectKey=\"" + inline + "\" Password=\"\"><INLINE Filename=\"in.txt\" ContentType=\"text/plain\">changed</INLINE></EDITFILE>"
            + "<EDITCHANNEL RefId=\"ec\" ObjectKey=\"" + channel + "\" Title=\"Xml Channel 2\"/>"
            + "<EDITMESSENGER RefId=\"em\" ObjectKey=\"" + messenger + "\" Title=\"Xml Messenger 2\"/>"
            + "<QUERY RefId=\"q\"><CHANNEL ObjectKey=\"" + channel + "\"><FIELD Name=\"Title\"/></CHANNEL></QUERY>");
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"e\" Status=\"Success\"/>"));
        // A successful EDITMESSENGER reports the messenger key in Description.
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"em\" Status=\"Success\" Description=\"" + messenger + "\"/>"));
        assertTrue(answer, answer.contains("Name=\"Title\" Value=\"Xml Channel 2\""));
        // After the edit with an empty Password, the file serves its new content without a
        // password.
        assertEquals("changed", xml(LOGIN + "<SERVEFILE RefId=\"s\" ObjectKey=\"" + inline + "\"/>"));

        answer = xml(LOGIN + "<DELETEMESSENGER RefId=\"dm\" ObjectKey=\"" + messenger + "\"/><DELETECHANNEL RefId=\"dc\" ObjectKey=\"" + channel + "\"/>"
            + "<DELETEFILE RefId=\"dl\" ObjectKey=\"" + linked + "\"/><DELETEFOLDER RefId=\"df\" ObjectKey=\"" + folder + "\"/>");
        // Four Success statuses, one per delete; splitting on the text gives the count plus one
        // pieces.
        assertEquals(answer, 4, answer.split("Status=\"Success\"").length - 1);
        answer = xml(LOGIN + "<QUERY RefId=\"q\"><LIBRARY ObjectKey=\"" + folder + "\"/></QUERY>");
        // The folder can no longer be found after DELETEFOLDER.
        assertTrue(answer, answer.contains("Library object not found"));
    }

    @Test
    public void groupsAndMembersAreManagedAndNewUsersMeetTheLicence() throws Exception {
        // G0 refers to the group created earlier in the same request. ObjectKey 2 is the admin, as
        // the query by username below shows.
        String answer = xml(LOGIN + "<NEWGROUP RefId=\"g\" Groupname=\"Xml Group\"/><EDITGROUP RefId=\"eg\" ObjectKey=\"G0\" Description=\"desc\"><ADDMEMBER ObjectKey=\"2\"/></EDITGROUP>"
            + "<EDITUSER RefId=\"eu\" ObjectKey=\"2\" Department=\"Research\"/>"
            + "<NEWUSER RefId=\"u\" Username=\"bob\" Password=\"bobpass\" DefaultGroup=\"1\"/><DELETEUSER RefId=\"du\" Username=\"nobody\"/>");
        String group = keys(answer).get(0);
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"eu\" Status=\"Success\"/>"));
        // NEWUSER fails with this description, and the query below confirms bob was not stored.
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"u\" Status=\"Failure\" Description=\"Unable to save queryUser\"/>"));
        // Deleting a user that does not exist fails as well.
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"du\" Status=\"Failure\" Description=\"Unable to remove this user\"/>"));
        String user = xml(LOGIN + "<QUERY RefId=\"q\"><USER Username=\"admin\"><FIELD Name=\"Department\"/><FIELD Name=\"Groups\"/></USER></QUERY>");
        assertTrue(user, user.contains("Name=\"Department\" Value=\"Research\""));
        // Groups comes back as one param per group, named Groups:<name> with the group key as its
        // value.
        assertTrue(user, user.contains("Name=\"Groups:Xml Group\" Value=\"" + group + "\""));
        assertTrue(xml(LOGIN + "<QUERY RefId=\"q\"><USER Username=\"bob\"/></QUERY>").contains("User not found."));

        xml(LOGIN + "<EDITGROUP RefId=\"eg\" ObjectKey=\"" + group + "\"><REMOVEMEMBER ObjectKey=\"2\"/></EDITGROUP>");
        assertTrue(!xml(LOGIN + "<QUERY RefId=\"q\"><USER><FIELD Name=\"Groups\"/></USER></QUERY>").contains("Xml Group"));
        answer = xml(LOGIN + "<DELETEGROUP RefId=\"dg\" ObjectKey=\"" + group + "\"/><DELETEGROUP RefId=\"admins\" ObjectKey=\"1\"/>"
            + "<QUERY RefId=\"q\"><GROUP ObjectKey=\"" + group + "\"/></QUERY>");
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"dg\" Status=\"Success\"/>"));
        // Group 1 cannot be deleted.
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"admins\" Status=\"Failure\" Description=\"Unable to remove Workgroup\"/>"));
        // The deleted group can no longer be found.
        assertTrue(answer, answer.contains("Group not found."));
    }

    @Test
    public void queryGivesTheNamedFieldsOrAllOfThem() throws Exception {
        // Each QUERY returns only the FIELDs it names; the GROUP query names none, so it returns
        // every field, starting with ObjectKey.
        String answer = xml(LOGIN + "<QUERY RefId=\"one\"><USER ObjectKey=\"2\"><FIELD Name=\"Username\"/></USER></QUERY>"
            + "<QUERY RefId=\"all\"><GROUP Groupname=\"Admin\"/></QUERY><QUERY RefId=\"lib\"><LIBRARY ObjectKey=\"7\"><FIELD Name=\"Title\"/></LIBRARY></QUERY>"
            + "<QUERY RefId=\"m\"><MESSENGER ObjectKey=\"7\"/></QUERY>");
        assertTrue(answer, answer.contains("<REFQUERY RefId=\"one\">\n <PARAM Name=\"Username\" Value=\"admin\"/>\n</REFQUERY>"));
        assertTrue(answer, answer.contains("<REFQUERY RefId=\"all\">\n <PARAM Name=\"ObjectKey\" Value=\"1\"/>\n <PARAM Name=\"Groupname\" Value=\"Admin\"/>"));
        assertTrue(answer, answer.contains("<REFQUERY RefId=\"lib\">\n <PARAM Name=\"Title\" Value=\"admin\"/>"));
        // MESSENGER queries are refused with this text.
        assertTrue(answer, answer.contains("Messengers unavailable via XML API"));
    }

    @Test
    public void searchGoesThroughTheConfiguredEngine() throws Exception {
        String answer = xml(LOGIN + "<SEARCH RefId=\"s\" Query=\"admin\" ResultStart=\"1\" ResultCount=\"10\" Locale=\"en_US\"/>");
        // the Lite Search answers XML searches with no results
        assertTrue(answer, answer.endsWith("<RESPONSE TransId=\"it\" Auth=\"true\">\n</RESPONSE>\n"));
    }

    @Test
    public void sqlRunsForTheAdministrator() throws Exception {
        // A folder for the SQL below to change by key.
        String folder = keys(xml(LOGIN + "<NEWFOLDER RefId=\"f\" Parent=\"7\" Title=\"Sql Folder\"/>")).get(0);
        // Type execute runs the update; its answer is not checked.
        xml(LOGIN + "<SQL Type=\"execute\" String=\"update POR_OBJECTREPOS set DESCRIPTION='by sql' where OBJECTKEY=" + folder + "\"/>");
        String answer = xml(LOGIN + "<SQL Type=\"query\" String=\"select OBJECTNAME, DESCRIPTION from POR_OBJECTREPOS where OBJECTKEY=" + folder + "\"/>");
        // Each column of the result row comes back as a DATA element, in select order.
        assertTrue(answer, answer.contains("<DATA Value=\"Sql Folder\"/>\n<DATA Value=\"by sql\"/>"));
    }

    @Test
    public void workplacesAreBuiltEditedCopiedAndDeleted() throws Exception {
        // a user's first workplace is the required one, which is never deleted
        String answer = xml(LOGIN + "<NEWWORKPLACE RefId=\"first\" Title=\"Xml First\"/><NEWWORKPLACE RefId=\"w\" Title=\"Xml Page\"><NEWWORKPLACECOLUMN Width=\"250\"><NEWWORKPLACEENTRY ObjectKey=\"7\" Height=\"200\"/>"
            + "<NEWWORKPLACEENTRY ObjectKey=\"6\"/></NEWWORKPLACECOLUMN></NEWWORKPLACE>");
        // Index 1 is Xml Page; the first NEWWORKPLACE makes the required workplace.
        String page = keys(answer).get(1);
        // Changes column 0 to width 300, minimizes entry 0 and deletes entry 1. COPYWORKPLACE
        // copies the admin's workplaces to user 2, the admin itself, and WORKPLACE lists them all.
        answer = xml(LOGIN + "<EDITWORKPLACE RefId=\"e\" WorkplaceKey=\"" + page + "\" Title=\"Xml Page 2\"><EDITWORKPLACECOLUMN Index=\"0\" Width=\"300\">"
            + "<EDITWORKPLACEENTRY Index=\"0\" Minimized=\"Yes\"/><DELETEWORKPLACEENTRY Index=\"1\"/></EDITWORKPLACECOLUMN></EDITWORKPLACE>"
            + "<COPYWORKPLACE RefId=\"c\" SourceUsername=\"admin\" TargetObjectKey=\"2\"/><WORKPLACE/>");
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"c\" Status=\"Success\"/>"));
        // The edited page must be listed with its new title, width 300 and a single minimized
        // entry. The first match supplies the key that is deleted below.
        Matcher m = Pattern.compile("Title=\"Xml Page 2\" Index=\"\\d+\" WorkplaceKey=\"(\\d+)\">\n"
            + "<WORKPLACECOLUMN Index=\"0\" Width=\"300\">\n<WORKPLACEENTRY ObjectKey=\"7\" Index=\"0\" Height=\"200\" Minimized=\"Yes\"/>\n</WORKPLACECOLUMN>").matcher(answer);
        assertTrue(answer, m.find());

        answer = xml(LOGIN + "<DELETEWORKPLACE RefId=\"d\" WorkplaceKey=\"" + m.group(1) + "\"/><WORKPLACE/>");
        // After the delete, no listed workplace has that title.
        assertTrue(answer, answer.contains("<REFOBJECT RefId=\"d\" Status=\"Success\"/>") && !answer.contains("Xml Page 2"));
    }
}
