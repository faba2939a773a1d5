/*
 * Translator that marks every string by wrapping it in underscores, so "Save" becomes "_Save_".
 */
package com.ca.portal.util.i18n;

import com.ca.portal.util.JavaScriptEscape;

import java.util.Locale;

public class DebugTranslator implements Translator {

    public String translate(String source) {
        return new StringBuffer().append("_").append(source).append("_").toString();
    }

    public String translate(String identifier, String source) {
        return translate(source);
    }

    /**
     * Identifiers and args are ignored, so placeholders stay as written: "{0} files" gives "_{0}
     * files_".
     */
    public String translate(String source, String[] args) {
        return translate(source);
    }

    public String translate(String identifier, String source, String[] args) {
        return translate(source);
    }

    public Locale getLocale() {
        // No locale is reported; callers get null.
        return null;
    }

    public String translateJS(String source) {
        // The JS variants escape the underscored text with JavaScriptEscape.
        return JavaScriptEscape.escape(translate(source));
    }

    public String translateJS(String identifier, String source) {
        return JavaScriptEscape.escape(translate(identifier, source));
    }

    public String translateJS(String source, String[] args) {
        return JavaScriptEscape.escape(translate(source, args));
    }

    public String translateJS(String identifier, String source, String[] args) {
        return JavaScriptEscape.escape(translate(identifier, source, args));
    }
}
