/*
 * Loads localized strings from a properties bundle and returns plain or formatted text. A
 * process-wide shared instance and a shared list of locale strings are kept; the first object
 * constructed becomes the instance that getInstance and checkInstance return. The three-argument
 * constructor parses a locale string, then loads the bundle either over HTTP or from the file
 * system, trying the full-locale file before the language-only file. Each locale-specific load
 * that succeeds adds its locale string to the shared list. The s and f methods fall back to the
 * caller's text when no bundle loaded or a key is missing.
 */
package com.ca.portal.resources;

import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.i18n.EncodingManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class SsI18n
{
//*********************************************************************************************************************
//***** Data Members / Constants
//*********************************************************************************************************************
    private static SsI18n instance = null;
    private static final boolean DEBUG = false;

    /**
     * Shared by every instance: locale strings such as en_US or fr, added without duplicates.
     * getLocales returns this live list, not a copy.
     */
    private static LinkedList locales = new LinkedList();

    /**
     * Stays null when no properties file could be read; s then returns the caller's fallback text.
     */
    private ResourceBundle resBundle = null;
    private Locale locale;

//*********************************************************************************************************************
//***** Methods
//*********************************************************************************************************************
       public static SsI18n checkInstance()
       {
       	return (instance);
       }



       public static SsI18n getInstance()
       {
       	// When nothing has been built yet, this creates an instance with the default constructor,
       	// which takes the JVM default locale and loads no bundle.
       	if (instance == null)
       	    instance = new SsI18n();

       	return instance;
       }


       //default constructor
    public SsI18n()
    {
        // This object registers itself and takes the default locale only when no shared instance
        // exists; otherwise its locale and bundle stay null.
        if (instance == null)
        {
            instance = this;

            locale = Locale.getDefault();
            String localeString = locale.toString();
            if (!locales.contains(localeString))
            {
                locales.add(localeString);
            }
        }
    }


    public SsI18n(String pkgOrURL, String newLocaleString) throws MalformedURLException, IOException
    {
        // Uses portal as the properties file name.
        this("portal",pkgOrURL,newLocaleString);
    }


    public SsI18n(String propFileName, String pkgOrURL, String newLocaleString) throws MalformedURLException, IOException
    {
        // This constructor always sets its own locale and bundle, but it becomes the shared
        // instance only if none exists yet.
        if (instance == null) instance = this;

        // en_US is listed whether or not a file for it loads.
        if (!locales.contains("en_US"))
            locales.add("en_US");

	    // A null locale string falls back to the string form of the JVM default locale.
	    if (newLocaleString == null)
	        newLocaleString = java.util.Locale.getDefault().toString();

	    locale = parseLocaleStr(newLocaleString);

	    String fullLocaleString = locale.toString();
	    String languageString = locale.getLanguage();

        //we support 3 different names for the properties file for a given locale:
        //portal.properties                 - the default, non-i18n file
        //portal_en_US.properties           - for the specific en_US locale
        //portal_en.properties              - for generic English
        String base = pkgOrURL + propFileName;
        String fullLocaleStringProperty =  base + "_" + fullLocaleString + ".properties";
        String languageStringProperty =    base + "_" + languageString + ".properties";

        // A base starting with http, in any letter case, is loaded as a URL, with no default-file
        // fallback; anything else is read as a file path. For example, pkgOrURL conf/ with locale
        // fr_CA tries conf/portal_fr_CA.properties, then conf/portal_fr.properties, then
        // conf/portal.properties.
        if (base.toLowerCase().startsWith("http"))
        {
            resBundle = getBundleFromHttp(base, locale);
        }
        else
        {
            resBundle = getBundleFromLocaleFile(base, locale);
        }
    }


    /*
        given this url, portal_en.properties, and a locale, return a resource bundle using this algorithm:
        1. try for locale
            a. full locale match      -> portal_en_US.properties
            b. language match         -> portal_en.properties
        2. fail and return null
    */
    private ResourceBundle getBundleFromHttp(String base, Locale whichLocale)
    {
        ResourceBundle rb = null;
        // The file names are built from the instance field locale, which the constructor assigns
        // before calling here.
        String fullLocaleString = locale.toString();
        String languageString = locale.getLanguage();
        String defaultProperty =           base + ".properties";
        String fullLocaleStringProperty =  base + "_" + fullLocaleString + ".properties";
        String languageStringProperty =    base + "_" + languageString + ".properties";

        try
        {
            URL url = new URL(fullLocaleStringProperty);
            // Any exception, such as a bad URL or a missing resource, drops to the language-only
            // file; if that also fails, null is returned.
            rb = new PropertyResourceBundle(url.openStream());

            if (!locales.contains(fullLocaleString))
                locales.add(fullLocaleString);
        }
        catch (Exception e1)
        {
            try
            {
                URL url = new URL(languageStringProperty);
                rb = new PropertyResourceBundle(url.openStream());

                if (!locales.contains(languageString))
                    locales.add(languageString);
            }

            catch (Exception e2)
            {}
        }

        return rb;
    }



    /*
        given this url, portal_en.properties, and a locale, return a resource bundle using this algorithm:
        1. go looking for the locale-specific file
            a. full locale match -> portal_en_US.properties
            b. language match       -> portal_en.properties
        2. go for the default file
            a. default file          -> portal.properties
    */
    private ResourceBundle getBundleFromLocaleFile(String base, Locale whichLocale)
    {
    	ResourceBundle rb = null;
        String fullLocaleString = locale.toString();
        String languageString = locale.getLanguage();
        String defaultProperty =           base + ".properties";
        String fullLocaleStringProperty =  base + "_" + fullLocaleString + ".properties";
        String languageStringProperty =    base + "_" + languageString + ".properties";

        try
        {
            // Each fallback runs only if the step before threw. Only the two locale-specific files
            // record their locale string, so loading the default file adds nothing to the list.
            rb = new PropertyResourceBundle(new FileInputStream(fullLocaleStringProperty));

            if (!locales.contains(fullLocaleString))
                locales.add(fullLocaleString);
        }
        catch (Exception e1)
        {
            try
            {
                rb = new PropertyResourceBundle(new FileInputStream(languageStringProperty));

                if (!locales.contains(languageString))
                    locales.add(languageString);
            }
            catch (Exception e2)
            {
                try
                {
                    rb = new PropertyResourceBundle(new FileInputStream(defaultProperty));
                }
                catch (Exception e3)
                {}
            }
        }

        return rb;
    }


    public static LinkedList getLocales()
    {
        return locales;
    }

    public Locale getLocale()
    {
        return(locale);
    }

    public String getCharset()
    {
        return(EncodingManager.getCharsetFromLocale(locale));
    }


    public String getEncoding()
    {
        return(EncodingManager.getEncodingFromLocale(locale));
    }


    public boolean resourceAvailable()
    {
    	return resBundle != null;
    }


    public static Locale parseLocaleStr(String language)
    {
	    // Null or blank input gives the JVM default locale.
	    if (language == null || language.trim().length() == 0)
	        return Locale.getDefault();

	    Locale aLocale = null;

	    // skip quality: look for ';'
	    int idx;
	    // For example, en-US,fr;q=0.5 is cut at the semicolon to en-US,fr and at the comma to
	    // en-US, then split at the hyphen into language en and country US. Likewise, de_DE splits
	    // at the underscore into de and DE, and plain fr gets an empty country.
	    if ((idx = language.indexOf(';')) != -1)
	        language = language.substring(0, idx);

	    language = language.trim();

	    // skip additional languages: look for ','
	    if ((idx = language.indexOf(',')) != -1)
	        language = language.substring(0, idx);

	    // check for language + country
	    // if only a language is supplied, leave the country empty
	    if ((idx = language.indexOf('-')) == -1)
	    {
	        if ((idx = language.indexOf('_')) == -1)
	            aLocale = new Locale(language, "");
	        else
	            aLocale = new Locale(language.substring(0, idx), language.substring(idx+1) );
	    }
	    else
	        aLocale = new Locale(language.substring(0, idx), language.substring(idx+1) );

	    return aLocale;
    }




    public String putFormHiddenCharset()
    {
        String charset = EncodingManager.getCharsetFromLocale(locale);

        // No hidden field is written when the locale is en_US or when no charset is known for the
        // locale.
        if (charset != null && !this.locale.toString().equals("en_US"))
        {
            return "<INPUT TYPE=HIDDEN NAME=CHARSET VALUE=\"" + charset + "\">\n";
        }

        return "";
    }



	// returns the localized string for ID, or origString when there is none


     public String s(String ID, String origString)
     {
	    String str = null;
	    if (resBundle == null)
		{
		    str = origString;
		}
		else
        {
            try
            {
                // A key missing from the bundle throws MissingResourceException, which is turned
                // into the caller's fallback string.
                str = resBundle.getString(ID);
            }
            catch (MissingResourceException e)
            {
                str = null;
            }
	    }

        return (str == null)? origString : str;
     }


    public String toString()
    {
        return this.getClass().getName() + "[" + this.locale + "]";
    }


	public static String getFriendly(String localeString)
	{
		return EncodingManager.getFriendlyNameFromLocaleString(localeString);
	}


	public static String getCanonicalForm(String locale)
	{
		return EncodingManager.getEncodingFromLocaleString(locale);
	}


	public static String getCharsetFromLocale(Locale locale)
	{
        return EncodingManager.getCharsetFromLocale(locale);
	}


	public static String getCanonicalFromLocale(Locale locale)
	{
        return EncodingManager.getEncodingFromLocale(locale);
	}


    /**
    *  Format the arguments into the ID from the bundle formatted.
    *   See java.text.MessageFormat for example.
    */
    public String f(String ID, String pattern, Object val)
    {
        // Wraps the single value as a one-element argument array, so the pattern refers to it as
        // {0}.
        Object[] args  = { val };
        return f(ID, pattern, args);
    }

    public String f(String ID, String pattern, Object[] args)
    {
        String i18nPattern = s(ID, pattern);

        // MessageFormat treats a single quote as the start of quoted literal text, so apostrophes
        // are masked as &quot; before formatting and restored afterwards. As a result, any &quot;
        // already in the pattern also comes back as an apostrophe.
        i18nPattern = StringUtil.replaceAll(i18nPattern, "'", "&quot;");
        MessageFormat mf = new MessageFormat(i18nPattern);
        if (locale != null)
        {
            mf.setLocale(locale);
        }
        // Placeholders are filled from args by index; for example, Found {0} items with value 3
        // gives Found 3 items.
        String format = MessageFormat.format(i18nPattern, args);

        // restore the single quotes masked before formatting
        format = StringUtil.replaceAll(format, "&quot;", "'");

        return format;
    }
//*********************************************************************************************************************
}
