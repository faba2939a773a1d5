/*
 * Translates text for one locale from three ResourceBundles: the locale's output bundle, a default
 * bundle used when the output bundle has no entry, and a master bundle whose values are indexed
 * back to their keys at construction. Overloads given only source text find the key through that
 * master text, while overloads given an identifier use it as the key directly. Each lookup falls
 * back from the output bundle to the default bundle and finally to the caller's source text.
 * Parameterised overloads then fill placeholders with MessageFormat, and the translateJS overloads
 * escape the final result.
 */
package com.ca.portal.util.i18n;

import com.ca.portal.util.JavaScriptEscape;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class TranslatorImplementation implements Translator
{
    private final static boolean DEBUG = false;

    /**
     * Reverse index from master text to master key, or to ILLEGAL_VALUE_FOR_LOOKUP when several
     * keys share that text.
     */
    private HashMap masterValues = new HashMap();

    public final static String ILLEGAL_VALUE_FOR_LOOKUP = "__ILLEGAL_VALUE_FOR_LOOKUP__";

    private Locale locale = Locale.US;
    private ResourceBundle masterBundle = null;
    private ResourceBundle outputBundle = null;
    private ResourceBundle defaultBundle = null;

    public TranslatorImplementation(ResourceBundle masterBundle, ResourceBundle outputBundle, Locale locale)
    {
        this.masterBundle     = masterBundle;
        this.outputBundle     = outputBundle;
        this.locale           = locale;
        // With no separate default bundle, fallback lookups read the master bundle, so a missing
        // translation gives the master text for that key.
        this.defaultBundle    = masterBundle;   // the master bundle doubles as the default bundle

        initializeMasterValues();
    }

    public TranslatorImplementation(ResourceBundle masterBundle, ResourceBundle outputBundle, Locale locale, ResourceBundle defaultBundle)
    {
        this.masterBundle     = masterBundle;
        this.outputBundle     = outputBundle;
        this.locale           = locale;
        this.defaultBundle    = defaultBundle;

        initializeMasterValues();
    }

    private void initializeMasterValues()
    {

        String key = null;
        String value = null;

        // A null master bundle leaves the reverse index empty, so the text-based overloads can
        // only end by returning the source text.
        if (masterBundle != null)
        {
            Enumeration keys = masterBundle.getKeys();

            while (keys.hasMoreElements())
            {
                key = (String) keys.nextElement();
                value = masterBundle.getString(key);
                reverseKeyValueMapping(key, value);
            }
        }
    }


    /**
     * Maps a master value back to its key; values shared by several keys
     * are marked as unusable for lookup.
     */
    private void reverseKeyValueMapping(String key, String value)
    {
        if (!masterValues.containsKey(value))
        {
            masterValues.put(value, key);
        }
        else
        {
           // Example: master entries save=Save and submit=Save both map "Save" to the marker, so
           // translating "Save" by text cannot choose either key; further duplicates keep the
           // marker.
           masterValues.put(value, ILLEGAL_VALUE_FOR_LOOKUP);
        }
    }

    
    public String translate(String sourceValue)
    {
        String translatedValue = "";
        String key;

        try
        {
            // The key is null for text absent from the master bundle; getString then throws, and
            // the outer catch tries the default bundle before returning the source text unchanged.
            key = (String) masterValues.get(sourceValue);
            translatedValue = outputBundle.getString(key);

			// A translated value equal to the marker counts as absent and is retried in the
			// default bundle.
			if (translatedValue == null || translatedValue.equals(ILLEGAL_VALUE_FOR_LOOKUP))
            {
				try
				{
					key = (String) masterValues.get(sourceValue);
					translatedValue = (String) defaultBundle.getObject(key);
				}
				catch(Exception mre)
				{
					translatedValue = sourceValue;
				}
            }
        }
        catch (Exception mre1)
        {
            try
            {
                key = (String) masterValues.get(sourceValue);
                translatedValue = (String) defaultBundle.getObject(key);
            }
            catch(Exception mre)
            {
                translatedValue = sourceValue;
            }
        }
        return translatedValue;
    }
    


	public String translate(String identifier, String source)
	{
		String translatedValue;
		try
		{
			// The identifier is the bundle key itself, so this overload still works for texts
			// duplicated in the master bundle.
			translatedValue = outputBundle.getString(identifier);
			if (translatedValue==null || translatedValue.equals(ILLEGAL_VALUE_FOR_LOOKUP))
			{
				try
				{
					translatedValue = (String) defaultBundle.getObject(identifier);
                }
				catch(Exception mre)
				{
					translatedValue = source;
				}
            }
        }
        catch (Exception mre1)
        {
            try
            {
            	translatedValue = (String) defaultBundle.getObject(identifier);
            }
            catch(Exception mre)
            {
            	translatedValue = source;
            }
        }

       	return translatedValue;
    }

    public String translate(String sourceValue, String[] parameters)
    {
        String translatedValue;
        String key;

        try
        {
            key = (String) masterValues.get(sourceValue);
            translatedValue = outputBundle.getString(key);
        }
        catch (Exception mre1)
        {
            try
            {
                key = (String) masterValues.get(sourceValue);
                translatedValue = (String) defaultBundle.getObject(key);
            }
            catch(Exception mre)
            {
                translatedValue = sourceValue;
            }
        }
        
        try
        {
	        // Example: pattern "{0} files deleted" with parameters ["3"] gives "3 files deleted";
	        // single quotes in the pattern act as MessageFormat quoting and are not printed as
	        // written.
	        MessageFormat myFormat = new MessageFormat(translatedValue);
			translatedValue = myFormat.format(parameters);
        }
        catch (Exception ee)
        {
            // An invalid pattern makes the result the untranslated, unformatted source text.
            translatedValue = sourceValue;
        }

        return translatedValue;
    }
    
    public String translate(String identifier, String source, String[] parameters)
    {
        String translatedValue;

        try
        {
            translatedValue = outputBundle.getString(identifier);
        }
        catch(Exception mre)
        {
            try
            {
                translatedValue = (String) defaultBundle.getObject(identifier);
            }
            catch(Exception mre2)
            {
                translatedValue = source;
            }
        }
        
        try
        {
	        MessageFormat myFormat = new MessageFormat(translatedValue);
			translatedValue = myFormat.format(parameters);
        }
        catch (Exception ee)
        {
            // As in the text-based overload, a pattern MessageFormat rejects yields the caller's
            // source text, not the translation.
            translatedValue = source;
        }

        return translatedValue;

    }

    public Locale getLocale()
    {
        return locale;        
    }

    public String translateJS(String sourceValue)
    {
        // Applies JavaScriptEscape.escape to the result of the matching translate overload, so the
        // same fallbacks happen before escaping.
        return JavaScriptEscape.escape(translate(sourceValue));
    }

    public String translateJS(String identifier, String source)
    {
        return JavaScriptEscape.escape(translate(identifier, source));
    }

    public String translateJS(String sourceValue, String[] parameters)
    {
        return JavaScriptEscape.escape(translate(sourceValue, parameters));
    }
    
    public String translateJS(String identifier, String source, String[] parameters)
    {
        return JavaScriptEscape.escape(translate(identifier, source, parameters));
    }
}
