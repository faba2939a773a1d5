/*
 * Part of the stand-in for the Autonomy ACI Java client (see client.java); no such class exists in
 * the vendor library. It takes the place of the search server the client reaches and of the
 * indexer that feeds it, in-process. Documents come from the directory AutonomySearchEngine.insert
 * writes for the indexer (autonomy.properties temp.directory); the index lasts in a file under the
 * portal home; QUERY (with Delete), DREDELETEREF and DREDELDBASE are answered as
 * AutonomySearchEngine sends them.
 */
package com.autonomy.client;

import com.ca.portal.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The in-process index every connection executes its commands on.
 */
class IndexServer {

    private static final int SUMMARY_LENGTH = 250;

    private static IndexServer instance = new IndexServer();

    private HashMap docs;   // database + "\n" + reference -> Doc
    private HashMap taken;  // path of an indexed file -> "lastModified:length" of the version taken
    private File loadedFrom;

    static IndexServer getInstance() {
        return instance;
    }

    /**
     * Takes in new files from the indexer directory, then runs the command and returns its response.
     */
    synchronized aciObject execute(aciObject command) {
        load();
        HashMap params = new HashMap(command.getParams());
        String action = null;
        String line = command.param("COMMAND");
        if (line != null) {
            // "ACTION=QUERY", or "/ACTION?name=value": one pair, its value running to the end
            String pair = line;
            if (line.startsWith("/")) {
                int q = line.indexOf('?');
                action = q < 0 ? line.substring(1) : line.substring(1, q);
                pair = q < 0 ? "" : line.substring(q + 1);
            }
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim().toUpperCase(Locale.ENGLISH), pair.substring(eq + 1));
            }
        }
        if (action == null) {
            action = (String) params.get("ACTION");
        }
        takeIn();

        aciObject response = new aciObject("response", null);
        response.setSuccess(true);
        if ("QUERY".equalsIgnoreCase(action)) {
            query(params, response);
        } else if ("DREDELETEREF".equalsIgnoreCase(action)) {
            deleteReference((String) params.get("DOCS"), (String) params.get("DBNAME"));
        } else if ("DREDELDBASE".equalsIgnoreCase(action)) {
            deleteDatabase((String) params.get("DBNAME"));
        } else {
            response.setSuccess(false);
        }
        return response;
    }

    private void query(HashMap params, aciObject response) {
        TextQuery text = new TextQuery((String) params.get("TEXT"));
        FieldQuery fieldText = FieldQuery.parse((String) params.get("FIELDTEXT"));
        Set databases = names((String) params.get("DBNAME"));

        // one hit per reference, the best scoring one
        HashMap byReference = new HashMap();
        Iterator it = docs.values().iterator();
        while (it.hasNext()) {
            Doc doc = (Doc) it.next();
            if (databases != null && !databases.contains(doc.database.toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            if (fieldText != null && !fieldText.matches(doc)) {
                continue;
            }
            Hit hit = new Hit(doc);
            hit.count = text.match(doc, hit);
            if (hit.count > 0) {
                int terms = text.positiveTerms();
                hit.weight = terms == 0 ? 100.0 : 100.0 * hit.terms.size() / terms;
                Hit other = (Hit) byReference.get(doc.reference);
                if (other == null || other.weight < hit.weight) {
                    byReference.put(doc.reference, hit);
                }
            }
        }
        List hits = new ArrayList(byReference.values());
        Collections.sort(hits, new HitOrder((String) params.get("SORT")));

        int from = Math.max(number(params.get("START"), 1) - 1, 0);
        int to = (int) Math.min(number(params.get("MAXRESULTS"), Integer.MAX_VALUE), hits.size());

        if ("true".equalsIgnoreCase((String) params.get("DELETE"))) {
            for (int i = from; i < to; i++) {
                Doc doc = ((Hit) hits.get(i)).doc;
                docs.remove(doc.database + "\n" + doc.reference);
            }
            save();
        }

        if ("true".equalsIgnoreCase((String) params.get("TOTALRESULTS"))) {
            response.add("autn:totalhits", String.valueOf(hits.size()));
        }
        String summaryType = (String) params.get("SUMMARY");
        String startTag = "Terms".equalsIgnoreCase((String) params.get("HIGHLIGHT")) ? (String) params.get("STARTTAG") : null;
        for (int i = from; i < to; i++) {
            Hit hit = (Hit) hits.get(i);
            aciObject node = response.add("autn:hit", null);
            node.add("autn:reference", hit.doc.reference);
            node.add("autn:weight", String.valueOf(Math.round(hit.weight * 100) / 100.0));
            Iterator fields = new TreeMap(hit.doc.fields).entrySet().iterator();
            while (fields.hasNext()) {
                java.util.Map.Entry field = (java.util.Map.Entry) fields.next();
                node.add((String) field.getKey(), (String) field.getValue());
            }
            if (summaryType != null) {
                node.add("SUMMARY", summary(hit, summaryType, startTag));
            }
        }
    }

    private void deleteReference(String reference, String database) {
        if (reference != null && docs.remove((database == null ? "" : database) + "\n" + reference) != null) {
            save();
        }
    }

    private void deleteDatabase(String database) {
        boolean changed = false;
        Iterator it = docs.values().iterator();
        while (it.hasNext()) {
            if (((Doc) it.next()).database.equalsIgnoreCase(database)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Indexes each file of the indexer directory not taken in that version yet, into the first
     * collection. The file name less its extension is the document's uid with "/" written as "_".
     */
    private void takeIn() {
        Properties settings = new Properties();
        try {
            InputStream in = new FileInputStream(System.getProperty("portal.prop.dir") + "autonomy.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return;
        }
        String dir = settings.getProperty("temp.directory", "").trim();
        File[] files = dir.length() == 0 ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        String database = settings.getProperty("autonomy.collection.name.0", "").trim();
        boolean changed = false;
        HashSet present = new HashSet();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String path = file.getPath();
            String version = file.lastModified() + ":" + file.length();
            if (!file.isFile()) {
                continue;
            }
            present.add(path);
            if (version.equals(taken.get(path))) {
                continue;
            }
            String name = file.getName();
            Doc doc = new Doc();
            try {
                doc.content = read(file);
            } catch (IOException e) {
                continue;
            }
            if (name.toLowerCase(Locale.ENGLISH).endsWith(".htm") || name.toLowerCase(Locale.ENGLISH).endsWith(".html")) {
                doc.content = stripTags(doc.content);
            }
            if (name.lastIndexOf('.') > 0) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            doc.database = database;
            doc.reference = path;
            doc.fields.put("OBJECTKEY", name.replace('_', '/'));
            doc.fields.put("LASTMODDATE", String.valueOf(file.lastModified() / 1000));
            docs.put(database + "\n" + path, doc);
            taken.put(path, version);
            changed = true;
        }
        Iterator it = taken.keySet().iterator();
        while (it.hasNext()) {
            if (!present.contains(it.next())) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private static File storeFile() {
        String home = System.getProperty("portal.dir");
        return home == null ? null : new File(home + "autonomy" + File.separator + "index.ser");
    }

    /**
     * Reads the index from its file, unless it was read from that file already.
     */
    private void load() {
        File file = storeFile();
        if (docs != null && String.valueOf(file).equals(String.valueOf(loadedFrom))) {
            return;
        }
        loadedFrom = file;
        docs = new HashMap();
        taken = new HashMap();
        if (file == null || !file.exists()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                docs = (HashMap) in.readObject();
                taken = (HashMap) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.log(e);
            docs = new HashMap();
            taken = new HashMap();
        }
    }

    private void save() {
        File file = storeFile();
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(docs);
                out.writeObject(taken);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.log(e);
        }
    }

    /**
     * A window of the content around the first word found (from the start for "Quick"), matched
     * words put between the start tag and its end tag.
     */
    private static String summary(Hit hit, String type, String startTag) {
        String content = hit.doc.content;
        int from = 0;
        if (!"Quick".equalsIgnoreCase(type)) {
            for (int[] w = nextWord(content, 0); w != null; w = nextWord(content, w[1])) {
                if (hit.words.contains(content.substring(w[0], w[1]).toLowerCase(Locale.ENGLISH))) {
                    int back = w[0] - SUMMARY_LENGTH / 4;
                    from = back <= 0 ? 0 : content.lastIndexOf(' ', back) + 1;
                    break;
                }
            }
        }
        int to = Math.min(content.length(), from + SUMMARY_LENGTH);
        String part = content.substring(from, to).replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        if (startTag != null) {
            int end = startTag.indexOf(' ') == -1 ? startTag.indexOf('>') : startTag.indexOf(' ');
            String endTag = "</" + startTag.substring(startTag.indexOf('<') + 1, Math.max(end, 1)) + ">";
            StringBuffer sb = new StringBuffer();
            int done = 0;
            for (int[] w = nextWord(part, 0); w != null; w = nextWord(part, w[1])) {
                if (hit.words.contains(part.substring(w[0], w[1]).toLowerCase(Locale.ENGLISH))) {
                    sb.append(part.substring(done, w[0])).append(startTag).append(part.substring(w[0], w[1])).append(endTag);
                    done = w[1];
                }
            }
            part = sb.append(part.substring(done)).toString();
        }
        return (from > 0 ? "..." : "") + part.trim() + (to < content.length() ? "..." : "");
    }

    private static int number(Object value, int otherwise) {
        try {
            return (int) Math.min(Long.parseLong(((String) value).trim()), Integer.MAX_VALUE);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static Set names(String list) {
        if (list == null) {
            return null;
        }
        Set set = new HashSet();
        StringTokenizer st = new StringTokenizer(list, "+");
        while (st.hasMoreTokens()) {
            set.add(st.nextToken().trim().toLowerCase(Locale.ENGLISH));
        }
        return set;
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static String stripTags(String html) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < html.length()) {
            char c = html.charAt(i);
            int close = html.indexOf('>', i);
            if (c == '<' && close > i && i + 1 < html.length()
                    && (Character.isLetter(html.charAt(i + 1)) || "/!?".indexOf(html.charAt(i + 1)) >= 0)) {
                sb.append(' ');
                i = close + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Finds the next word (letters and digits, with a leading minus before a digit) at or after
     * from: its start and end, or null.
     */
    static int[] nextWord(String s, int from) {
        int i = from;
        while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) {
            i++;
        }
        if (i >= s.length()) {
            return null;
        }
        int start = (i > from && s.charAt(i - 1) == '-' && Character.isDigit(s.charAt(i))) ? i - 1 : i;
        while (i < s.length() && Character.isLetterOrDigit(s.charAt(i))) {
            i++;
        }
        return new int[] {start, i};
    }

    /**
     * The words of a text in lower case.
     */
    static List words(String s) {
        List list = new ArrayList();
        if (s != null) {
            for (int[] w = nextWord(s, 0); w != null; w = nextWord(s, w[1])) {
                list.add(s.substring(w[0], w[1]).toLowerCase(Locale.ENGLISH));
            }
        }
        return list;
    }

    /**
     * A document: its database, reference, fields and text.
     */
    static class Doc implements Serializable {
        private static final long serialVersionUID = 1L;

        String database;
        String reference;
        HashMap fields = new HashMap();
        String content;
        private transient List words;

        List words() {
            if (words == null) {
                words = IndexServer.words(content);
            }
            return words;
        }
    }

    /**
     * A document found, with the query terms and the words of its text that matched.
     */
    static class Hit {
        Doc doc;
        int count;
        double weight;
        Set terms = new HashSet();
        Set words = new HashSet();

        Hit(Doc doc) {
            this.doc = doc;
        }

        void add(Hit other) {
            terms.addAll(other.terms);
            words.addAll(other.words);
        }
    }

    /**
     * Sort order: RELEVANCE, or FIELD:numberincreasing, numberdecreasing, alphabetical or
     * reversealphabetical; documents without the field last, ties by relevance.
     */
    private static class HitOrder implements Comparator {
        private String field;
        private String method;

        HitOrder(String sort) {
            if (sort != null && sort.indexOf(':') > 0) {
                field = sort.substring(0, sort.indexOf(':')).trim().toUpperCase(Locale.ENGLISH);
                method = sort.substring(sort.indexOf(':') + 1).trim();
            }
        }

        public int compare(Object o1, Object o2) {
            Hit h1 = (Hit) o1;
            Hit h2 = (Hit) o2;
            if (field != null) {
                String v1 = (String) h1.doc.fields.get(field);
                String v2 = (String) h2.doc.fields.get(field);
                if (v1 != null || v2 != null) {
                    if (v1 == null || v2 == null) {
                        return v1 == null ? 1 : -1;
                    }
                    int c = 0;
                    if (method.startsWith("number")) {
                        double d1 = toDouble(v1);
                        double d2 = toDouble(v2);
                        c = d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
                    } else {
                        c = v1.compareToIgnoreCase(v2);
                    }
                    if (method.endsWith("decreasing") || method.startsWith("reverse")) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
            }
            if (h1.weight != h2.weight) {
                return h1.weight > h2.weight ? -1 : 1;
            }
            return h2.count - h1.count;
        }

        private static double toDouble(String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
