/*
 * Keeps a locale, a charset and an optional ResourceBundle for each object, alongside static
 * tables that map language codes, plus zh_TW, to a character set and a display name. The first
 * object constructed becomes the static instance returned by getInstance and checkInstance, while
 * later objects keep their own state. The locale-list constructor parses the first entry of a
 * comma-separated list and loads a bundle for it. The bundle comes from the class path, or else
 * from a properties file beside the bundle path, and each loaded locale is recorded in the shared
 * locales list. s and f look up text with the caller's own string as fallback, and charset feeds
 * putFormHiddenCharset.
 */
package com.ca.portal.resources.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Provides localized strings and character sets for web pages.
 */
public class SsI18n {
    private Locale locale;
    /**
     * Stays null when no bundle was loaded, e.g. for en_US; s then returns the caller's text and
     * resourceAvailable reports false.
     */
    private ResourceBundle resBundle = null;
    /**
     * Set by whichever constructor or getInstance call runs first, and never replaced afterward.
     */
    private static SsI18n instance = null;
    private String charset;
    /**
     * Keyed by two-letter language code, except zh_TW, the only key that holds language and
     * country; shared by all objects.
     */
    private static HashMap charSets = new HashMap();
    private static HashMap friendly = new HashMap();
    /**
     * Locale strings that were loaded, kept free of duplicates by contains checks. en_US is added
     * by the first no-arg construction and by every locale-list construction.
     */
    private static LinkedList locales = new LinkedList();

    private static final boolean DEBUG = false;

    static {
        // zh_TW is checked by getCharsetFromLocale and getFriendly before the bare language code,
        // so it can differ from plain zh.
        charSets.put("ar", "ISO-8859-6");           friendly.put("ar", "Arabic");
        charSets.put("be", "ISO-8859-5");           friendly.put("be", "Byelorussian");
        charSets.put("bg", "ISO-8859-5");           friendly.put("bg", "Bulgarian");
        charSets.put("ca", "ISO-8859-1");           friendly.put("ca", "Catalan (Spanish)");
        charSets.put("cs", "ISO-8859-2");           friendly.put("cs", "Czech");
        charSets.put("da", "ISO-8859-1");           friendly.put("da", "Danish");
        charSets.put("de", "ISO-8859-1");           friendly.put("de", "German");
        charSets.put("el", "ISO-8859-7");           friendly.put("el", "Greek");
        charSets.put("en", "ISO-8859-1");           friendly.put("en", "English");
        charSets.put("es", "ISO-8859-1");           friendly.put("es", "Spanish");
        charSets.put("et", "ISO-8859-1");           friendly.put("et", "Estonian");
        charSets.put("fi", "ISO-8859-1");           friendly.put("fi", "Finnish");
        charSets.put("fr", "ISO-8859-1");           friendly.put("fr", "French");
        charSets.put("he", "ISO-8859-8");           friendly.put("he", "Hebrew");
        charSets.put("hr", "ISO-8859-2");           friendly.put("hr", "Croatian");
        charSets.put("hu", "ISO-8859-2");           friendly.put("hu", "Hungarian");
        charSets.put("is", "ISO-8859-1");           friendly.put("is", "Icelandic");
        charSets.put("it", "ISO-8859-1");           friendly.put("it", "Italian");
        charSets.put("iw", "ISO-8859-8");           friendly.put("iw", "Hebrew");
        charSets.put("ja", "Shift_JIS");            friendly.put("ja", "Japanese");
        charSets.put("ko", "EUC-KR");
        friendly.put("ko", "Korean");
        charSets.put("lt", "ISO-8859-2");           friendly.put("lt", "Lithuanian");
        charSets.put("lv", "ISO-8859-2");           friendly.put("lv", "Latvian, Lettish");
        charSets.put("mk", "ISO-8859-5");           friendly.put("mk", "Macedonian");
        charSets.put("nl", "ISO-8859-1");           friendly.put("nl", "Dutch");
        charSets.put("no", "ISO-8859-1");           friendly.put("no", "Norwegian");
        charSets.put("pl", "ISO-8859-2");           friendly.put("pl", "Polish");
        charSets.put("pt", "ISO-8859-1");           friendly.put("pt", "Portuguese");
        charSets.put("ro", "ISO-8859-2");           friendly.put("ro", "Romainian");
        charSets.put("ru", "ISO-8859-5");           friendly.put("ru", "Russian");
        charSets.put("sh", "ISO-8859-5");           friendly.put("sh", "Serbo-Croatian");
        charSets.put("sk", "ISO-8859-2");           friendly.put("sk", "Slovak");
        charSets.put("sl", "ISO-8859-2");           friendly.put("sl", "Slovenian");
        charSets.put("sq", "ISO-8859-2");           friendly.put("sq", "Albanian");
        charSets.put("sr", "ISO-8859-5");           friendly.put("sr", "Serbian");
        charSets.put("sv", "ISO-8859-1");           friendly.put("sv", "Swedish");
        charSets.put("tr", "ISO-8859-9");           friendly.put("tr", "Turkish");
        charSets.put("uk", "ISO-8859-5");           friendly.put("uk", "Ukranian");
        charSets.put("zh", "GB2312");               friendly.put("zh", "Chinese (Simplified/Mainland)");
        charSets.put("zh_TW", "Big5");              friendly.put("zh_TW", "Chinese (Traditional/Taiwan)");
    }

    /**
     * Returns the shared instance without creating one, so the result is null until some
     * constructor or getInstance has run.
     */
    public static SsI18n checkInstance() {
        return instance;
    }
    /**
     * Creates the shared instance with the no-arg constructor on first use.
     */
    public static SsI18n getInstance() {
        if (instance == null) {
            instance = new SsI18n();
        }
        return instance;
    }
    /**
     * Only the first object gets a locale and charset. A later no-arg object keeps locale, charset
     * and resBundle null, so its putFormHiddenCharset returns "" and its f skips setLocale.
     */
    public SsI18n() {
        if (instance == null) {
            instance = this;
            this.locale = Locale.getDefault();
            if (!locales.contains("en_US")) locales.add("en_US");
            // Looks up the language alone, so a zh_TW default gets GB2312 and an unlisted language
            // gives null.
            charset = (String)charSets.get(locale.getLanguage());
        }
    }

    public SsI18n(String pkgOrURL, String newLocaleString) throws java.net.MalformedURLException, java.io.IOException {
        this("portal", pkgOrURL, newLocaleString);
    }
    /**
     * Registers this object as the shared instance only if none exists yet, but always fills in
     * its own fields.
     */
    public SsI18n(String propFileName, String pkgOrURL, String newLocaleString) throws java.net.MalformedURLException, java.io.IOException {
        if (instance == null) {
            instance = this;
        }
        if (!locales.contains("en_US")) locales.add("en_US");

        // the first parsable locale of the comma-separated list is used
        String rBundle = pkgOrURL + propFileName;
        StringTokenizer st = new StringTokenizer(newLocaleString, ",");
        while (st.hasMoreTokens()) {
            String newLocale = st.nextToken();
            // A bare "en" becomes en_US, so it also skips bundle loading.
            if (newLocale.equals("en")) {
                newLocale = "en_US";
            }
            locale = parseLocaleStr(newLocale);
            if (locale == null) continue;
            // en_US never loads a bundle: resBundle stays null and s returns each caller's own
            // text.
            if (!locale.toString().equals("en_US")) {
                try {
                    // getBundle searches the class path, falling back through parent locales and
                    // the default locale; only when that fails is a file beside rBundle tried.
                    resBundle = ResourceBundle.getBundle(rBundle, locale);
                    if (!locales.contains(locale.toString())) locales.add(locale.toString());
                } catch (MissingResourceException me) {
                    try {
                        // A missing file or one outside rBundle's directory raises an IOException
                        // from localeFile or FileInputStream. That exception leaves the
                        // constructor, because only MissingResourceException is caught here.
                        FileInputStream in = new FileInputStream(localeFile(rBundle, locale));
                        try {
                            resBundle = new PropertyResourceBundle(in);
                        } finally {
                            // Closing in finally releases the file even when parsing throws.
                            in.close();
                        }
                        if (!locales.contains(locale.toString())) locales.add(locale.toString());
                    } catch (MissingResourceException me2) {
                        // keep the locale without a bundle
                    }
                }
            }
            // Stops after the first token whether or not a bundle was found, so later entries of
            // the list are never tried.
            break;
        }
        // Reached only when the list has no tokens, e.g. "" or ",,"; parseLocaleStr never returns
        // null.
        if (locale == null)
            locale = Locale.getDefault();
        // Null when neither the full locale nor its language is in charSets.
        charset = getCharsetFromLocale(locale);
    }

    /**
     * Builds rBundle + "_" + the lowercased locale + ".properties", e.g.
     * "dir/portal_de_de.properties" for de_DE. It throws FileNotFoundException when the canonical
     * target lies outside the canonical parent directory of rBundle, or when that parent is null.
     */
    private static File localeFile(String rBundle, Locale locale) throws java.io.IOException {
        File file = new File(rBundle + '_' + locale.toString().toLowerCase() + ".properties");
        File base = new File(rBundle).getAbsoluteFile().getParentFile();
        File target = file.getAbsoluteFile().getCanonicalFile();
        if (base == null || !target.toPath().startsWith(base.getCanonicalFile().toPath())) {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }

    /**
     * Returns the shared list itself, so changes made through it reach every object.
     */
    public static LinkedList getLocales()               { return locales; }
    public Locale getLocale()                           { return locale; }
    public String getCharset()                          { return charset; }
    public boolean resourceAvailable()                  { return resBundle != null; }

    /** Parses a locale string such as "en-US" or "en_US", ignoring anything after a semicolon.
      */
    public static Locale parseLocaleStr(String locale) {
        // Example: "de-DE;q=0.8" is cut to "de-DE" and becomes Locale("de", "DE"); a bare "zh"
        // gives a locale with an empty country.
        int semi;
        if ((semi = locale.indexOf(';')) != -1) {
            locale = locale.substring(0, semi);
        }
        locale = locale.trim();

        int dash;
        Locale newLocale;
        // A dash takes priority over an underscore, and everything after the first separator
        // becomes the country, which Locale uppercases.
        if ((dash = locale.indexOf('-')) == -1) {
            int uscore;
            if ((uscore = locale.indexOf('_')) == -1) {
                newLocale = new Locale(locale, "");
            } else {
                newLocale = new Locale(locale.substring(0, uscore), locale.substring(uscore + 1));
            }
        } else {
            newLocale = new Locale(locale.substring(0, dash), locale.substring(dash + 1));
        }
        return newLocale;
    }

    /**
     * Returns the live static map, so changes made through it reach every lookup.
     */
    public static HashMap getCharSets() { return charSets; }

    /** Returns a hidden form field carrying the charset, or an empty string for en_US
     *  or when no charset is known.
     */
    public String putFormHiddenCharset() {
        // Compares the full locale string, so "en" or en_GB still get the field when a charset is
        // known.
        if (charset != null && !locale.toString().equals("en_US"))
            return "<INPUT TYPE=HIDDEN NAME=CHARSET VALUE=\""+charset+"\">\n";
        return "";
    }

    /**
     * Returns the bundle value for ID, or origString when there is no bundle or the key is
     * missing.
     */
    public String s(String ID, String origString) {
        String str = null;
        if (resBundle == null) {
            str = origString;
        } else try {
            str = resBundle.getString(ID);
        } catch (MissingResourceException me) {
            str = null;
        }
        return str==null ? origString : str;
    }
    public static String getCharsetFromLocale(Locale locale) {
        // Tries the full locale string first, so zh_TW gives Big5 while zh_CN falls back to zh and
        // GB2312; the result is null if neither key is listed.
        String charSet = (String)charSets.get(locale.toString());
        return charSet==null ? (String)charSets.get(locale.getLanguage()) : charSet;
    }

    public String f(String ID, String pattern, Object val) {
        // Wraps the single value as argument {0}.
        Object[] args = { val };
        return f(ID, pattern, args);
    }

    public String f(String ID, String pattern, Object[] args) {
        // The localized or fallback text is used as the pattern, so translations must keep
        // MessageFormat syntax such as {0} and doubled single quotes.
        MessageFormat mf = new MessageFormat(s(ID, pattern));
        if (locale != null) mf.setLocale(locale);
        return mf.format(args);
    }

    public static String getFriendly(String localeString) {
        String str;
        // Any string starting with zh_TW gets the Taiwan name; otherwise only the first two
        // characters are used. So "pt_BR" gives "Portuguese", an unlisted code gives null, and a
        // string shorter than two characters makes substring throw.
        if (localeString.startsWith("zh_TW"))
            str = (String)friendly.get("zh_TW");
        else
            str = (String)friendly.get(localeString.substring(0,2));
        return str;
    }
}
