/*
 * Loads localized strings from a properties file fetched by URL. The three-argument constructor
 * takes the text after the first period of the locale string and cuts a language and a country
 * from fixed positions. It then builds candidate file URLs from the most to the least specific and
 * opens the first one that succeeds. That stream is parsed into a PropertyResourceBundle, which
 * returnString queries; when the lookup fails, returnString returns the key itself. The
 * two-argument constructor passes "webCommon" as the file name.
 */
package com.ca.portal.resources.common;

import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Provides support for English and other localized languages.
 */
public class I18nWeb {
    private ResourceBundle newResBundle;
    private PropertyResourceBundle myPropResource;
    private java.io.InputStream myStream;
    /**
     * Controls every System.err trace in the constructor; any value other than 1 turns them off.
     */
    private int log = 1; // 1=on

    /**
     * Leaves myPropResource null, so returnString returns every ID unchanged.
     */
    public I18nWeb() {
    }

    public I18nWeb(
            String pkgOrURL, String newLocaleString)
            throws java.net.MalformedURLException,
                        java.io.IOException {
        this("webCommon", pkgOrURL, newLocaleString);
    }

    public I18nWeb(
            String propFileName, String pkgOrURL, String newLocaleString)
            throws java.net.MalformedURLException,
                        java.io.IOException {
        // The same string serves as a bundle base name and as a URL prefix, so pkgOrURL must carry
        // a protocol for new URL to accept the candidates built from it.
        String rBundle = pkgOrURL + propFileName;
        String subLocaleString;
        // Only the text after the first period is parsed, so "x.de_DE" gives "de_DE"; with no
        // period the whole string is used.
        int periodPosition = newLocaleString.indexOf(".");
        if (periodPosition > -1) {
            if (log == 1) System.err.println("Found period: " + periodPosition);
            subLocaleString = newLocaleString.substring(periodPosition + 1);
        } else {
            if (log == 1) System.err.println("Didn't find period: " + periodPosition);
            subLocaleString = newLocaleString;
        }
        int subLocaleLength = subLocaleString.length();
        String newLanguage = "";
        String newCountry = "";
        String newVariant = "";
        // Fixed positions: language is characters 0–1, country 3–4, variant from 6 on. The
        // remainder must be empty, two characters long or at least five, because other lengths
        // make substring throw StringIndexOutOfBoundsException. Examples: "de_DE" gives de and DE,
        // "de" gives de with country US, and "" gives en_US.
        if (subLocaleLength < 1) newLanguage = "en";
        else newLanguage = subLocaleString.substring(0, 2);
        if (subLocaleLength > 2) newCountry = subLocaleString.substring(3, 5);
        else newCountry = "US";
        if (subLocaleLength > 5) newVariant = subLocaleString.substring(6, subLocaleLength);
        else newVariant = "";
        Locale newLocale = new Locale(newLanguage, newCountry);
        if (log == 1) System.err.println("newLocale: " + newLocale);
        newLanguage = newLocale.getLanguage();
        if (log == 1) System.err.println("newLanguage: " + newLanguage);
        newCountry = newLocale.getCountry();
        if (log == 1) System.err.println("newCountry: " + newCountry);
        newVariant = newLocale.getVariant();
        if (log == 1) System.err.println("newVariant: " + newVariant);
        if (log == 1) System.err.println("ResourceBundle: " + rBundle);
        if (log == 1) System.err.println("Default Locale: " + Locale.getDefault());

        try {
            // A missing bundle is only logged and construction goes on to the URL lookup below.
            newResBundle = ResourceBundle.getBundle(rBundle, newLocale);
        } catch (MissingResourceException e) {
            if (log == 1) System.err.println("Couldn't find Resource:  " + rBundle);
        }

        // The variant part is added only when newVariant is not empty, e.g. pkgOrURL +
        // "webCommon_de_DE.properties" for de_DE.
        String urlFileFullLocale = rBundle + "_" + newLanguage + "_" + newCountry;
        urlFileFullLocale = urlFileFullLocale + (newVariant.length() > 0 ? "_" + newVariant : "")
                + ".properties";
        // For de_DE the candidates are rBundle + "_de_DE.properties", the same name again, then
        // rBundle + "_de.properties"; the first two attempts therefore fetch the same URL.
        String urlFileLangCountry = rBundle + "_" + newLanguage + "_" + newCountry + 
                                               ".properties";
        String urlFileLang = rBundle + "_" + newLanguage + ".properties";
        String urlFileBase = rBundle + ".properties";
        // Any IOException moves on to the next candidate; an IOException from openStream on
        // the last candidate leaves the constructor.
        try {
            // MalformedURLException extends IOException, so a string that is not a valid URL also
            // falls through to the next candidate.
            URL myUrl = new URL(urlFileFullLocale);
            myStream = myUrl.openStream();
        } catch (java.io.IOException e1) {
            if (log == 1) System.err.print("Couldn't find: ");
            if (log == 1) System.err.println(urlFileFullLocale);
            try {
                URL myUrl = new URL(urlFileLangCountry);
                myStream = myUrl.openStream();
            } catch (java.io.IOException e2) {
                if (log == 1) System.err.print("Couldn't find: ");
                if (log == 1) System.err.println(urlFileLangCountry);
                try {
                    URL myUrl = new URL(urlFileLang);
                    myStream = myUrl.openStream();
                } catch (java.io.IOException e3) {
                    if (log == 1) System.err.println("Couldn't find: " + urlFileLang);
                    try {
                        URL myUrl = new URL(urlFileLang);
                        myStream = myUrl.openStream();
                    } catch (java.net.MalformedURLException e4) {
                        if (log == 1) System.err.println("Couldn't find: " + urlFileBase);
                        throw new java.net.MalformedURLException("URL Exception");
                    }
                }
            }
        }
        try {
            // myStream holds whichever candidate opened first, and its contents become the table
            // that returnString reads.
            myPropResource = new PropertyResourceBundle(myStream);
        } catch (java.io.IOException ioe) {
            // A parse failure is rethrown as a new IOException with a generic message, without the
            // original exception as its cause.
            throw new java.io.IOException("IO Exception");
        }
    }

    public String returnString(String ID) {
        String myString;
        try {
            // Any exception, including a missing key or a null myPropResource, returns ID. Found
            // values are echoed to standard error whatever log is set to.
            myString = myPropResource.getString(ID);
            System.err.println(myString);
            return myString;
        } catch (Exception moreE) {
            return ID;
        }
    }
}
