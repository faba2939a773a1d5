/*
 * Pass-through Translator: text comes back unchanged, identifiers are ignored, and args are
 * substituted with MessageFormat. The locale is always US, and the JS variants escape the same
 * result with JavaScriptEscape.
 */
package com.ca.portal.util.i18n;

import com.ca.portal.util.JavaScriptEscape;

import java.text.MessageFormat;
import java.util.Locale;

public class BlankTranslator implements Translator {
    public String translate(String source) {
        return source;
    }

    public String translate(String identifier, String source) {
        return source;
    }

    public String translate(String source, String[] args) {
        // source is a MessageFormat pattern: "{0} files" with {"3"} gives "3 files". Single quotes
        // in source act as escapes and are removed.
        return new MessageFormat(source).format(args);
    }

    public String translate(String identifier, String source, String[] args) {
        return new MessageFormat(source).format(args);
    }

    public Locale getLocale() {
        return Locale.US;
    }

    public String translateJS(String source) {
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
