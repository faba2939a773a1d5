/*
 * Stand-in for the browser's Java plug-in, the host of the portal's applets, in the place the JDK's
 * applet viewer (removed from Java after 10) took outside a browser. It does the browser's part: it
 * reads the page, loads the class its APPLET tag names from the tag's code base and archive, runs it
 * in a window with the tag's parameters, opens the documents the applet shows and makes the calls
 * the page's script makes.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * The host of the applet of one page, shown in a window.
 */
public class AppletViewer implements AppletStub, AppletContext {

    private Frame window;
    private URL page;
    private URL codeBase;
    private Map params = new HashMap();
    private Map streams = new HashMap();
    private Map cookies = new HashMap();
    private Applet applet;
    private boolean active = false;
    private Label status = new Label(" ");

    /**
     * Shows the applet of the page named first (http://user:password@host/... logs in). Arguments
     * NAME=VALUE add to or replace the tag's attributes and parameters (CODE, CODEBASE and ARCHIVE
     * for a tag the page's script writes); the arguments method(arg,...) are then called on the
     * applet as the page's script calls them, and their results printed.
     */
    public static void main(String[] args) throws Exception {
        Map given = new HashMap();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            int paren = args[i].indexOf('(');
            if (eq > 0 && (paren < 0 || eq < paren)) {
                given.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        AppletViewer viewer = new AppletViewer(new URL(args[0]), given);
        for (int i = 1; i < args.length; i++) {
            if (args[i].endsWith(")")) {
                System.out.println(args[i] + " = " + viewer.call(args[i]));
            }
        }
    }

    /**
     * Loads the page's applet, its tag overlaid with the given attributes and parameters, and
     * starts it in a window.
     */
    public AppletViewer(URL page, Map given) throws Exception {
        this.page = page;
        String html = read(open(page));
        if (!given.containsKey("CODE")) {
            if (html.indexOf("<APPLET") < 0) {
                // a first request logs in, and the portal answers it with its start-up redirect
                html = read(open(page));
            }
            readTag(html);
        }
        for (Iterator i = given.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            params.put(name.toUpperCase(), given.get(name));
        }
        String base = getParameter("CODEBASE");
        codeBase = new URL(page, base == null ? "." : base.endsWith("/") ? base : base + "/");
        String archive = getParameter("ARCHIVE");
        URL[] path = {archive == null ? codeBase : new URL(codeBase, archive)};
        // the applet's classes come from its code base alone, as in a browser
        ClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent());
        String code = getParameter("CODE");
        if (code.endsWith(".class")) {
            code = code.substring(0, code.length() - 6);
        }
        applet = (Applet) loader.loadClass(code).newInstance();
        applet.setStub(this);
        window = new Frame(page.toString());
        window.add(applet, BorderLayout.CENTER);
        window.add(status, BorderLayout.SOUTH);
        window.setSize(size("WIDTH", 640), size("HEIGHT", 480));
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        window.setVisible(true);
        applet.init();
        applet.start();
        active = true;
        window.validate();
    }

    /**
     * Calls a public method of the applet written as name(arg,...), with string arguments.
     */
    public Object call(String call) throws Exception {
        String name = call.substring(0, call.indexOf('('));
        String list = call.substring(call.indexOf('(') + 1, call.length() - 1);
        String[] args = list.length() == 0 ? new String[0] : list.split(",", -1);
        Method[] methods = applet.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(applet, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(call);
    }

    private void readTag(String html) {
        int start = html.indexOf("<APPLET");
        String tag = html.substring(start, html.indexOf("</APPLET>", start));
        Matcher attribute = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(tag.substring(0, tag.indexOf('>')));
        while (attribute.find()) {
            params.put(attribute.group(1).toUpperCase(), attribute.group(2));
        }
        Matcher param = Pattern.compile("<PARAM NAME=\"?([^\" >]+)\"? VALUE=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
        while (param.find()) {
            params.put(param.group(1).toUpperCase(), param.group(2));
        }
    }

    /**
     * Opens the address with the user and password it holds and the cookies the pages set.
     */
    private URLConnection open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        if (url.getUserInfo() != null) {
            String login = URLDecoder.decode(url.getUserInfo(), "UTF-8");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(login.getBytes("UTF-8")));
        }
        StringBuffer cookie = new StringBuffer();
        for (Iterator i = cookies.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            cookie.append(cookie.length() > 0 ? "; " : "").append(name).append('=').append(cookies.get(name));
        }
        if (cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie.toString());
        }
        connection.connect();
        // in the order sent, so a cookie set again replaces the first value
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                String value = connection.getHeaderField(i);
                value = value.indexOf(';') < 0 ? value : value.substring(0, value.indexOf(';'));
                cookies.put(value.substring(0, value.indexOf('=')).trim(), value.substring(value.indexOf('=') + 1));
            }
        }
        return connection;
    }

    private String read(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

    private int size(String name, int otherwise) {
        try {
            return Integer.parseInt(getParameter(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String) params.get(name.toUpperCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
        window.validate();
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(getParameter("NAME")) ? applet : null;
    }

    public Enumeration getApplets() {
        Vector applets = new Vector();
        applets.add(applet);
        return applets.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * Opens the document in a window of its own, titled with its address.
     */
    public void showDocument(URL url, String target) {
        try {
            URLConnection connection = open(url);
            JEditorPane document = new JEditorPane(connection.getContentType(), read(connection));
            document.setEditable(false);
            Frame frame = new Frame(url.toString());
            frame.add(new JScrollPane(document));
            frame.setSize(640, 480);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    e.getWindow().dispose();
                }
            });
            frame.setVisible(true);
        } catch (IOException e) {
            showStatus(e.toString());
        }
    }

    public void showStatus(String message) {
        status.setText(message);
    }

    public void setStream(String key, InputStream stream) throws IOException {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
