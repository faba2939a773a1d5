/*
 * Contract for turning source strings into user-facing text for one locale, with optional
 * identifiers and argument arrays, plus JavaScript-escaped variants.
 */
package com.ca.portal.util.i18n;

import java.util.Locale;

public interface Translator {
    /**
     *  Identifier for the request attribute that will hold the Translator
     * for the user.
     */
    public static final String TRANSLATOR_ID = "TRANSLATOR_ID";

    public String translate(String source);

    public String translate(String identifier, String source);

    public String translate(String source, String[] args);

    public String translate(String identifier, String source, String[] args);


    /**
     * May return null: DebugTranslator reports no locale.
     */
    public Locale getLocale();

    /**
     * The shown implementations apply JavaScriptEscape to the plain translate result.
     */
    public String translateJS(String source);

    public String translateJS(String identifier, String source);

    public String translateJS(String source, String[] args);

    public String translateJS(String identifier, String source, String[] args);
}
