package com.ca.portal.util;

/**
 * Escapes text for use in XML content and attribute values, and turns the escaped form back.
 * The characters handled are &amp; &lt; &gt; ' and ".
 */
public class XMLUtility {

    /**
     * CHARS and ENTITIES are parallel arrays, entry i matching entry i. "&" must stay at index 0
     * for the order in escape and unescape.
     */
    private static final String[] CHARS = {"&", "<", ">", "'", "\""};

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"};

    private XMLUtility() {
    }

    /**
     * Replaces the XML special characters of the text with their entities.
     *
     * @param text the text, may be null
     * @return the escaped text, or null for null
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        // '&' goes first, so the entities added here are not escaped again
        for (int i = 0; i < CHARS.length; i++) {
            // For example, "a<b & c" becomes "a&lt;b &amp; c".
            text = StringUtility.replaceAll(text, CHARS[i], ENTITIES[i]);
        }
        return text;
    }

    /**
     * Replaces the entities written by escape with their characters.
     *
     * @param text the escaped text, may be null
     * @return the plain text, or null for null
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        // "&amp;" goes last, so "&amp;lt;" gives "&lt;" and not "<"
        for (int i = CHARS.length - 1; i >= 0; i--) {
            text = StringUtility.replaceAll(text, ENTITIES[i], CHARS[i]);
        }
        return text;
    }
}
