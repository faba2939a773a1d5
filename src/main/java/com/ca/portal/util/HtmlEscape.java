/*
 * Swaps HTML-special characters for entities and back by replacing each entry of one parallel
 * array with the entry at the same index in the other. escape and unescape handle only "<" and
 * ">", while the Full variants also handle the double quote. The replacements run in array order.
 */
package com.ca.portal.util;

/**
 * Converts some entities to their equivalent HTML representations.  The entities converted are
 *
 * <pre>
 *   <  ->  &lt;
 *   >  ->  &gt;
 *   "  ->  &quot;
 * </pre>
 *
 */
public class HtmlEscape {
    private static String[] original = {
    	"<",
    	">"
    };
    private static String[] escaped = {
        "&lt;",
        "&gt;"
    };
    /**
     * The loops walk the original and escaped arrays together using these counts, so each pair of
     * arrays must keep the same length and order.
     */
    private static int length = original.length;
    private static String[] fullOriginal = {
    	"<",
    	">",
    	"\""
    };
    private static String[] fullEscaped = {
        "&lt;",
        "&gt;",
        "&quot;"
    };
    private static int fullLength = fullOriginal.length;
    
    public static String escape(String input) {
        for(int i = 0; i < length; i++)
            input = StringUtility.replaceAll( input, original[i], escaped[i] );
        return input;
    }

    public static String escapeFull(String input) {
        for(int i = 0; i < fullLength; i++)
            input = StringUtility.replaceAll( input, fullOriginal[i], fullEscaped[i] );
        return input;
    }

    public static String unescape(String input) {
        for(int i = 0; i < length; i++)
            input = StringUtility.replaceAll( input, escaped[i], original[i] );
        return input;
    }

    public static String unescapeFull(String input) {
        for(int i = 0; i < fullLength; i++)
            input = StringUtility.replaceAll( input, fullEscaped[i], fullOriginal[i] );
        return input;
    }
}
