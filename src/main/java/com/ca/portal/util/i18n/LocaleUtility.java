/*
 * Turns a locale string, including an HTTP Accept-Language value, into a Locale by keeping only
 * the first language tag.
 */
package com.ca.portal.util.i18n;

import java.util.Locale;

public class LocaleUtility {
    private LocaleUtility() {

    }

    private static final boolean DEBUG = false;


    /**
     * Null or blank input gives the JVM default locale. The ';' cut runs before the ',' cut, so
     * "en-US,fr;q=0.8" becomes "en-US,fr" and then "en-US".
     */
    public static Locale parseLocaleStr(String language) {
        if (language == null || language.trim().length() == 0) {
            return Locale.getDefault();
        }
        int idx;

        // stop at ; - drop quality
        if ((idx = language.indexOf(';')) != -1) {
            language = language.substring(0, idx);
        }

        language = language.trim();

        // stop at , - take first language in list
        if ((idx = language.indexOf(',')) != -1) {
            language = language.substring(0, idx);
        }

        Locale aLocale;
        // '-' is checked before '_', and only the first separator splits, so "zh-Hant-TW" gives
        // language "zh" with everything after the first '-' as the country.
        if ((idx = language.indexOf('-')) == -1) {
            if ((idx = language.indexOf('_')) == -1) {
                aLocale = new Locale(language, "");
            } else {
                aLocale = new Locale(language.substring(0, idx), language.substring(idx + 1));
            }
        } else {
            aLocale = new Locale(language.substring(0, idx), language.substring(idx + 1));
        }

        return aLocale;
    }
}
