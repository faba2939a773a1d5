package com.ca.portal.util;

import java.net.URLDecoder;

/**
 * Converts entities to their equivalent for placement within a Javascript variable.
 */
public class JavaScriptEscape {

    /**
     * The backslash must stay first, or the backslashes added for later pairs would be doubled
     * again. The colon must stay last, because escape() stops one entry short.
     */
    private static String[] original = {
    	"\\",
    	"'",
    	"\"",
    	"\t",
    	"%27",
    	"\n",
    	"\r",
    	"<",
    	">",
    	":"
    };

    
    private static String[] escaped = {
        "\\\\",
        "\\'",
        "\\\"",
        "\\\t",
        "\\%27",
        "\\n",
        "\\r",
        "\\x3c",
        "\\x3e",
        "%3a"
    };
    
    private static int length = original.length;
    
    public static String escape(String input) {
        for(int i = 0; i < length-1; i++){// the colon is only escaped in URLs
            input = StringUtility.replaceAll( input, original[i], escaped[i] );
        }
        return input;
    }
    
    public static String escapeURL(String input) {
        for(int i = 0; i < length; i++){
            input = StringUtility.replaceAll( input, original[i], escaped[i] );
        }
        return input;
    }
    
    /**
     * With decode, %xx sequences become characters and '+' becomes a space before escaping.
     */
    public static String escapeURL(String input, boolean decode) {
    	if (decode)
    		return escapeURL(URLDecoder.decode(input));
    	else
    		return escapeURL(input);
    }
    
    public static String unescape(String input) {
        for(int i = 0; i < length; i++)
            input = StringUtility.replaceAll( input, escaped[i], original[i] );
        return input;
    }
    
    /**
     * Writes every character but ASCII letters, digits and "/:.-_" as a unicode escape, so the
     * value can stand in a javascript: link inside an HTML attribute; null gives "null".
     */
    public static String escapeToUnicode(String input) {
        String s = String.valueOf(input);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || "/:.-_".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            }
        }
        return sb.toString();
    }
}
