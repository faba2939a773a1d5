package com.ca.portal.util;

/**
 * Turns text into plain ASCII with Java unicode escapes and back: every character above '~'
 * is written as a backslash, 'u' and four hexadecimal digits, as in properties files.
 */
public class UnicodeTranslator {

    private UnicodeTranslator() {
    }

    /**
     * Writes every character above '~' of the text as a unicode escape, for example
     * backslash-u00e9 for an e with acute accent.
     *
     * @param text the text, may be null
     * @return the escaped text, or null for null
     */
    public static String unicode(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '~' is 0x7E, the last printable ASCII character. Control characters below it are
            // copied as they are.
            if (c > '~') {
                // toHexString gives lowercase digits without leading zeros, so the loop pads them:
                // e9 becomes 00e9. A char never exceeds ffff, so four digits always suffice.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the unicode escapes of the text back into characters; the reverse of unicode.
     * Other text, and a backslash-u not followed by four hexadecimal digits, is kept as it is.
     *
     * @param text the escaped text, may be null
     * @return the plain text, or null for null
     */
    public static String decodeUnicode(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The length check comes before any charAt past i, so a backslash-u near the end with
            // fewer than four characters after it is copied as plain text.
            if (c == '\\' && i + 6 <= text.length() && text.charAt(i + 1) == 'u') {
                int value = 0;
                int j = i + 2;
                while (j < i + 6 && Character.digit(text.charAt(j), 16) != -1) {
                    value = value * 16 + Character.digit(text.charAt(j), 16);
                    j++;
                }
                // j stops at the first non-hex character. Only four hex digits make a character;
                // otherwise the backslash is copied and scanning resumes one character later.
                if (j == i + 6) {
                    sb.append((char) value);
                    i = j;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
