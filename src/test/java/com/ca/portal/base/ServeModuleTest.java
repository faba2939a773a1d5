/*
 * Calls ServeModule in-process with servlet request and response objects made by
 * java.lang.reflect.Proxy, so no servlet container is needed. fake() answers each method by its
 * name from a map, or by return type otherwise. request() fills that map with the fixed URI parts
 * and headers, plus an optional docPassword parameter. save() stores a small text document whose
 * content is its own name, so a served body can be compared with that name. One admin session,
 * created once, is shared by the tests, so a password remembered in POR_SESSOBJPW by one validate
 * call is seen by the next.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.util.PathUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under serving a stored document that only a user other than an administrator meets
 * (the restricted licence lets no such user exist, so they are checked in-process): the object
 * password, remembered for the session in POR_SESSOBJPW, and the POR_TRANSLOG row of each serve.
 */
public class ServeModuleTest {

    /**
     * Made after the fixture has started; its id is the key under which passwords given for
     * objects are remembered.
     */
    static PortalSession session;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
        session = SessionManager.createSession(UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY), "en_US", 0, "127.0.0.1", "");
    }

    /**
     * The content, file name, relative URI and size all come from name; e.g. "logged.txt" stores
     * the 10 bytes "logged.txt". An empty password is passed for a document that asks for none.
     */
    static Document save(String name, String password) throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.setObjectName(name);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setPassword(password);
        doc.getDocumentRec().setFileName(name);
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setRelativeURI("Library/users/admin/" + name);
        doc.getDocumentRec().setDocSize(name.length());
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.setInputStream(new ByteArrayInputStream(name.getBytes("ISO-8859-1")));
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        return doc;
    }

    /** A stand-in of the given servlet type answering the named methods, and defaults otherwise. */
    static Object fake(Class type, final Map answers) {
        // Answers are looked up by method name alone, so all overloads share one answer: every
        // getHeader gives "Java" and getParameter gives the password, whatever name is asked for.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class r = method.getReturnType();
            // int gives 0, long gives -1 (what getDateHeader returns for an absent header),
            // boolean gives false, and any object type gives null.
            return r == int.class ? Integer.valueOf(0) : r == long.class ? Long.valueOf(-1) : r == boolean.class ? Boolean.FALSE : null;
        });
    }

    /**
     * A null docPassword leaves the parameter list empty, and getParameter then answers null.
     */
    static HttpServletRequest request(String uri, String docPassword) {
        Map answers = new HashMap();
        answers.put("getRequestURI", uri);
        answers.put("getContextPath", "");
        answers.put("getScheme", "http");
        answers.put("getServerName", "localhost");
        answers.put("getMethod", "GET");
        answers.put("getHeader", "Java");
        answers.put("getParameter", docPassword);
        // docPassword is listed only when a password is given, so the module sees a submitted
        // form.
        answers.put("getParameterNames", Collections.enumeration(docPassword == null
            ? Collections.EMPTY_LIST : Collections.singletonList("docPassword")));
        return (HttpServletRequest) fake(HttpServletRequest.class, answers);
    }

    @Test
    public void objectPasswordIsAskedCheckedAndRememberedForTheSession() throws Exception {
        Document doc = save("locked.txt", "secret");
        // The servlet root, then serve/, then the relative URI set in save().
        String uri = PathUtility.getServletRootPath() + "serve/Library/users/admin/locked.txt";
        StringWriter page = new StringWriter();
        Map answers = new HashMap();
        // The page the module writes when it asks for the password ends up in this StringWriter.
        answers.put("getWriter", new PrintWriter(page));
        HttpServletResponse response = (HttpServletResponse) fake(HttpServletResponse.class, answers);

        // With no password given and none remembered, validate answers false and writes the
        // password form.
        assertFalse(ServeModule.validate(doc.getObjectRec(), request(uri, null), response, session));
        assertTrue(page.toString(), page.toString().contains("<INPUT TYPE=PASSWORD NAME=\"docPassword\">"));
        try {
            // A wrong password throws PortalException rather than returning false.
            ServeModule.validate(doc.getObjectRec(), request(uri, "wrong"), response, session);
            fail("a wrong password is refused");
        } catch (PortalException e) {
            assertEquals("Invalid password for this object.", e.getMessage());
        }
        // A refused attempt leaves no password remembered for the session.
        assertFalse(SessionDbAdapter.isAuthenticatedObject(session.getId(), doc.getObjectKey()));

        assertTrue(ServeModule.validate(doc.getObjectRec(), request(uri, "secret"), response, session));
        assertTrue(SessionDbAdapter.isAuthenticatedObject(session.getId(), doc.getObjectKey()));
        // The right password was remembered, so a later request passes without one.
        assertTrue(ServeModule.validate(doc.getObjectRec(), request(uri, null), response, session));
    }

    @Test
    public void servedDocumentIsLoggedInTheTransactionLog() throws Exception {
        Document doc = save("logged.txt", "");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Map answers = new HashMap();
        // ServletOutputStream leaves write, isReady and setWriteListener abstract; only write
        // keeps anything, and it collects the served bytes.
        answers.put("getOutputStream", new ServletOutputStream() {
            public void write(int b) {
                bytes.write(b);
            }
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(WriteListener listener) {
            }
        });
        // Seconds since the epoch, the unit passed to the log query below, which searches 60
        // seconds either side.
        long now = System.currentTimeMillis() / 1000;
        new ServeModule().process(request(PathUtility.getServletRootPath() + "serve/Library/users/admin/logged.txt", null),
            (HttpServletResponse) fake(HttpServletResponse.class, answers), session, null);
        assertEquals("logged.txt", bytes.toString("ISO-8859-1"));

        // The window may also hold serves made by other tests, so the loop only asks whether any
        // row carries this document's key.
        TransLogRec[] rows = TransLogRecDbAdapter.query(now - 60, now + 60, new int[] {TransLogRec.CONTENT_SERVED_ACTION}, ObjectRec.ADMIN_USER_KEY);
        boolean logged = false;
        for (int i = 0; i < rows.length; i++) {
            // The |= keeps the flag true once any row has matched.
            logged |= rows[i].getObjectKey() == doc.getObjectKey();
        }
        assertTrue(logged);

        // the log screen sends -1 for dates left empty
        rows = TransLogRecDbAdapter.query(-1, -1, new int[] {TransLogRec.CONTENT_SERVED_ACTION}, ObjectRec.ADMIN_USER_KEY);
        logged = false;
        for (int i = 0; i < rows.length; i++) {
            logged |= rows[i].getObjectKey() == doc.getObjectKey();
        }
        assertTrue(logged);
    }
}
