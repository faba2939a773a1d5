package com.ca.portal.base;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Starts the portal servlet in this JVM, once, over a fresh copy of the shipped portal home
 * (target/test-portal/), so that tests can call the program's classes with its database ready.
 */
public class PortalFixture {

    public static String home;

    public static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        File dir = new File("target/test-portal").getAbsoluteFile();
        delete(dir);
        home = dir.getPath() + "/";
        copy(new File("portal/properties"), new File(dir, "properties"));
        copy(new File("portal/imports"), new File(dir, "imports"));
        new File(dir, "lib").mkdirs();
        new File(dir, "logs").mkdirs();
        File[] props = new File(dir, "properties").listFiles();
        for (int i = 0; i < props.length; i++) {
            if (props[i].getName().endsWith(".properties")) {
                rewrite(props[i], "=portal/", "=" + home);
            }
        }
        // nothing answers HTTP for this portal: a closed port lets its self-check give up quietly
        rewrite(new File(dir, "properties/local.properties"), "host.port=8080", "host.port=1");
        rewrite(new File(dir, "properties/database.properties"), "file:./portal/", "file:" + home);

        final ServletContext context = (ServletContext) Proxy.newProxyInstance(
            PortalFixture.class.getClassLoader(), new Class[] {ServletContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });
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
        Files.write(f.toPath(), s.replace(from, to).replaceAll("(?m)^server\\.key=.*$", "").getBytes("ISO-8859-1"));
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
