package com.ca.portal.base;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the integration tests: keeps cookies, sends GET, form and multipart requests to
 * the portal that the build starts in Jetty, and follows no redirect by itself.
 */
public class PortalClient {

    /**
     * The port comes from the it.port system property, defaulting to 8080. ROOT ends in "/", so
     * relative paths resolve beneath it: "login" becomes HOST + "/servlet/portal/login", and ""
     * becomes ROOT itself.
     */
    public static final String HOST = "http://localhost:" + System.getProperty("it.port", "8080");
    public static final String ROOT = HOST + "/servlet/portal/";

    /** The browser's cookies, set in the order the answers give them. */
    public Map cookies = new HashMap();
    /** Sent as the User-Agent header when set. */
    public String userAgent;
    /** Sent as the If-Modified-Since header when set (milliseconds). */
    public long ifModifiedSince;

    /** Answer of one request: status, some headers and the body. */
    public static class Page {
        public int status;
        public String challenge;
        public String location;
        public String contentType;
        public String disposition;
        public long lastModified;
        public byte[] bytes;
        public String body;
    }

    public Page get(String url) throws Exception {
        return send(url, null, null, null, null);
    }

    public Page get(String url, String user, String password) throws Exception {
        return send(url, user, password, null, null);
    }

    /** Posts the name/value pairs as an URL-encoded form. */
    public Page post(String url, String[] pairs) throws Exception {
        StringBuffer form = new StringBuffer();
        // Names and values alternate. A trailing name without a value is dropped, and "&" goes
        // only before the second and later pairs.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // URLEncoder output is plain ASCII, so ISO-8859-1 gives the same bytes.
        return send(url, null, null, "application/x-www-form-urlencoded", form.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Posts a multipart form. Each pair is a field name and its value; a value of the form
     * "file:<name>:<content>" is sent as an uploaded file of that name.
     */
    public Page multipart(String url, String[] pairs) throws Exception {
        // Values are written as they are, so no value may contain this boundary line.
        String boundary = "----portalboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1];
            StringBuffer part = new StringBuffer("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(pairs[i]).append('"');
            if (value.startsWith("file:")) {
                // The file name ends at the first colon after "file:", and the content may hold
                // more colons: "file:a.txt:x:y" is sent as a.txt with content "x:y". A value
                // without that second colon makes substring throw.
                int colon = value.indexOf(':', 5);
                part.append("; filename=\"").append(value.substring(5, colon)).append("\"\r\n")
                    .append("Content-Type: application/octet-stream");
                value = value.substring(colon + 1);
            }
            // The empty line ends the part's headers; the CRLF after the value belongs to the next
            // delimiter.
            part.append("\r\n\r\n").append(value).append("\r\n");
            body.write(part.toString().getBytes("ISO-8859-1"));
        }
        // The closing delimiter carries a trailing "--".
        body.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
        return send(url, null, null, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    Page send(String url, String user, String password, String contentType, byte[] body) throws Exception {
        // An absolute URL, such as the one login extracts, replaces ROOT entirely. Redirects are
        // not followed, so tests can read 302 and Location themselves.
        HttpURLConnection con = (HttpURLConnection) new URL(new URL(ROOT), url).openConnection();
        con.setInstanceFollowRedirects(false);
        StringBuffer cookie = new StringBuffer();
        for (Iterator i = cookies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        // The header is always set; it is empty when no cookies are held.
        con.setRequestProperty("Cookie", cookie.toString());
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        // The default of 0 sends no If-Modified-Since header.
        con.setIfModifiedSince(ifModifiedSince);
        if (user != null) {
            String pair = user + ":" + password;
            // With "admin" and "admin" the header is "Basic YWRtaW46YWRtaW4=".
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("ISO-8859-1")));
        }
        if (body != null) {
            // Having a body is what makes the request a POST; without one it stays a GET.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", contentType);
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
        }
        Page page = new Page();
        // Reading the response code sends the request; the headers below are read from that
        // answer.
        page.status = con.getResponseCode();
        page.challenge = con.getHeaderField("WWW-Authenticate");
        page.location = con.getHeaderField("Location");
        page.contentType = con.getContentType();
        page.disposition = con.getHeaderField("Content-Disposition");
        page.lastModified = con.getLastModified();
        // Index 0 is the status line and has no key. Walking the headers by index keeps every
        // Set-Cookie, whereas a lookup by name would return only one.
        for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i))) {
                String c = con.getHeaderField(i);
                // Attributes after the first ';' are dropped. The name runs up to the first '=',
                // so "sessionid=abc; Path=/" stores sessionid -> "abc". A later cookie with the
                // same name replaces the earlier one.
                c = c.indexOf(';') < 0 ? c : c.substring(0, c.indexOf(';'));
                cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
            }
        }
        // For a status of 400 or more, getInputStream throws, so the error stream is read instead.
        // It may be null, which gives an empty body.
        InputStream in = page.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        page.bytes = out.toByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so body and bytes match position for
        // position.
        page.body = out.toString("ISO-8859-1");
        return page;
    }

    /**
     * Sends the request exactly as written, from and to the given address of this host, and
     * returns the whole answer, headers included: a URL connection would change some requests.
     */
    public static String raw(InetAddress host, String request) throws Exception {
        // The local end is bound to the same address on any free port. readAllBytes returns only
        // when the server closes the connection, so the request must lead it to close.
        Socket socket = new Socket(host, Integer.parseInt(System.getProperty("it.port", "8080")), host, 0);
        try {
            socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
            return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
        } finally {
            socket.close();
        }
    }

    /** Logs in with HTTP Basic and follows the portal's cookie-test redirect to the first page. */
    public Page login(String user, String password) throws Exception {
        Page page = get(ROOT, user, password);
        // The first answer is a script that sets top.location.href. A refused login has no such
        // script and fails the assertion here.
        Matcher m = Pattern.compile("top\\.location\\.href='([^']*)'").matcher(page.body);
        assertTrue("startup redirect expected: " + page.body, m.find());
        // The credentials are sent again with the second request.
        return get(m.group(1), user, password);
    }

    public String sessionId() {
        String id = (String) cookies.get("sessionid");
        // An empty cookie value counts as no session, the same as a missing cookie.
        return id == null || id.length() == 0 ? null : id;
    }
}
