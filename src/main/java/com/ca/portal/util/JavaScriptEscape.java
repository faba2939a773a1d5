package com.ca.portal.util;

import java.net.URLDecoder;

/**
 * Converts entities to their equivalent for placement within a Javascript variable.
 */
public class JavaScriptEscape {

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
}
