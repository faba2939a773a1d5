/*
 * Keeps one shared instance that caches a Translator per locale and builds each one on first
 * request from properties files under a base path given by setBaseResourceLocation.
 * getTranslatorForLocale first maps the requested locale through LicensedLanguageController. On a
 * cache miss, setupTranslator loads the master, server-default and locale bundles, stores them in
 * the shared master and default fields, and creates a TranslatorImplementation from them. Because
 * those fields are overwritten on each load, a translator takes whichever bundles were set last. A
 * BlankTranslator is returned when no translator could be cached.
 */
package com.ca.portal.util.i18n;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The TranslatorController is responsible for maintaining all requested translators.
 *
 */
public class TranslatorController {
    private final static boolean DEBUG = false;

    /**
     * Static and concatenated directly in front of the package name, so it must be set before the
     * first lookup that loads files.
     */
    private static String     baseResourceLocation = null;

    private static TranslatorController instance = null;

    private Locale defaultLocale;
    /**
     * Cache from licensed Locale to Translator, filled by setResourceBundleForLocale and never
     * emptied.
     */
    private HashMap availableTranslators = new HashMap();
    private ResourceBundle masterResource;
    private ResourceBundle defaultResource;

    private Translator defaultTranslator;
    private Translator debugTranslator = new DebugTranslator();
    private Translator blankTranslator = new BlankTranslator();


    private TranslatorController()
    {
    }

    public static TranslatorController getInstance()
    {
        if (instance == null)
        {
            instance = new TranslatorController();
        }

        return instance;
    }

    public Translator getDefaultTranslator()
    {
        // Goes through the cache and the licensed-locale mapping on every call, just as any other
        // locale lookup does.
        return getTranslatorForLocale(defaultLocale);
    }

    public void setDefaultLocale(Locale locale)
    {
        defaultLocale = locale;
        // Builds or fetches the translator now, so the default locale's files load when it is
        // configured instead of on first use.
        defaultTranslator = getTranslatorForLocale(locale);
    }

    public Locale getDefaultLocale()
    {
        return defaultLocale;
    }


    public synchronized Locale[] getAvailableLocales()
    {
        // Lists only locales whose translators are already cached, not every properties file on
        // disk; the order follows the HashMap.
        Object[] locales = availableTranslators.keySet().toArray();
        Locale[] availableLocales = new Locale[locales.length];

        for (int i = 0; i < locales.length; i++)
        {
            availableLocales[i] = (Locale)locales[i];
        }

        return availableLocales;
    }




    public synchronized Translator getTranslatorForLocale(Locale locale)
    {
    	Locale l = LicensedLanguageController.getLicensedLocale(locale);
        if (!availableTranslators.containsKey(l))
        {
            // Loads under the licensed locale, so the second containsKey with the same key finds
            // it; requested locales that map to one licensed locale share a translator.
            setupTranslator("portal", l);
        }
        if (availableTranslators.containsKey(l))
        {
            return (Translator)availableTranslators.get(l);
        }
        else
        {
            // Reached only if setup failed before the translator was stored; a missing locale file
            // alone still caches a translator without a locale bundle.
            return blankTranslator;
        }
    }

    public synchronized void setMasterResourceBundle(ResourceBundle bundle)
    {
        masterResource = bundle;
    }

    public synchronized void setDefaultResourceBundle(ResourceBundle bundle)
    {
        defaultResource = bundle;
    }

    public ResourceBundle getMasterResource()
    {
       return null;
    }



    public synchronized void setResourceBundleForLocale(Locale locale, ResourceBundle bundle) throws TranslatorException
    {
        Translator translator;

        translator = new TranslatorImplementation(masterResource, bundle, locale, defaultResource);
        if (translator == null)
        {
            throw new TranslatorException("Could not create translator for " + locale.getDisplayName());
        }
        availableTranslators.put(locale, translator);
    }

    private void setupTranslator(String packageName, Locale locale)
    {
        // With base /res/ and locale fr_CA the files are /res/portal.properties (master),
        // /res/portal_ plus the server language (default), /res/portal_fr_CA.properties, then
        // /res/portal_fr.properties.
        String completePackage = baseResourceLocation + packageName;
        String fullLocaleString = locale.toString();
        String language = locale.getLanguage();

        try
        {
            String defaultPropertyName = completePackage + ".properties";
            String fullLocaleStringProperty = completePackage + "_" + fullLocaleString + ".properties";
            String languageStringProperty = completePackage + "_" + language + ".properties";
            
            String serverLocale =LicensedLanguageController.getLicensedServerLanguage();
            String defaultBundlePropertyName = completePackage + "_" + serverLocale + ".properties";

            ResourceBundle drb = null;
            ResourceBundle mrb = null;
            ResourceBundle rb = null;

            try
            {
                 // Each bundle loads in its own try, so a missing file leaves only that bundle
                 // null and the others still load.
                 drb = new PropertyResourceBundle(new FileInputStream(defaultBundlePropertyName));
            }
            catch (Exception e)
            {
            }

            try
            {
                 mrb = new PropertyResourceBundle(new FileInputStream(defaultPropertyName));
            }
            catch (Exception e)
            {
            }

            try
            {
                rb  = new PropertyResourceBundle(new FileInputStream(fullLocaleStringProperty));
            }
            catch (Exception e)
            {
                // fall back to the language-only bundle
                try
                {
                    rb  = new PropertyResourceBundle(new FileInputStream(languageStringProperty));
                }
                catch (Exception e2)
                {
                }
            }
            // Master and default must be set first, because setResourceBundleForLocale builds the
            // translator from these current fields.
            setMasterResourceBundle(mrb);
            setDefaultResourceBundle(drb);
            setResourceBundleForLocale(locale, rb);
        }
        catch (Exception e)
        {
        }
    }

    public void setBaseResourceLocation(String location)
    {
        baseResourceLocation = location;
    }
}
