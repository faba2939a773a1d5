/*
 * Warms up the server's JSPs by requesting each page listed in jspfiles.txt with
 * jsp_precompile=true from a background daemon thread. After the requests it writes
 * precompile.jsp.sources=false back to local.properties, so later calls to precompileJsps start no
 * thread. The private constructor loads local.properties from the portal.prop.dir directory and
 * reads the protocol, host, port and JSP root used to build request URLs, plus the JSP list.
 * precompileJsps builds an instance and starts it only when the flag allows. run uses the fields
 * the constructor filled and rewrites the same Properties object, so every key loaded earlier is
 * stored again.
 */
package com.ca.portal.base.util;

import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
This class pre-compiles jsps in a separate daemon thread.
*/
public class JSPPreCompiler extends Thread {

    private static final boolean DEBUG = false;

    private String protocol = null;
    private String host = null;
    private String port = null;
    private String jspRoot = null;
    /**
     * Stays true unless precompile.jsp.sources is exactly "false" or "0"; values such as "FALSE"
     * or " false " leave precompilation enabled because they are compared untrimmed.
     */
    private boolean preCompileJSPs = true;
    /**
     * Holds one JSP path per line of jspfiles.txt, each appended unchanged after the JSP root.
     */
    private java.util.List jspFiles = null;

    private java.util.Properties localProps = null;
    private java.io.File propFile = null;

    private Translator tr = null;
    private Locale locale = null;

    private JSPPreCompiler() {

        localProps = new java.util.Properties();
        // The property value is joined directly to the file name, so it must end with a path
        // separator.
        propFile = new java.io.File(System.getProperty("portal.prop.dir") + "local.properties");

        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(propFile);
            localProps.load(fis);
            fis.close();
        } catch (IOException e) {
            Log.log(e);
            // Returning here skips the locale, the connection settings and the JSP list, so those
            // fields keep their initial null.
            return;
        }

        String serverLanguage = System.getProperty("server.language");
        String serverCountry = System.getProperty("server.country");
        // Both language and country must be non-blank; for example, "fr" with no country falls
        // back to the JVM default locale.
        if (serverLanguage != null && serverLanguage.trim().length() > 0 && serverCountry != null && serverCountry.trim().length() > 0) {
            locale = new Locale(serverLanguage, serverCountry);
        } else {
            locale = Locale.getDefault();
        }
        tr = TranslatorController.getInstance().getTranslatorForLocale(locale);

        protocol = (String) localProps.get("host.protocol.scheme");
        host = (String) localProps.get("host.name");
        port = (String) localProps.get("host.port");
        jspRoot = PathUtility.getJSPRootPath();

        String tomcatLogFileName = localProps.get("install.directory") + "logs" + File.separatorChar + "jspcompile.log";
        String compileProp = (String) localProps.get("precompile.jsp.sources");
        if (compileProp != null && !compileProp.trim().equals("")) {
            if (compileProp.equals("false") || compileProp.equals("0")) {
                preCompileJSPs = false;
            }
        }

        // Read the list of JSPs to pre-compile from "jspfiles.txt" (created empty if missing).
        try {
            File theJsps = new File(System.getProperty("portal.prop.dir") + "jspfiles.txt");
            // createNewFile does nothing when the file exists; a missing list becomes an empty
            // file, which yields zero requests.
            theJsps.createNewFile();
            BufferedReader reader = new BufferedReader(new FileReader(theJsps));
            jspFiles = new java.util.ArrayList();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line, blank ones included, becomes one entry.
                jspFiles.add(line);
            }
            reader.close();
        } catch (Exception e) {
            Log.log(e);
        }

    }

    public static void precompileJsps() {
        JSPPreCompiler compiler = new JSPPreCompiler();

        if (compiler == null) {
            return;
        }

        // Start the precompilation thread if precompilation is enabled.
        try {
            if (compiler.preCompileJSPs) {
                compiler.setDaemon(true);
                // As a daemon thread it does not keep the JVM running after other threads finish.
                compiler.start();
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public void run() {

        // Wait 3 seconds before sending requests to the server.
        try {
            // An interrupt only cuts the pause short; the requests still follow.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        // Request each jsp with jsp_precompile=true
        for (int i = 0; i < jspFiles.size(); i++) {
            try {
                URL url = new URL(protocol + "://" + host + ":" + port + jspRoot + jspFiles.get(i) + "?jsp_precompile=true");
                URLConnection conn = url.openConnection();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                // The whole body is read and then discarded; only the server's handling of the
                // request matters.
                for (line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line);//Just read the stream.
                }
                br.close();
            } catch (Exception e) {
                // errors are ignored; continue with the next jsp
            }
        }

        // Now turn off precompilation in local.properties
        java.io.FileOutputStream fos = null;
        // Saved even when every request failed, so the next precompileJsps call finds "false" and
        // does not start the thread.
        localProps.setProperty("precompile.jsp.sources", "false");
        try {
            fos = new java.io.FileOutputStream(propFile);
            localProps.store(fos,"");
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }

}
