/*
 * Stand-in for the search program s97_cgi that VeritySearchEngine runs from verity.properties
 * bin.folder (stubs/verity/bin/s97_cgi starts it); no registry serves it. A program of its own,
 * called as a CGI: it reads CONTENT_LENGTH bytes of the posted query (QueryText, SourceQueryText,
 * ResultStart, ResultCount, SortField, SortOrder, ResultTemplate, ...), finds the collection in the
 * [S97IS\Primary\CollectionList\Collections(1)] Path of the -configpath file, and writes the page
 * of documents kept there by mkvdk that match both queries: an HTML table, or with a
 * ResultTemplate the SEARCHRESULT XML the XML API reads.
 */
package com.verity.vdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Answers one query on the collection.
 */
public class S97Cgi {

    private HashMap form = new HashMap();

    /**
     * Reads the query from the standard input and writes the answer.
     */
    public static void main(String[] args) throws Exception {
        String config = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-configpath")) {
                config = args[i + 1];
            }
        }
        int length = Integer.parseInt(System.getenv("CONTENT_LENGTH"));
        byte[] body = new byte[length];
        for (int n = 0, r; n < length && (r = System.in.read(body, n, length - n)) > 0; n += r) {
            // reads no more than the query, as the portal keeps the stream open
        }
        S97Cgi cgi = new S97Cgi();
        StringTokenizer st = new StringTokenizer(new String(body, "ISO-8859-1"), "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cgi.form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.print(cgi.answer(collection(config)));
        System.out.flush();
    }

    private String get(String name, String otherwise) {
        String value = (String) form.get(name);
        return value == null || value.length() == 0 ? otherwise : value;
    }

    private int number(String name, int otherwise) {
        try {
            return Integer.parseInt(get(name, "").trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * The Path of the first collection of the configuration file.
     */
    private static File collection(String config) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(config), "ISO-8859-1"));
        boolean section = false;
        String path = null;
        for (String line = in.readLine(); line != null && path == null; line = in.readLine()) {
            if (line.startsWith("[")) {
                section = line.trim().equals("[S97IS\\Primary\\CollectionList\\Collections(1)]");
            } else if (section && line.startsWith("Path=")) {
                path = line.substring(5).trim();
            }
        }
        in.close();
        return new File(path);
    }

    private String answer(File collection) throws Exception {
        Vql query = new Vql(get("QueryText", ""));
        Vql source = new Vql(get("SourceQueryText", ""));
        List hits = new ArrayList();
        File[] files = collection.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".doc")) {
                Properties doc = new Properties();
                FileInputStream in = new FileInputStream(files[i]);
                doc.load(in);
                in.close();
                int score = query.score(doc);
                if (score > 0 && (source.isEmpty() || source.score(doc) > 0)) {
                    doc.setProperty("Score", String.valueOf(score));
                    hits.add(doc);
                }
            }
        }
        final String sortField = get("SortField", "Score");
        final boolean descending = get("SortOrder", "Desc").toLowerCase(Locale.ENGLISH).startsWith("desc");
        Collections.sort(hits, new Comparator() {
            public int compare(Object o1, Object o2) {
                int c = Vql.compare(Vql.field((Properties) o1, sortField), Vql.field((Properties) o2, sortField));
                return descending ? -c : c;
            }
        });
        int start = Math.max(number("ResultStart", 1), 1);
        int count = Math.max(number("ResultCount", 20), 1);
        int end = Math.min(start - 1 + count, hits.size());
        StringBuffer out = new StringBuffer();
        if (form.get("ResultTemplate") != null) {
            out.append("Content-Type: text/xml\n\n<SEARCHRESULT RefId=\"").append(escape(get("RefId", "")))
               .append("\" NumMatched=\"").append(hits.size()).append("\" ResultStart=\"").append(Math.min(start, hits.size()))
               .append("\" ResultEnd=\"").append(end).append("\" SortField=\"").append(escape(sortField))
               .append("\" SortOrder=\"").append(escape(get("SortOrder", "Desc"))).append("\">\n");
            for (int i = start - 1; i < end; i++) {
                Properties doc = (Properties) hits.get(i);
                out.append("<RESULT ObjectName=\"").append(escape(doc.getProperty("ObName"))).append("\" ObjectKey=\"")
                   .append(doc.getProperty("ObKey")).append("\" ObjectType=\"").append(doc.getProperty("ObType"))
                   .append("\" Score=\"").append(doc.getProperty("Score")).append("\" CreateDate=\"")
                   .append(doc.getProperty("CreateDate")).append("\" />\n");
            }
            return out.append("</SEARCHRESULT>\n").toString();
        }
        String portal = get("PortalURL", "");
        DateFormat dates = DateFormat.getDateInstance(DateFormat.SHORT);
        out.append("Content-Type: text/html\n\n<TABLE>\n<TR BGCOLOR=\"").append(escape(get("TOOLBARBG", "")))
           .append("\"><TH>").append(escape(get("DATEHEAD", ""))).append("</TH><TH>").append(escape(get("NAMEHEAD", "")))
           .append("</TH><TH>").append(escape(get("OPTIONHEAD", ""))).append("</TH><TH>")
           .append(escape(get("SCOREHEAD", ""))).append("</TH></TR>\n");
        for (int i = start - 1; i < end; i++) {
            Properties doc = (Properties) hits.get(i);
            String key = doc.getProperty("ObKey");
            String text = doc.getProperty("Text", "").trim();
            out.append("<TR><TD>").append(dates.format(new Date(Long.parseLong(doc.getProperty("LastModDate", "0")) * 1000)))
               .append("</TD><TD><A HREF=\"").append(portal).append("serve/").append(key).append("\">")
               .append(escape(doc.getProperty("ObName"))).append("</A>");
            if (!"hide".equals(get("Summary", "show"))) {
                out.append("<BR>").append(escape(text.length() > 250 ? text.substring(0, 250) + "..." : text));
            }
            out.append("</TD><TD><A HREF=\"").append(portal).append("prop/").append(key).append("\">")
               .append(escape(get("OPTIONHEAD", ""))).append("</A></TD><TD>").append(doc.getProperty("Score"))
               .append("</TD></TR>\n");
        }
        out.append("</TABLE>\n<P>").append(Math.min(start, end)).append(" - ").append(end).append(" / ").append(hits.size());
        String more = portal + "search/continue?query=" + URLEncoder.encode(get("QueryText", ""), "UTF-8") + "&RC=" + count
            + "&SF=" + sortField + "&NSF=" + sortField + "&SO=" + get("SortOrder", "Desc") + "&SOR=" + get("SortOrder", "Desc") + "&Summary=" + get("Summary", "show") + "&RS=";
        if (start > 1) {
            out.append(" <A HREF=\"").append(more).append(Math.max(start - count, 1)).append("\">&lt;&lt;</A>");
        }
        if (end < hits.size()) {
            out.append(" <A HREF=\"").append(more).append(end + 1).append("\">&gt;&gt;</A>");
        }
        return out.append("</P>\n").toString();
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return sb.toString();
    }
}
