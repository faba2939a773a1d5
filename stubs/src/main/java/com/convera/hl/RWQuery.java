/*
 * Stand-in for com.convera.hl.RWQuery of the RetrievalWare Java API, a vendor library no registry
 * serves. Written from the calls ConveraSearchEngine makes. It searches in-process the files of the
 * libraries set on it: each file of the portal's document directory is one document, its name the
 * document key, with the fields of that document's row in the portal's document table for as
 * long as the table holds it.
 */
package com.convera.hl;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A query on one or more libraries: a query string, strings on fields, a type, sort keys and
 * properties; executed, it holds the documents found.
 */
public class RWQuery {

    /** Query type that matches words loosely. */
    private static final int PATTERN = 64;

    private static final int TOP_LINES = 250;

    private int type;
    private HashMap properties = new HashMap();
    private String queryString;
    private List fieldStrings = new ArrayList();
    private int queryType;
    private List libraries = new ArrayList();
    private List sortKeys = new ArrayList();
    private List documents;
    private List results = new ArrayList();

    RWQuery(int type) {
        this.type = type;
    }

    /**
     * Sets a property from RWQueryProperty.
     */
    public void setProperty(int property, int value) {
        properties.put(new Integer(property), new Integer(value));
    }

    /**
     * Sets the words looked for in the documents' text.
     */
    public void setQueryString(String query) {
        queryString = query;
    }

    /**
     * Adds a string the named field must match.
     */
    public void setQueryString(String query, String field) {
        fieldStrings.add(new String[] {field, query});
    }

    /**
     * Sets the query type: 16 boolean, 32 natural language, 64 pattern.
     */
    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /**
     * Adds a library to search.
     */
    public void setQueryLibrary(RWLibrary library) {
        if (!libraries.contains(library)) {
            libraries.add(library);
            documents = null;
        }
    }

    /**
     * The names of the fields the documents of the query's libraries have.
     */
    public String[] getFieldNames() {
        Set names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        List docs = documents();
        for (int i = 0; i < docs.size(); i++) {
            names.addAll(((RWResultDoc) docs.get(i)).fields.keySet());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Removes every sort key.
     */
    public void deleteAllSortKeys() {
        sortKeys.clear();
    }

    /**
     * Adds a sort key after those set before.
     */
    public void setSortKey(RWDocSortKey key) {
        sortKeys.add(key);
    }

    /**
     * Runs the query: keeps the documents whose text matches the query string and whose fields
     * match the field strings, ranked, sorted and cut to the most documents set.
     */
    public void executeToCompletion() {
        QueryText text = new QueryText(queryString, null, queryType == PATTERN);
        List fields = new ArrayList();
        for (int i = 0; i < fieldStrings.size(); i++) {
            String[] pair = (String[]) fieldStrings.get(i);
            fields.add(new QueryText(pair[1], pair[0], false));
        }
        results = new ArrayList();
        List docs = documents();
        for (int i = 0; i < docs.size(); i++) {
            RWResultDoc doc = (RWResultDoc) docs.get(i);
            boolean pass = true;
            for (int j = 0; pass && j < fields.size(); j++) {
                pass = ((QueryText) fields.get(j)).match(doc, new HashSet()) > 0;
            }
            Set found = new HashSet();
            if (pass && text.match(doc, found) > 0) {
                int terms = text.positiveTerms();
                doc.coarseRank = found.size();
                doc.fineRank = terms == 0 ? 100 : Math.round(100f * found.size() / terms);
                results.add(doc);
            }
        }
        Collections.sort(results, new Order());
        Integer max = (Integer) properties.get(new Integer(RWQueryProperty.MAX_DOCS_PROPERTY));
        if (max != null && max.intValue() >= 0 && results.size() > max.intValue()) {
            results = new ArrayList(results.subList(0, max.intValue()));
        }
    }

    /**
     * The number of documents found.
     */
    public int getResultDocCount() {
        return results.size();
    }

    /**
     * The document found at a position, counting from 1.
     */
    public RWResultDoc getResultDoc(int position) throws RWNotFoundException {
        if (position < 1 || position > results.size()) {
            throw new RWNotFoundException("No result document " + position);
        }
        return (RWResultDoc) results.get(position - 1);
    }

    /**
     * Reads the documents of the libraries set: each file of a library's directory whose name is
     * the key of a document in the portal's document table, with its fields from that table.
     */
    private List documents() {
        if (documents != null) {
            return documents;
        }
        documents = new ArrayList();
        for (int i = 0; i < libraries.size(); i++) {
            RWLibrary library = (RWLibrary) libraries.get(i);
            File[] files = library.directory == null ? null : library.directory.listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                Document row = files[j].isFile() ? row(files[j].getName()) : null;
                if (row == null) {
                    continue;
                }
                RWResultDoc doc = new RWResultDoc(library.getName(), files[j]);
                try {
                    doc.text = read(files[j]);
                } catch (IOException e) {
                    continue;
                }
                doc.words = QueryText.words(doc.text);
                fields(doc.fields, row);
                String lines = doc.text.trim();
                doc.fields.put("top_lines", lines.length() > TOP_LINES ? lines.substring(0, TOP_LINES) : lines);
                documents.add(doc);
            }
        }
        return documents;
    }

    /**
     * The fields the server takes from a row of the document table: dates in milliseconds, Priv 3
     * when everyone may read, 2 when the groups may, else 1.
     */
    private static void fields(Map fields, Document row) {
        int perms = row.getPermissions();
        long[] groups = row.getGroupKeys();
        StringBuffer groupIDs = new StringBuffer();
        for (int i = 0; groups != null && i < groups.length; i++) {
            groupIDs.append(groups[i]).append(' ');
        }
        fields.put("ObjectKey", String.valueOf(row.getObjectKey()));
        fields.put("ObjectType", String.valueOf(row.getObjectType()));
        fields.put("title", row.getObjectName());
        fields.put("Description", String.valueOf(row.getDescription()));
        fields.put("FileName", String.valueOf(row.getFileName()));
        fields.put("MimeType", String.valueOf(row.getMimeType()));
        fields.put("OwnerID", String.valueOf(row.getOwnerKey()));
        fields.put("GroupID", groupIDs.toString().trim());
        fields.put("Priv", (perms & 4) != 0 ? "3" : (perms & 32) != 0 ? "2" : "1");
        String created = String.valueOf(row.getCreateDate() * 1000);
        String modified = String.valueOf(row.getLastModifiedDateTime() * 1000);
        fields.put("CreateFrom", created);
        fields.put("CreateTo", created);
        fields.put("ModifiedFrom", modified);
        fields.put("ModifiedTo", modified);
    }

    /**
     * The row of the portal's document table a file is named after, or null: the server follows
     * that table, so a document the portal deletes leaves the library though its file stays.
     */
    private static Document row(String key) {
        try {
            return DocumentDbAdapter.getDocument(Long.parseLong(key));
        } catch (NumberFormatException e) {
            return null;
        } catch (PortalException e) {
            Log.log(e);
            return null;
        }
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
            String text = new String(out.toByteArray(), "UTF-8");
            return text.trim().startsWith("<") ? stripTags(text) : text;
        } finally {
            in.close();
        }
    }

    private static String stripTags(String html) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < html.length()) {
            int close = html.indexOf('>', i);
            if (html.charAt(i) == '<' && close > i) {
                sb.append(' ');
                i = close + 1;
            } else {
                sb.append(html.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Orders documents by the sort keys in turn, then by rank; documents without a field sorted
     * on come last.
     */
    private class Order implements Comparator {

        public int compare(Object o1, Object o2) {
            RWResultDoc d1 = (RWResultDoc) o1;
            RWResultDoc d2 = (RWResultDoc) o2;
            for (int i = 0; i < sortKeys.size(); i++) {
                RWDocSortKey key = (RWDocSortKey) sortKeys.get(i);
                int c;
                if (key.type == RWDocSortKey.FIELD) {
                    String v1 = d1.getFieldValue(key.field);
                    String v2 = d2.getFieldValue(key.field);
                    if (v1 == null || v2 == null) {
                        c = v1 == v2 ? 0 : (v1 == null ? 1 : -1);
                        if (c != 0) {
                            return c;
                        }
                        continue;
                    }
                    c = compareValues(v1, v2);
                } else {
                    c = d2.fineRank - d1.fineRank;
                }
                if (c != 0) {
                    return key.ascending ? c : -c;
                }
            }
            return d2.fineRank - d1.fineRank;
        }

        private int compareValues(String v1, String v2) {
            try {
                double n1 = Double.parseDouble(v1.trim());
                double n2 = Double.parseDouble(v2.trim());
                return n1 < n2 ? -1 : (n1 > n2 ? 1 : 0);
            } catch (NumberFormatException e) {
                return v1.compareToIgnoreCase(v2);
            }
        }
    }
}
