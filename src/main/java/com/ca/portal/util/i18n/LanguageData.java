/*
 * Value holder for a language code, its display name and charset, ordered by display name.
 */
package com.ca.portal.util.i18n;

/**
 * Helper bean to provide collation on LanguageData
 */
public class LanguageData implements Comparable {
    private String language = "";

    private String friendlyLanguageName = "";

    private String charset = "";

    public LanguageData(String language, String friendlyLanguageName, String charset) {
        this.language = language;
        this.friendlyLanguageName = friendlyLanguageName;
        this.charset = charset;
    }

    public String getLanguage() {
        return language;
    }

    public String getFriendlyLanguageName() {
        return friendlyLanguageName;
    }

    public String getCharset() {
        return charset;
    }

    public int compareTo(Object languageData) {
        // Case-sensitive String order on the friendly name, so "Zulu" sorts before "english".
        return friendlyLanguageName.compareTo(((LanguageData)languageData).getFriendlyLanguageName());
    }
}
