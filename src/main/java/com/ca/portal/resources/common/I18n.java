/*
 * Looks up localized strings from a ResourceBundle chosen when the object is built. The
 * three-argument constructor works in three steps: it takes the text after the first period of the
 * locale string, cuts a language and a country from fixed character positions, and loads the
 * bundle named by the prefix plus the file name for that locale. returnString then reads keys from
 * that bundle and falls back to the key itself. The two-argument constructor passes "webCommon" as
 * the file name.
 */
package com.ca.portal.resources.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Provides support for English and other localized languages.
 */
public class I18n {
    private ResourceBundle newResBundle;
    private PropertyResourceBundle myPropResource;
    private java.io.InputStream myStream;
    /**
     * Controls every System.err trace in the constructor; any value other than 1 turns them off.
     */
    private int log = 1; // 1=on

    /**
     * Leaves newResBundle null, so every returnString call returns its ID unchanged.
     */
    public I18n() {
    }

    public I18n(
            String pkgOrURL, String newLocaleString)
            throws java.net.MalformedURLException,
                        java.io.IOException {
        this("webCommon", pkgOrURL, newLocaleString);
    }

    public I18n(
            String propFileName, String pkgOrURL, String newLocaleString)
            throws java.net.MalformedURLException,
                        java.io.IOException {
        // No separator is inserted, so pkgOrURL must end with its own, e.g. "com.example." plus
        // "webCommon".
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
            // A missing bundle is only logged and newResBundle stays null, so construction still
            // succeeds and later lookups return their keys.
            newResBundle = ResourceBundle.getBundle(rBundle, newLocale);
        } catch (MissingResourceException e) {
            if (log == 1) System.err.println("Couldn't find Resource:  " + rBundle);
        }
    }

    /**
     * Returns ID itself whenever the lookup throws, including when newResBundle is null.
     */
    public String returnString(String ID) {
        String myString;
        try {
            // Echoes each found value to standard output whatever log is set to.
            myString = newResBundle.getString(ID);
            System.out.println(myString);
            return myString;
        } catch (Exception myE) {
            return ID;
        }
    }
}
