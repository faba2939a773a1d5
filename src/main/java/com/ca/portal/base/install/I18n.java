package com.ca.portal.base.install;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *  Utilities for internationalization (i18n): locale parsing, language code to
 *  character set lookups, English-like language names, and lookups of localized
 *  strings from a resource bundle.
 */
public class I18n
{
    // --------------------------------------------------
    // state
    // --------------------------------------------------
    private static I18n          instance = null;
    /**
     * Compile-time constant; code guarded by it would be removed by the compiler.
     */
    private static final boolean DEBUG = false;
    
    /**
     * Keys are ISO 639 language codes, except "zh_TW", which is a full Locale.toString() form.
     * getCharsetFromLocale tries that full form before the bare language.
     */
    private static Hashtable charSets      = new Hashtable(); // ISO tag to charSet
    /**
     * Same keys as charSets. getFriendly looks up only "zh_TW" or the first two characters of its
     * argument.
     */
    private static Hashtable    friendly      = new Hashtable(); // Tags to english-like names

    static {
        // fill charSets and friendly hashtables
        charSets.put("ar", "ISO-8859-6");
        friendly.put("ar", "Albanian");
        charSets.put("be", "ISO-8859-5");
        friendly.put("be", "Byelorussian");
        charSets.put("bg", "ISO-8859-5");
        friendly.put("bg", "Bulgarian");
        charSets.put("ca", "ISO-8859-1");
        friendly.put("ca", "Catalan (Spanish)");
        charSets.put("cs", "ISO-8859-2");
        friendly.put("cs", "Czech");
        charSets.put("da", "ISO-8859-1");
        friendly.put("da", "Danish");
        charSets.put("de", "ISO-8859-1");
        friendly.put("de", "German");
        charSets.put("el", "ISO-8859-7");
        friendly.put("el", "Greek");
        charSets.put("en", "ISO-8859-1");
        friendly.put("en", "English");
        charSets.put("es", "ISO-8859-1");
        friendly.put("es", "Spanish");
        charSets.put("et", "ISO-8859-1");
        friendly.put("et", "Estonian");
        charSets.put("fi", "ISO-8859-1");
        friendly.put("fi", "Finnish");
        charSets.put("fr", "ISO-8859-1");
        friendly.put("fr", "French");
        charSets.put("he", "ISO-8859-8");
        friendly.put("he", "Hebrew");
        charSets.put("hr", "ISO-8859-2");
        friendly.put("hr", "Croatian");
        charSets.put("hu", "ISO-8859-2");
        friendly.put("hu", "Hungarian");
        charSets.put("is", "ISO-8859-1");
        friendly.put("is", "Icelandic");
        charSets.put("it", "ISO-8859-1");
        friendly.put("it", "Italian");
        charSets.put("iw", "ISO-8859-8");
        friendly.put("iw", "Hebrew");
        charSets.put("ja", "Shift_JIS");
        friendly.put("ja", "Japanese");
        charSets.put("ko", "EUC-KR");
        friendly.put("ko", "Korean");
        charSets.put("lt", "ISO-8859-2");
        friendly.put("lt", "Lithuanian");
        charSets.put("lv", "ISO-8859-2");
        friendly.put("lv", "Latvian, Lettish");
        charSets.put("mk", "ISO-8859-5");
        friendly.put("mk", "Macedonian");
        charSets.put("nl", "ISO-8859-1");
        friendly.put("nl", "Dutch");
        charSets.put("no", "ISO-8859-1");
        friendly.put("no", "Norwegian");
        charSets.put("pl", "ISO-8859-2");
        friendly.put("pl", "Polish");
        charSets.put("pt", "ISO-8859-1");
        friendly.put("pt", "Portuguese");
        charSets.put("ro", "ISO-8859-2");
        friendly.put("ro", "Romainian");
        charSets.put("ru", "ISO-8859-5");
        friendly.put("ru", "Russian");
        charSets.put("sh", "ISO-8859-5");
        friendly.put("sh", "Serbo-Croatian");
        charSets.put("sk", "ISO-8859-2");
        friendly.put("sk", "Slovak");
        charSets.put("sl", "ISO-8859-2");
        friendly.put("sl", "Slovenian");
        charSets.put("sq", "ISO-8859-2");
        friendly.put("sq", "Albanian");
        charSets.put("sr", "ISO-8859-5");
        friendly.put("sr", "Serbian");
        charSets.put("sv", "ISO-8859-1");
        friendly.put("sv", "Swedish");
        charSets.put("tr", "ISO-8859-9");
        friendly.put("tr", "Turkish");
        charSets.put("uk", "ISO-8859-5");
        friendly.put("uk", "Ukranian");
        charSets.put("zh", "GB2312");
        friendly.put("zh", "Chinese (Simplified/Mainland)");
        // Matched only through the full locale string, so zh_TW gives Big5, while zh_CN and plain
        // zh fall back to "zh" and get GB2312.
        charSets.put("zh_TW", "Big5");
        friendly.put("zh_TW", "Chinese (Traditional/Taiwan)");
    }
    
    private ResourceBundle  resBundle = null;
    private Locale          locale;
    private String          charset;
    
    /** Returns the shared instance of this class, or null if none has been created yet.
     */
    public static I18n checkInstance()
    {
        // Does not create an instance, unlike getInstance().
        return I18n.instance;
    }
    
    /** Convenience method that returns an instance of this class. If it does not yet exist, create a new
     *  one. Otherwise return the existing one that was saved on the first use of this method.
     */
    public static I18n getInstance()
    {
        // The check and the assignment are not synchronized.
        if (instance == null) {
            instance = new I18n();
        }
        
        return I18n.instance;
    }
    
    /** Utility class for internationalizing java.
     * If no shared instance exists yet, becomes it, sets java.util.Locale to default locale,
     * and sets appropriate character set according to charsets hashtable.
	*/
    public I18n()
    {
        // Only the first instance built this way gets a locale and charset. Any later no-arg
        // instance keeps locale and charset null, and resBundle is never set here.
        if (instance == null) {
            instance = this;
            locale = Locale.getDefault();
            // Full locale first, then bare language, so a default locale of zh_TW gets Big5.
            // An unlisted language leaves charset null.
            charset = getCharsetFromLocale(locale);
        }
    }
    
    /** Utility and convenience class for internationalizing java.
        Obviates tedious setting up of locale/etc from I18n class, and
        loading of resource bundles etc. Uses the property base "portal".
        @param pkgOrURL         Package or URL prefix of default resource bundle, or a
                                local directory.
        @param newLocaleString  Locale to set to, in the form of a java.util.Locale (e.g., en_US) or a
                                IETF locale string (e.g., en-US). Can be multiple comma-separated
                                locales, optionally with parameters after a semicolon, in the form
                                of an HTTP Accept-Language String (e.g., 'zh-TW;q=0.5, en-US;q=0.25').
                                The first parsable locale is used.
     *  @see    #parseLocaleStr
     */
    public I18n(String pkgOrURL, String newLocaleString) throws MalformedURLException, IOException
    {
        // The bundle basename becomes pkgOrURL + "portal". For example, a prefix of "com.ca.res."
        // gives "com.ca.res.portal".
        this("portal", pkgOrURL, newLocaleString);
    }
    
    /** Utility and convenience class for internationalizing java.
        Obviates tedious setting up of locale/etc from I18n class, and
        loading of resource bundles etc.
        @param propFileName     filename of property base
        @param pkgOrURL         Package or URL prefix of default resource bundle, or a
                                local directory.
        @param newLocaleString  Locale to set to, in the form of a java.util.Locale (e.g., en_US) or a
                                IETF locale string (e.g., en-US). Can be multiple comma-separated
                                locales, optionally with parameters after a semicolon, in the form
                                of an HTTP Accept-Language String (e.g., 'zh-TW;q=0.5, en-US;q=0.25').
                                The first parsable locale is used.
     *  @see    #parseLocaleStr
     */
    public I18n(String propFileName, String pkgOrURL, String newLocaleString) throws MalformedURLException, IOException
    {
        // This instance becomes the shared one only if none exists yet. Its locale and bundle are
        // set either way.
        if (instance == null) {
            instance = this;
        }
        
        // Plain concatenation, so pkgOrURL must carry its own trailing "." or separator.
        String rBundle = pkgOrURL + propFileName; // resource bundle basename
        // A null newLocaleString throws NullPointerException here.
        StringTokenizer tokenizer = new StringTokenizer(newLocaleString, ",");

        while (tokenizer.hasMoreTokens()) {
            String newLocalePart = tokenizer.nextToken();
            // Bare "en" is normalized so the en_US shortcut below catches it.
            if (newLocalePart.equals("en")) { // convert 'en' to English locale, 'en_US'
                newLocalePart = "en_US";
            }
            // parseLocaleStr never returns null, so the first token always decides the locale and
            // later tokens are not tried.
            locale = parseLocaleStr(newLocalePart);
            
            if (locale == null) {
                continue;
            }
            // en_US is treated as the base language, so resBundle stays null and s() returns the
            // caller's original strings.
            if (locale.toString().equals("en_US")) { // no resource bundle needed for en_US
                break;
            }

            try {
                // Standard lookup with fallback through language and then the default locale.
                resBundle = ResourceBundle.getBundle(rBundle, locale);
            } catch (MissingResourceException e) {
                // fall back to loading the locale's properties file directly
                try {
                    // For example, locale zh_TW with basename "dir/portal" opens
                    // "dir/portal_zh_tw.properties". If the file does not exist or cannot be
                    // read, the resulting IOException is caught and no bundle is used.
                    FileInputStream in = new FileInputStream(rBundle + "_" +  
                                                             locale.toString().toLowerCase() + ".properties");
                    try {
                        resBundle = new PropertyResourceBundle(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException ex) {
                    // continue without a resource bundle
                }
            }
            // Only the first usable locale is processed, whether or not a bundle was loaded.
            break;
        }
        // Reached only when newLocaleString held no tokens, for example "" or ",,".
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // May be null if neither the full locale nor its language is in charSets.
        charset = getCharsetFromLocale(locale);
    }
    
    /** Returns the locale in use. */
    public Locale getLocale()
    {
        return locale;
    }
    
    /** If charset set, return exact charset. */
    public String getCharset()
    {
        // May be null; see the constructors.
        return charset;
    }
    
    /** If the wrapper found a resource bundle with the desired locale and label. */
    public boolean resourceAvailable()
    {
        // False for en_US and for the no-arg constructor, in which case s() and f() use the given
        // fallback text.
        return resBundle != null;
    }
    
    /**
     * Parses out a locale from a string. Recognizes most IETF standard locale 
     * strings, with or without additional parameters, separated by semicolons.
    */
    public static Locale parseLocaleStr(String localeStr)
    {
        String language;
        int index;
        Locale aLocale;

        // Drops HTTP Accept-Language parameters. For example, "zh-TW;q=0.5" becomes "zh-TW".
        if ((index = localeStr.indexOf(';')) != -1) {
            language = localeStr.substring(0, index);
        } else {
            language = localeStr;
        }
        language = language.trim(); // get rid of excess spaces
        
        // Splits on the first '-' or '_' only. For example, "en-US" and "en_US" both give
        // Locale("en","US"). "sr-Latn-RS" gives country "Latn-RS".
        if ((index = language.indexOf('-')) == -1) {
            // maybe it's an old-fashioned JDK1.1 locale string
            if ((index = language.indexOf('_')) == -1) {
                // No separator means language only. An empty or blank string yields an empty
                // Locale rather than null.
                aLocale = new Locale(language, "");
            } else {
                aLocale = new Locale(language.substring(0, index), language.substring(index+1));
            }
        } else {
            // it's a IETF-compliant locale string
            aLocale = new Locale(language.substring(0, index), language.substring(index+1));
        }
        return aLocale;
    }
    
    /**
     * Returns hashtable of language tags to character sets. E.g., given en returns
     * ISO-8859-1.
    */
    public static Hashtable getCharSets()
    {
        // Returns the live shared table, so callers' changes affect every lookup.
        return charSets;
    }

    /**
     * Will write out a standard hidden form variable to the form that will carry
     * the charset's value. Thus when reinstantiated with this form, when a servlet
     * receives the form, it can set these important variables. If locale here
     * is en_US, or no charset is known, then nothing is output.
    */
    public String putFormHiddenCharset()
    {
        // Throws NullPointerException if charset is non-null and locale is null.
        if ((charset == null) || (locale.toString().equals("en_US"))) {
            return "";
        }
        // For example, charset GB2312 yields <INPUT TYPE=HIDDEN NAME=CHARSET VALUE="GB2312">.
        return "<INPUT TYPE=HIDDEN NAME=CHARSET VALUE=\"" + charset + "\">\n";
    }
    
    /** Attempt to localize an identified item from the current resource bundle.
    *   @param ID the ID of the item in the resource bundle to pull, else return origString
        @param origString text to return if no resource bundle, or if ID not in bundle
        @return Localized version of ID key, if available, or original string, if no bundle or no keyed item
    */
    public String s(String ID, String origString)
    {
        String result = null;
        
        // No bundle means the caller's text is always returned.
        if (resBundle == null) {
            result = origString;
        } else {
            try {
                // A missing key falls back to origString rather than failing. A null ID would
                // throw NullPointerException.
                result = resBundle.getString(ID);
            } catch (MissingResourceException e) {
                result = null;
            }
        }
        return (result == null ? origString : result);
    }
    
    /** Attempt to get the matching character set with a locale
            @param   locale a locale to return the corresponding character set of
            @return  the charater set of the param locale
        */
    public static String getCharsetFromLocale(Locale locale)
    {
        // Full locale first, for example "zh_TW" gives Big5. Otherwise language, for example
        // "zh_CN" gives "zh", which gives GB2312. Unknown gives null.
        String resultCharset = (String) charSets.get(locale.toString());
        return (resultCharset == null ? (String) charSets.get(locale.getLanguage()) : resultCharset);
    }
    
    /** Attempt to format a localized resource with a single argument.
        @param ID           ID of string within rbundle to format
        @param pattern      the pattern string, or original string, to use if no rbundle
        @param val          the object to format
        @return the formatted string
        @see #s(String, String)
    */
    public String f(String ID, String pattern, Object val)
    {
        // Wraps the single value so it fills placeholder {0}.
        Object args[] = {val};
        return f(ID, pattern, args);
    }
    
    /** Attempt to format a localized resource.
        @param ID           ID of string within rbundle to format
        @param pattern      the pattern string, or original string, to use if
     *                      no rbundle
        @param  args[]      the array of objects to format
        @return the formatted string
        @see #s(String, String)
    */
    public String f(String ID, String pattern, Object args[])
    {
        String localString = s(ID, pattern);
        // The constructor parses subformats with the default locale.
        MessageFormat mf = new MessageFormat(localString);
        if (locale != null) {
            mf.setLocale(locale);
            // setLocale alone does not affect already parsed subformats. Re-applying the pattern
            // rebuilds number and date formats for this locale.
            mf.applyPattern(localString); // rebuild subformats for the new locale
        }
        // Placeholders beyond args.length are left as literal "{n}" text.
        return mf.format(args);
    }
    
    /** Return English-like name of character set.
    */
    public static String getFriendly(String localeString)
    {
        String friendlyName;
        // Checked before the two-character lookup because "zh" and "zh_TW" map to different names.
        if (localeString.startsWith("zh_TW")) {
            friendlyName = (String) friendly.get("zh_TW");
        } else {
            // Arguments shorter than two characters throw StringIndexOutOfBoundsException. Unknown
            // codes return null.
            friendlyName = (String) friendly.get(localeString.substring(0, 2));
        }
        return friendlyName;
    }
    
}
