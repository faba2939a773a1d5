/*
 * Builds a throwaway portal home from the checked-in portal folder and starts the servlet on it
 * inside the test JVM, for tests that call portal classes directly. start() copies the needed
 * folders and rewrites relative paths to point at the new home. It then gives the services ports
 * that were free a moment earlier and applies each caller's setting lines. Last, it calls
 * Portal.init with proxy ServletConfig and ServletContext objects. The static home field is both
 * the path tests use and the flag that makes later start calls return at once, so the first
 * caller's folder and settings win.
 */
package com.ca.portal.base;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import com.ca.portal.base.schedule.Scheduler;

/**
 * Starts the portal servlet in this JVM, once, over a fresh copy of the shipped portal home
 * (target/test-portal/), so that tests can call the program's classes with its database ready.
 */
public class PortalFixture {

    /**
     * Absolute path of the home with a trailing slash, null until the first start; tests append
     * relative paths such as "lib/" directly to it.
     */
    public static String home;

    public static synchronized void start() throws Exception {
        // nothing answers HTTP for this portal: a closed port lets its self-check give up quietly
        start("target/test-portal", new String[] {"host.port=1"});
    }

    /**
     * Starts the portal over a fresh copy of the shipped home in the given folder, each line
     * (key=value) replacing the setting in local.properties, for jdbc.* in database.properties, and
     * for name.properties:key=value in that file.
     * The RMI registry and the Autonomy programs (autonomy/, without its index) get free ports.
     */
    public static synchronized void start(String folder, String[] settings) throws Exception {
        start(folder, settings, null);
    }

    /** As start(folder, settings), running prepare over the new home before the portal starts. */
    public static synchronized void start(String folder, String[] settings, Runnable prepare) throws Exception {
        // Only the first call in the JVM builds and starts a portal; later calls with other
        // folders or settings change nothing.
        if (home != null) {
            return;
        }
        File dir = new File(folder).getAbsoluteFile();
        // Removes any home left by an earlier run, so each JVM starts from the shipped files.
        delete(dir);
        home = dir.getPath() + "/";
        copy(new File("portal/properties"), new File(dir, "properties"));
        copy(new File("portal/imports"), new File(dir, "imports"));
        copy(new File("portal/autonomy/dre"), new File(dir, "autonomy/dre"));
        copy(new File("portal/autonomy/autoindexer"), new File(dir, "autonomy/autoindexer"));
        new File(dir, "autonomy/dre/index").delete();
        // lib starts empty and is where test-built plug-in jars are placed.
        new File(dir, "lib").mkdirs();
        new File(dir, "logs").mkdirs();
        File[] props = new File(dir, "properties").listFiles();
        for (int i = 0; i < props.length; i++) {
            if (props[i].getName().endsWith(".properties")) {
                // Every value that began with the relative portal/ is made absolute under the new
                // home, e.g. x=portal/logs becomes x=<home>logs; rewrite also empties server.key
                // lines.
                rewrite(props[i], "=portal/", "=" + home);
            }
        }
        // database.properties points at its files through a file:./portal/ URL, which the earlier
        // replacement does not match.
        rewrite(new File(dir, "properties/database.properties"), "file:./portal/", "file:" + home);
        // Binding port 0 and closing the socket yields a port that was free a moment ago, for the
        // portal to bind later.
        ServerSocket free = new ServerSocket(0);
        free.close();
        set(new File(dir, "properties/local.properties"), "host.rpc.port=" + free.getLocalPort());
        // Each service port gets its own probe socket, written to the properties before that
        // socket is closed.
        String[] ports = {"query.port", "index.port", "action.port", "dre.service.port", "autoindexer.service.port", "idx.thread.port"};
        for (int i = 0; i < ports.length; i++) {
            free = new ServerSocket(0);
            set(new File(dir, "properties/autonomy.properties"), ports[i] + "=" + free.getLocalPort());
            free.close();
        }
        // Settings are applied after the ports, so a test line can override a port; any line
        // starting with jdbc. goes to database.properties.
        for (int i = 0; i < settings.length; i++) {
            String file = settings[i].startsWith("jdbc.") ? "database.properties" : "local.properties";
            String line = settings[i];
            // A file prefix picks the target, e.g. "custom.properties:a=b" writes "a=b" into
            // custom.properties.
            if (line.indexOf(".properties:") > 0) {
                file = line.substring(0, line.indexOf(':'));
                line = line.substring(file.length() + 1);
            }
            set(new File(dir, "properties/" + file), line);
        }
        // prepare runs after every file is written and before init, so it can still change what
        // the portal will read.
        if (prepare != null) {
            prepare.run();
        }

        // The context answers null to every call.
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(
            PortalFixture.class.getClassLoader(), new Class[] {ServletContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });
        // The config returns the home only for the portal.dir init parameter and "portal" as the
        // servlet name; every other call gets null.
        ServletConfig config = (ServletConfig) Proxy.newProxyInstance(
            PortalFixture.class.getClassLoader(), new Class[] {ServletConfig.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getInitParameter")) {
                        return "portal.dir".equals(args[0]) ? home : null;
                    }
                    if (method.getName().equals("getServletContext")) {
                        return context;
                    }
                    return method.getName().equals("getServletName") ? "portal" : null;
                }
            });
        new Portal().init(config);
    }

    /** Wakes the Scheduler's clock, which then fires what is due as it does each minute. */
    public static void tick() {
        // The thread is found by scanning every live thread's stack for Scheduler.run, since no
        // reference to it is kept here; a thread not inside run at that moment is missed.
        Iterator i = Thread.getAllStackTraces().entrySet().iterator();
        while (i.hasNext()) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals(Scheduler.class.getName()) && stack[j].getMethodName().equals("run")) {
                    ((Thread) e.getKey()).interrupt();
                }
            }
        }
    }

    /**
     * A missing source is not a folder, so it reaches Files.copy, which throws.
     */
    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void rewrite(File f, String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        // Plain text replacement, then each line starting with server.key= is emptied; its line
        // end stays, leaving a blank line.
        Files.write(f.toPath(), s.replace(from, to).replaceAll("(?m)^server\\.key=.*$", "").getBytes("ISO-8859-1"));
    }

    private static void set(File f, String line) throws Exception {
        // The key is everything before the first '=', so the line must contain one, e.g.
        // "host.port=1" gives the key host.port.
        String key = line.substring(0, line.indexOf('='));
        String s = f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
        // Any existing line for the key is removed with its newline and the new line is appended,
        // so the key appears once; Pattern.quote keeps the dots in keys literal, and a missing
        // file starts empty.
        s = s.replaceAll("(?m)^" + Pattern.quote(key) + "=.*\n?", "") + line + "\n";
        Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
    }

    /**
     * Deletes depth first because File.delete fails on a folder that is not empty; a missing path
     * gives null from listFiles and is passed over.
     */
    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
