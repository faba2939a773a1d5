/*
 * Stand-in for the outside categorizer server that categorization.properties describes
 * (categorizer.host, its ports and database), which cannot be had. It files a document by the
 * words of its text instead: each "category.<path>=<word>,<word>" of categorization.properties
 * names a category path (nested with nested.category.delimiter) and the words that put a document
 * in it. At most number.of.categories paths are returned.
 */
package com.ca.portal.base.categorization;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.properties.Categorization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Categorizes a document by the category words its text holds.
 */
public class KeywordCategorizationEngine implements CategorizationEngine {

    /**
     * Returns the category paths whose words occur in the text, or null when none does.
     */
    public String[] categorize(InputStream is, String docId) throws PortalException {
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            text = " " + bytes.toString("ISO-8859-1").toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        } catch (IOException e) {
            throw new PortalException(e);
        }
        int max = Integer.MAX_VALUE;
        try {
            max = Integer.parseInt(Categorization.getInstance().get(Categorization.NUMBER_OF_CATEGORIES));
        } catch (Exception ignore) {
        }
        List found = new ArrayList();
        Map rules = new TreeMap(Categorization.getInstance().getProperties());
        for (Iterator i = rules.keySet().iterator(); i.hasNext() && found.size() < max;) {
            String key = (String) i.next();
            if (key.startsWith("category.")) {
                StringTokenizer words = new StringTokenizer((String) rules.get(key), ",");
                while (words.hasMoreTokens()) {
                    if (text.indexOf(" " + words.nextToken().trim().toLowerCase() + " ") >= 0) {
                        found.add(key.substring("category.".length()));
                        break;
                    }
                }
            }
        }
        return found.size() == 0 ? null : (String[]) found.toArray(new String[found.size()]);
    }
}
