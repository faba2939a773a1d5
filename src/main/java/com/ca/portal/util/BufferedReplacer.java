package com.ca.portal.util;

/**
 * String replacement class. This class does not use regular expressions
 * or pre-compiled expressions.  It does however have the advantage 
 * of being all Java, so it does not require additional JNI or system calls
 * to execute.
 * 
 */
public class BufferedReplacer {
    
    /**
     * Replaces up to count occurances of target in source with replacement
     * (all of them when count is negative or ops contains "g"). This
     * method only makes one pass over the target string.  This can be 
     * less efficient where target and replacement may overlap.  Fully utilizes
     * StringBuffer's memory allocation so please user responsibly!
     * 
     */
    public static String replace(String source, String target, String replacement, int count, String ops) {
        // A null source returns null, but a null target, replacement or ops throws.
        if(source == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int index = 0;
        int prevIndex = 0;
        int matched = 0;
        int fromlen = 0;
        int tarlen = target.length();
        int replen = replacement.length();

        // The g option forces an unlimited count; count 0 still replaces the first match, since
        // the limit is tested after each replacement.
        if((ops.indexOf("g") >= 0) || (ops.indexOf("G") >= 0)) {
            count = -1;
        }
        if(tarlen == 0 && count < 0) {
            return source;
        }
        if((ops.indexOf("i") >= 0) || (ops.indexOf("I") >= 0)) {
            // Matching uses upper-cased copies, while the text copied out comes from the original
            // source at the same positions.
            String ucSource = upperCase(source);
            String ucTarget = upperCase(target);
            // Matching continues from the end of the last match, so "aaa" with target "aa"
            // replaces once and keeps the last "a".
            while((index = ucSource.indexOf(ucTarget, fromlen)) >= prevIndex) {
                fromlen = index + tarlen;
                appendToBuffer(sb, source, prevIndex, index - prevIndex);
                appendToBuffer(sb, replacement, 0, replen);
                prevIndex = fromlen;
                matched ++;
                if(count >= 0 && matched >= count) {
                    break;
                }
            }
            // Copies the rest of the source after the last match, or the whole source when nothing
            // matched.
            appendToBuffer(sb, source, fromlen, (source.length() - fromlen));
        }
        else {
            while((index = source.indexOf(target, fromlen)) >= prevIndex) {
                fromlen = index + tarlen;
                appendToBuffer(sb, source, prevIndex, index - prevIndex);
                appendToBuffer(sb, replacement, 0, replen);
                prevIndex = fromlen;
                matched ++;
                if(count >= 0 && matched >= count) {
                    break;
                }
            }
            appendToBuffer(sb, source, fromlen, (source.length() - fromlen));
        }
        return sb.toString();
    }
    
    /**
     * Replaces all occurances of target in source with replacement. This
     * method only makes one pass over the string.  This can be less 
     * efficient where target and replacement may overlap.  Fully utilizes
     * StringBuffer's memory allocation so please user responsibly!
     * 
     */
    public static String replace(String source, String target, String replacement, String options) {
        return replace(source, target, replacement, -1, options);
    }
    
    /**
     * Replaces all occurances of target in source with replacement. This
     * method only makes one pass over the target string.  This can be
     * less efficient where target and replacement may overlap.  Fully utilizes
     * StringBuffer's memory allocation so please user responsibly!
     * <P>
     * Performs a case-insensitive search for target.
     */
    public static String replace(String source, String target, String replacement) {
        // With no options given, the search ignores case and replaces all matches.
        return replace(source, target, replacement, "ig");
    }
    
    /**
     * Performs a char-based equivalent to regex's tr function.
     * <P>
     * Replaces all occurrances of oldCh in source with newCh.
     * @param source the string to modify
     * @param oldCh the character to replace
     * @param newCh the character to replace oldCh with
     * @return the translated source string
     */
    public static String tr(String source, char oldCh, char newCh) {
        if(source == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(source);
        for(int i = 0; i < sb.length(); i++) {
            if(sb.charAt(i) == oldCh) {
                sb.setCharAt(i, newCh);
            }
        }
        return new String(sb);
    }
    
    /**
     * Performs a char-based equivalent to regex's tr function.
     * <P>
     * Replaces num occurrances of oldCh in source with newCh.
     * @param source the string to modify
     * @param oldCh the character to replace
     * @param newCh the character to replace oldCh with
     * @param num the maximum number of characters to replace
     * @return the translated source string
     */
    public static String tr(String source, char oldCh, char newCh, int num) {
        if(source == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(source);
        int match = 0;
        int i;
        // Stops after num replacements; num of zero or less changes nothing.
        for(i = 0; i < sb.length() && match < num; i++) {
            if(sb.charAt(i) == oldCh) {
                sb.setCharAt(i, newCh);
                match ++;
            }
        }
        return new String(sb);
    }
    
    //upper-cases each char on its own, so the result keeps the length of s
    private static String upperCase(String s) {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            chars[i] = Character.toUpperCase(chars[i]);
        }
        return new String(chars);
    }

    //appends the given String into the given StringBuffer
    private static void appendToBuffer(StringBuffer sb, String s, int start, int length) {
        for(int i = 0; i < length; i++) {
            sb.append(s.charAt(start + i));
        }
    }

}
