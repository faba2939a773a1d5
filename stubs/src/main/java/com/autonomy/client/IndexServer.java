/*
 * Stand-in for the search server program that AutonomySearchEngine starts through serverdre.sh
 * beside autonomy.properties dre.cfg (portal/autonomy/dre/); no registry serves it. A program of
 * its own, run by that script: it reads the ports from dre.cfg, takes the documents
 * AutonomyThread posts to the index port (DREADDDATA, with the fields the thread adds) and
 * answers QUERY (with Delete), DREDELETEREF and DREDELDBASE as the ACI client (aciObject) sends
 * them, in XML. The index lasts in the file "index" beside dre.cfg. It stops on action=stop at
 * the service port, or when the portal that started it ends (its standard input closes).
 */
package com.autonomy.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The search server: an index of documents answering the commands sent to its ports.
 */
class IndexServer implements HttpHandler {

    private static final int SUMMARY_LENGTH = 250;

    private HashMap docs = new HashMap();   // database + "\n" + reference -> Doc
    private File store;
    private HttpServer[] servers;

    /**
     * Starts the server on the ports of the dre.cfg given, and waits for the end of the standard
     * input.
     */
    public static void main(String[] args) throws Exception {
        Properties cfg = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try {
            cfg.load(in);
        } finally {
            in.close();
        }
        IndexServer server = new IndexServer();
        server.store = new File(new File(args[0]).getAbsoluteFile().getParentFile(), "index");
        server.load();
        String[] ports = {"INDEXPORT", "ACTIONPORT", "QUERYPORT", "SERVICEPORT"};
        server.servers = new HttpServer[ports.length];
        HashSet bound = new HashSet();
        for (int i = 0; i < ports.length; i++) {
            String port = cfg.getProperty(ports[i], "").trim();
            if (port.length() > 0 && bound.add(port)) {
                // a port in use: the server runs already
                server.servers[i] = HttpServer.create(new InetSocketAddress(Integer.parseInt(port)), 50);
                server.servers[i].createContext("/", server);
                server.servers[i].start();
            }
        }
        while (System.in.read() >= 0) {
            // runs until the portal that started it closes its input
        }
        server.stop();
    }

    private void stop() {
        for (int i = 0; i < servers.length; i++) {
            if (servers[i] != null) {
                servers[i].stop(0);
            }
        }
        System.exit(0);
    }

    /**
     * Answers one request: "/action=NAME&name=value..." or "/NAME?name=value...", values URL
     * encoded, names not case sensitive; DREADDDATA takes its documents from the body.
     */
    public void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestURI().getRawPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        HashMap params = new HashMap();
        String action = null;
        if (line.indexOf('=') < 0) {
            action = line;
        } else {
            query = query == null ? line : line + "&" + query;
        }
        StringTokenizer st = new StringTokenizer(query == null ? "" : query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").toUpperCase(Locale.ENGLISH),
                           URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (action == null) {
            action = (String) params.get("ACTION");
        }
        String body = new String(read(exchange.getRequestBody()), "UTF-8");
        StringBuffer xml = new StringBuffer();
        boolean ok = execute(String.valueOf(action), params, body, xml);
        String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<autnresponse xmlns:autn=\"http://schemas.autonomy.com/aci/\">"
            + "<action>" + escape(String.valueOf(action).toUpperCase(Locale.ENGLISH)) + "</action><response>"
            + (ok ? "SUCCESS" : "ERROR") + "</response><responsedata>" + xml + "</responsedata></autnresponse>\n";
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        if ("stop".equalsIgnoreCase(action)) {
            stop();
        }
    }

    private synchronized boolean execute(String action, HashMap params, String body, StringBuffer xml) {
        if ("QUERY".equalsIgnoreCase(action)) {
            query(params, xml);
        } else if ("DREADDDATA".equalsIgnoreCase(action)) {
            addData(body);
        } else if ("DREDELETEREF".equalsIgnoreCase(action)) {
            deleteReference((String) params.get("DOCS"), (String) params.get("DBNAME"));
        } else if ("DREDELDBASE".equalsIgnoreCase(action)) {
            deleteDatabase((String) params.get("DBNAME"));
        } else {
            return "stop".equalsIgnoreCase(action) || "getstatus".equalsIgnoreCase(action);
        }
        return true;
    }

    private void query(HashMap params, StringBuffer xml) {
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
                // The weight here is only the share of positive query terms the document contains,
                // so 2 of 4 terms gives 50.0, whereas the search server ranks hits by its own
                // relevance scoring.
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
        int to = Math.min(number(params.get("MAXRESULTS"), Integer.MAX_VALUE), hits.size());

        if ("true".equalsIgnoreCase((String) params.get("DELETE"))) {
            for (int i = from; i < to; i++) {
                Doc doc = ((Hit) hits.get(i)).doc;
                docs.remove(doc.database + "\n" + doc.reference);
            }
            save();
        }

        xml.append("<autn:numhits>").append(Math.max(to - from, 0)).append("</autn:numhits>");
        if ("true".equalsIgnoreCase((String) params.get("TOTALRESULTS"))) {
            xml.append("<autn:totalhits>").append(hits.size()).append("</autn:totalhits>");
        }
        // Every SUMMARY value other than Quick gives the same window around the first matched word
        // in this stub, whereas the search server builds Context and Concept summaries in
        // different ways.
        String summaryType = (String) params.get("SUMMARY");
        String startTag = "Terms".equalsIgnoreCase((String) params.get("HIGHLIGHT")) ? (String) params.get("STARTTAG") : null;
        for (int i = from; i < to; i++) {
            Hit hit = (Hit) hits.get(i);
            xml.append("<autn:hit>");
            element(xml, "autn:reference", hit.doc.reference);
            element(xml, "autn:weight", String.valueOf(Math.round(hit.weight * 100) / 100.0));
            if (summaryType != null) {
                element(xml, "SUMMARY", summary(hit, summaryType, startTag));
            }
            xml.append("<autn:content><DOCUMENT>");
            Iterator fields = new TreeMap(hit.doc.fields).entrySet().iterator();
            while (fields.hasNext()) {
                Map.Entry field = (Map.Entry) fields.next();
                element(xml, (String) field.getKey(), (String) field.getValue());
            }
            xml.append("</DOCUMENT></autn:content></autn:hit>");
        }
    }

    /**
     * Indexes the documents of posted IDX data: #DREREFERENCE, #DREDBNAME, #DREFIELD NAME="value"
     * lines, then the text from #DRECONTENT to #DREENDDOC or #DREENDDATA. A document replaces the
     * one of the same reference.
     */
    private void addData(String idx) {
        BufferedReader in = new BufferedReader(new StringReader(idx));
        Doc doc = null;
        StringBuffer content = null;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (content != null && !line.startsWith("#DREENDDOC") && !line.startsWith("#DREENDDATA")) {
                    content.append(line).append('\n');
                } else if (line.startsWith("#DREREFERENCE")) {
                    doc = new Doc();
                    doc.database = "";
                    doc.reference = line.substring("#DREREFERENCE".length()).trim();
                } else if (doc != null && line.startsWith("#DREDBNAME")) {
                    doc.database = line.substring("#DREDBNAME".length()).trim();
                } else if (doc != null && line.startsWith("#DREFIELD")) {
                    String field = line.substring("#DREFIELD".length()).trim();
                    int eq = field.indexOf('=');
                    if (eq > 0) {
                        String value = field.substring(eq + 1).trim();
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        doc.fields.put(field.substring(0, eq).trim().toUpperCase(Locale.ENGLISH), value);
                    }
                } else if (doc != null && line.startsWith("#DRECONTENT")) {
                    content = new StringBuffer();
                } else if (doc != null && content != null) {
                    doc.content = content.toString();
                    docs.put(doc.database + "\n" + doc.reference, doc);
                    doc = null;
                    content = null;
                }
            }
        } catch (IOException e) {
            System.err.println(e);
        }
        save();
    }

    private void deleteReference(String reference, String database) {
        if (reference != null && docs.remove((database == null ? "" : database) + "\n" + reference) != null) {
            save();
        }
    }

    private void deleteDatabase(String database) {
        Iterator it = docs.values().iterator();
        while (it.hasNext()) {
            if (((Doc) it.next()).database.equalsIgnoreCase(database)) {
                it.remove();
            }
        }
        save();
    }

    private void load() {
        if (!store.exists()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(store));
            try {
                docs = (HashMap) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    private void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store));
            try {
                out.writeObject(docs);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    private static void element(StringBuffer xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c >= ' ' || c == '\n' || c == '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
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
