/*
 * Stand-in for the indexing program mkvdk that VerityQueue and VeritySearchEngine run from
 * verity.properties bin.folder (stubs/verity/bin/mkvdk starts it); no registry serves it. A
 * program of its own: with -collection and -bulk it keeps, for each entry of the bulk file given
 * after -update (or -insert), the entry's fields and the text of the file its VdkVgwKey names as
 * one file of the collection, and drops the entries given after -delete; -create makes an empty
 * collection, -optimize has nothing to do, -autodel deletes the bulk file when done.
 */
package com.verity.vdk;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Adds documents to a collection and removes them.
 */
public class Mkvdk {

    /**
     * Runs the command line.
     */
    public static void main(String[] args) throws Exception {
        File collection = null;
        File bulk = null;
        boolean delete = false;
        boolean autodel = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-collection") && i + 1 < args.length) {
                collection = new File(args[++i]);
            } else if ((args[i].equals("-update") || args[i].equals("-insert") || args[i].equals("-delete"))
                    && i + 1 < args.length) {
                delete = args[i].equals("-delete");
                bulk = new File(args[++i]);
            } else if (args[i].equals("-autodel")) {
                autodel = true;
            } else if (args[i].equals("-charmap") || args[i].equals("-locale") || args[i].equals("-style")
                    || args[i].equals("-optimize")) {
                i++;
            }
        }
        if (collection == null) {
            System.out.println("mkvdk: no -collection given");
            return;
        }
        collection.mkdirs();
        int count = 0;
        if (bulk != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(bulk), "ISO-8859-1"));
            Properties entry = new Properties();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int colon = line.indexOf(':');
                if (line.startsWith("<<EOD>>")) {
                    count += keep(collection, entry, delete);
                    entry = new Properties();
                } else if (colon > 0) {
                    entry.setProperty(line.substring(0, colon), line.substring(colon + 1));
                }
            }
            in.close();
            if (autodel) {
                bulk.delete();
            }
        }
        System.out.println("mkvdk: " + count + (delete ? " deleted" : " indexed") + " in " + collection);
    }

    /**
     * Stores or removes one entry under the name of the file its VdkVgwKey names.
     */
    private static int keep(File collection, Properties entry, boolean delete) throws Exception {
        String key = entry.getProperty("VdkVgwKey");
        if (key == null) {
            return 0;
        }
        File doc = new File(collection, new File(key).getName() + ".doc");
        if (delete) {
            return doc.delete() ? 1 : 0;
        }
        String desc = entry.getProperty("Description", "");
        if (desc.startsWith("<DESC>") && desc.endsWith("</DESC>")) {
            entry.setProperty("Description", desc.substring(6, desc.length() - 7));
        }
        InputStream in = new FileInputStream(key);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            text.write(buf, 0, n);
        }
        in.close();
        entry.setProperty("Text", new String(text.toByteArray(), "UTF-8"));
        OutputStream out = new FileOutputStream(doc);
        entry.store(out, null);
        out.close();
        return 1;
    }
}
