package com.ca.portal.resources.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 2045) of strings, for encoded settings, passwords, cookies and HTTP Basic
 * credentials. Strings are turned into bytes with the encoding set by setEncoding (the server's
 * encoding), or the platform's until it is set. Encoded text is one line; decoding ignores line
 * breaks.
 */
public class Base64 {

    /**
     * Null means the platform's encoding. The field is static, so setEncoding changes every later
     * encode and decode in the JVM.
     */
    private static String encoding = null;

    private Base64() {
    }

    /**
     * Sets the character encoding used between strings and bytes.
     *
     * @param enc a Java encoding name, or null for the platform's
     */
    public static void setEncoding(String enc) {
        encoding = enc;
    }

    /**
     * Returns the Base64 text of the string, or null for null.
     *
     * @param text the text to encode
     * @return the encoded text
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = encoding == null ? text.getBytes() : text.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e) {
            // An encoding name Java does not know falls back to the platform's bytes instead of
            // failing the encode.
            bytes = text.getBytes();
        }
        // The basic encoder writes one line with "=" padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Returns the string whose Base64 text is given; the reverse of encode.
     *
     * @param encoded the encoded text
     * @return the decoded text, or null for null
     * @throws IOException if the text is not valid Base64
     */
    public static String decode(String encoded) throws IOException {
        if (encoded == null) {
            return null;
        }
        byte[] bytes = decodeBytes(encoded);
        return encoding == null ? new String(bytes) : new String(bytes, encoding);
    }

    /**
     * Returns the bytes whose Base64 text is given.
     *
     * @param encoded the encoded text
     * @return the decoded bytes
     * @throws IOException if the text is missing or not valid Base64
     */
    public static byte[] decodeBytes(String encoded) throws IOException {
        if (encoded == null) {
            throw new IOException("no Base64 text");
        }
        try {
            // The MIME decoder skips line breaks and any other character outside the Base64
            // alphabet. trim drops surrounding blanks.
            return java.util.Base64.getMimeDecoder().decode(encoded.trim());
        }
        catch (IllegalArgumentException e) {
            // Bad input is rethrown as IOException, so callers handle a single checked exception
            // type.
            throw new IOException(e.getMessage());
        }
    }
}
