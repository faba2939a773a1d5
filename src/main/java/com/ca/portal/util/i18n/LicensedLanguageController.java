/*
 * Decides which locales the portal may use, based on a language.properties file read once at class
 * load. If the file exists and License.verify accepts it, its mode (include or exclude) and
 * comma-separated lang list are kept; otherwise no locale is licensed. Checks lower-case the
 * locale and match the full locale first, then its language. The getLicensed methods fall back to
 * a first licensed language when the given, request or server locale is not allowed.
 */
package com.ca.portal.util.i18n;

import com.ca.portal.base.properties.Local;
import com.ca.portal.resources.license.LanguageLicense;
import com.ca.portal.resources.license.License;
import com.ca.portal.resources.util.PropFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class LicensedLanguageController {
    private static final boolean DEBUG = false;

    /**
     * Stays false when the file is missing or fails verification, which makes every isLicensed
     * call return false.
     */
    private static boolean validLicense = false;

    /**
     * Read from the file. "include" licenses only the listed languages, "exclude" licenses all but
     * those.
     */
    private static String mode = "include";

    /**
     * Trimmed, lower-cased entries in file order, e.g. " EN , fr_CA" becomes "en" and "fr_ca".
     */
    private static ArrayList list = new ArrayList();

    private LicensedLanguageController() {
    }

    static {
        init();
    }

    private static void init() {

        String licenseFileName = new StringBuffer().append(System.getProperty("portal.prop.dir")).append("language.properties").toString();
        File file = new File(licenseFileName);
        if (!file.exists()) {
            return;
        }
        PropFile props = new PropFile(licenseFileName);

        try {
            // A verification exception is treated like an invalid license.
            validLicense = License.verify(props, LanguageLicense.getEntries());
        } catch (Exception e) {
        }

        if (!validLicense) {
            return;
        }

        Properties localizationProp = props.getProperties();
        mode = localizationProp.getProperty("mode");

        String langList = localizationProp.getProperty("lang");
        StringTokenizer st = new StringTokenizer(langList, ",");
        while (st.hasMoreTokens()) {
            String oneLanguage = st.nextToken();
            // Whitespace-only items, as in "en, ,fr", are skipped.
            if (oneLanguage == null || oneLanguage.trim().length() == 0) {
                continue;
            }
            list.add(oneLanguage.trim().toLowerCase());
        }

    }

    /**
     * Return true if a specified language word is licensed to use.
     *
     * @param aLocale
     * @return boolean
     */
    public static boolean isLicensed(Locale aLocale) {
        if (aLocale == null) {
            return false;
        }

        if (!validLicense) {
            return false;
        }
        // Locale.toString joins language and country with "_", so fr_CA becomes "fr_ca" to match
        // the lower-cased list.
        String fullLanguage = aLocale.toString().toLowerCase();
        String language = aLocale.getLanguage().toLowerCase();


        // With list ["zh"], zh_CN is licensed through its language but zh_TW is not; zh_TW needs
        // an explicit "zh_tw" entry.
        if (mode.equalsIgnoreCase("include")) {
            if (list.contains(fullLanguage)) {
                return true;

            } else if (!fullLanguage.equalsIgnoreCase("zh_TW")) {
                // zh_TW is never matched by its language alone;
                // for any other locale fall back to the language part
                if (list.contains(language)) {
                    return true;
                }
            }
        } else if (mode.equalsIgnoreCase("exclude")) {
            // Exclude mode mirrors this: a listed locale or language is refused and anything else
            // is allowed, so excluding "zh" still allows zh_TW.
            if (list.contains(fullLanguage)) {
                return false;
            } else if (!fullLanguage.equalsIgnoreCase("zh_TW")) {

                if (list.contains(language)) {
                    return false;
                }
            }
            return true;
        }
        // Include mode with no match, or any other mode value, licenses nothing.
        return false;
    }

    public static boolean isLicensed(String aLocaleString) {
        // A null or blank string checks the JVM default locale.
        Locale locale = LocaleUtility.parseLocaleStr(aLocaleString);
        return isLicensed(locale);
    }

    /**
     * Return a licensed locale based on the requested locale.
     *
     * @param locale
     * @return locale
     */
    public static Locale getLicensedLocale(Locale locale) {
        boolean isLicensed = isLicensed(locale);
        if (isLicensed) {
            return locale;
        }
        // The fallback may be "default", which parses to a Locale whose language is "default".
        String lang = getFirstLicensedLanguage();
        return LocaleUtility.parseLocaleStr(lang);
    }

    /**
     * Return a licensed locale string based on the requested locale string
     *
     * @param language
     * @return locale
     */
    public static String getLicensedLanguage(String language) {
        Locale locale = LocaleUtility.parseLocaleStr(language);
        boolean isLicensed = isLicensed(locale);
        if (isLicensed) {
            // Returns the normalized form, e.g. "en-US" becomes "en_US".
            return locale.toString();
        }
        return getFirstLicensedLanguage();
    }

    /**
     * Include mode returns the first listed entry. Exclude mode prefers "en" when it is supported
     * and not excluded, otherwise the first non-excluded language in friendly-name order.
     * "default" comes back when nothing qualifies or the mode is unrecognized.
     */
    private static String getFirstLicensedLanguage() {
        if (mode.equalsIgnoreCase("include")) {
            if (list.size() >= 1) {
                return (String)list.get(0);
            }
        } else if (mode.equalsIgnoreCase("exclude")) {
            LanguageData[] suppotedlang = EncodingManager.getSupportedLanguageData();

            // return English if English is not being excluded
            for (int i = 0; i < suppotedlang.length; i++) {
                String lang = suppotedlang[i].getLanguage();
                if ("en".equalsIgnoreCase(lang.toLowerCase())) {
                    if (!list.contains("en")) {
                        return "en";
                    }
                }
            }

            // return the first licensed language in the support list
            for (int i = 0; i < suppotedlang.length; i++) {
                String lang = suppotedlang[i].getLanguage();
                if (!list.contains(lang.toLowerCase())) {
                    if (!"default".equalsIgnoreCase(lang.toLowerCase())) {
                        return lang;
                    }
                }
            }
            // every supported language is excluded
            return "default";
        }
        return "default";
    }

    public static String getLicensedLanguage(HttpServletRequest request) {
        // Only the first language of the header counts: "fr-CA,fr;q=0.8" is checked as fr_CA. A
        // missing header checks the JVM default locale.
        return getLicensedLanguage(request.getHeader("Accept-Language"));
    }

    public static String getLicensedServerLanguage() {
        // host.locale is read from the portal's Local settings.
        return getLicensedLanguage(Local.getInstance().get("host.locale"));
    }

    public static boolean isServerLanguageLicensed() {
        return isLicensed(Local.getInstance().get("host.locale"));
    }

    public static String getErrorMessage() {
        return new StringBuffer().append("Portal Server is not licensed to run the language ").append(Local.getInstance().get("host.locale")).append(".").toString();
    }


}
