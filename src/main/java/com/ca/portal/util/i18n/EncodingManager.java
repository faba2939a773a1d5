/*
 * Loads localization.properties once at class load and splits its entries into five per-language
 * tables: encoding, charset, friendly name, XML encoding and GUI date format. Each getter resolves
 * a Locale, or a locale string parsed by LocaleUtility, against one table. Lookup falls back from
 * the full locale to its language to a built-in default, so unknown locales still get a value.
 * getSupportedLanguageData lists the languages that have an encoding entry, sorted by friendly
 * name.
 */
package com.ca.portal.util.i18n;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class EncodingManager {
    private static final boolean DEBUG = false;

    // mapping of language data as specified in localization.properties
    private static Properties encodings = new Properties();

    /**
     * These tables, like encodings, are keyed by the text before the first dot of each property
     * name, e.g. "fr" or "zh_TW". init always adds a "default" key to each.
     */
    private static Properties charsets = new Properties();

    private static Properties friendly = new Properties();

    private static Properties xmlencoding = new Properties();

    private static Properties guiDateFormat = new Properties();


    // default encodings
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private static final String DEFAULT_FRIENDLY = "ISO Latin-1";

    private static final String DEFAULT_XMLENCODING = "ISO-8859-1";

    /**
     * Three letters d, m and y in some order; getGuiDateFormatFromLocale accepts only such values.
     */
    private static final String DEFAULT_DATEFORMAT = "mdy";

    static {
        // Runs once when the class is first used; nothing reloads the file afterwards.
        init();
    }

    private EncodingManager() {
    }

    public static String getGuiDateFormatFromLocale(Locale locale) {
        String dateFmt = lookup(guiDateFormat, locale);

        // Accepts only a permutation of d, m and y. "ymd" passes, while "dd/mm/yy" or "mdd" fall
        // back to "mdy".
        if ((dateFmt.length() != 3) || (dateFmt.indexOf('d') == -1) || (dateFmt.indexOf('m') == -1) || (dateFmt.indexOf('y') == -1)) {
            return DEFAULT_DATEFORMAT;
        }

        return dateFmt;
    }

    public static String getGuiDateFormatFromLocaleString(String localeString) {
        // A null or blank string resolves to the JVM default locale.
        Locale locale = LocaleUtility.parseLocaleStr(localeString);
        return getGuiDateFormatFromLocale(locale);
    }

    public static String getCharsetFromLocale(Locale locale) {
        return lookup(charsets, locale);
    }

    public static String getCharsetFromLocaleString(String localeString) {
        Locale locale = LocaleUtility.parseLocaleStr(localeString);
        return getCharsetFromLocale(locale);
    }

    public static String getEncodingFromLocale(Locale locale) {
        return lookup(encodings, locale);
    }

    public static String getEncodingFromLocaleString(String localeString) {
        Locale locale = LocaleUtility.parseLocaleStr(localeString);
        return getEncodingFromLocale(locale);
    }

    public static String getXMLEncodingFromLocale(Locale locale) {
        return lookup(xmlencoding, locale);
    }

    public static String getXMLEncodingFromLocaleString(String localeString) {
        Locale locale = LocaleUtility.parseLocaleStr(localeString);
        return getXMLEncodingFromLocale(locale);
    }

    public static String getFriendlyNameFromLocale(Locale locale) {
        return lookup(friendly, locale);
    }

    public static String getFriendlyNameFromLocaleString(String localeString) {
        Locale locale = LocaleUtility.parseLocaleStr(localeString);
        return getFriendlyNameFromLocale(locale);
    }

    /**
     * Return the supported <code>LanguageData</code>s  sorted by the friendly name.
     */
    public static LanguageData[] getSupportedLanguageData() {
        int size = encodings.size();
        // size - 1 because encodings always holds the "default" key from init, which the loop
        // skips, leaving exactly one slot per real language.
        LanguageData[] data = new LanguageData[size - 1];

        int index = 0;
        for (Enumeration enumer = encodings.propertyNames(); enumer.hasMoreElements(); ) {
            String shortLang = (String)enumer.nextElement();
            if (!"default".equalsIgnoreCase(shortLang)) {
                // Only languages with an encoding entry are listed; the friendly name or charset
                // is null when the file lacks that entry.
                data[index] = new LanguageData(shortLang, friendly.getProperty(shortLang), charsets.getProperty(shortLang));
                index++;
            }
        }

        // sort the languages by the friendly name
        Arrays.sort(data);

        return data;
    }

    /**
     * Tries the full locale string, then its language, then "default": for fr_CA it reads "fr_CA",
     * then "fr". Since init adds "default" to every table, the result is never null.
     */
    private static String lookup(Properties maps, Locale locale) {
        String value;
        String localeString = locale.toString();
        value = maps.getProperty(localeString);
        if (value == null) {
            String language = locale.getLanguage();
            value = maps.getProperty(language);
        }

        if (value == null) {
            value = maps.getProperty("default");
        }

        return value;
    }

    public static Locale getLocale(String localeString) {
        return LocaleUtility.parseLocaleStr(localeString);
    }


    private static void init() {

        Properties localizationProp = new Properties();
        // portal.prop.dir is used as a prefix with no separator added.
        File propFile = new File(new StringBuffer().append(System.getProperty("portal.prop.dir")).append("localization.properties").toString());
        // Without the file, only the built-in defaults added below are available.
        if (propFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(propFile);
                localizationProp.load(in);
            } catch (Exception ex) {
                Log.log(ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Log.log(ex);
                    }
                }
            }
        }

        for (Enumeration enumer = localizationProp.propertyNames(); enumer.hasMoreElements(); ) {
            String name = (String)enumer.nextElement();
            String value = localizationProp.getProperty(name);

            // Splits at the first dot. "zh_TW.charset" gives language "zh_TW" and type "charset",
            // while "a.b.charset" gives type "b.charset", which matches nothing and is dropped.
            int index = name.indexOf(".");

            // probably an invalid property so skip
            if (index == -1) {
                continue;
            }

            String language = name.substring(0, index);
            String type = name.substring(index + 1);
            // Type names match case-insensitively; unknown types are ignored.
            if ("encoding".equalsIgnoreCase(type)) {
                encodings.setProperty(language, value);
            } else if ("charset".equalsIgnoreCase(type)) {
                charsets.setProperty(language, value);
            } else if ("friendly".equalsIgnoreCase(type)) {
                friendly.setProperty(language, value);
            } else if ("xmlencoding".equalsIgnoreCase(type)) {
                xmlencoding.setProperty(language, value);
            } else if ("guidateformat".equalsIgnoreCase(type)) {
                guiDateFormat.setProperty(language, value);
            }
        }

        // fallback values used when no locale-specific entry matches
        encodings.put("default", DEFAULT_ENCODING);
        // These puts run after the loop, so they override any "default.*" entries read from the
        // file.
        charsets.put("default", DEFAULT_CHARSET);
        xmlencoding.put("default", DEFAULT_XMLENCODING);
        friendly.put("default", DEFAULT_FRIENDLY);
        guiDateFormat.put("default", DEFAULT_DATEFORMAT);
    }
}
