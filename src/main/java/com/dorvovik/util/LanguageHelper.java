/*
 * Derives a language tag from the default locale, mapping Chinese locales to "zh" or "zh-TW" by
 * script or region.
 */
package com.dorvovik.util;

import java.util.Locale;

public class LanguageHelper {
    private static final String LANGUAGE_CODE_CHINESE_SIMPLIFIED = "zh";
    private static final String LANGUAGE_CODE_CHINESE_TRADITIONAL = "zh-TW";
    private static final String LANGUAGE_CHINESE_TRADITIONAL_TAIWAN = "zh_TW";
    private static final String LANGUAGE_CHINESE_TRADITIONAL_HONG_KONG = "zh_HK";
    private static final String LANGUAGE_CHINESE_TRADITIONAL_MACAO = "zh_MO";
    private static final String LOCALE_CHINESE_SIMPLIFIED = "Hans";
    private static final String LOCALE_CHINESE_TRADITIONAL = "Hant";

    public static String getLanguageCode() {
        return getLocale(true);
    }

    public static String getLocale(boolean languageCodeOnly) {
        // Locale.toString gives forms like "en_US" or "zh_CN_#Hans"; the script check runs first,
        // so "zh_TW_#Hans" yields "zh", while "zh_HK" yields "zh-TW" whatever languageCodeOnly is.
        String language = Locale.getDefault().toString();
        if (language.contains(LOCALE_CHINESE_SIMPLIFIED)) {
            language = LANGUAGE_CODE_CHINESE_SIMPLIFIED;
        } else if (language.contains(LOCALE_CHINESE_TRADITIONAL) || language.startsWith(LANGUAGE_CHINESE_TRADITIONAL_TAIWAN) || language.startsWith(LANGUAGE_CHINESE_TRADITIONAL_HONG_KONG) || language.startsWith(LANGUAGE_CHINESE_TRADITIONAL_MACAO)) {
            language = LANGUAGE_CODE_CHINESE_TRADITIONAL;
        } else if (languageCodeOnly) {
            // Keeps only the text before the first underscore, e.g. "en_US" becomes "en"; without
            // languageCodeOnly the full string is returned.
            int separatorIndex = language.indexOf('_');
            if (separatorIndex >= 0) {
                language = language.substring(0, separatorIndex);
            }
        }
        return language;
    }
}
