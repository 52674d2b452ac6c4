/*
 * Supplies date and time format strings from FormatSettingsManager and picks a locale and language
 * code for the current user. getUserLocale prefers the logged-in user's locale, then the site
 * default, then the JVM default. getUserLang reduces that locale to a code in supportedLocales,
 * and getDayOfWeekStart and the getCurrent* methods build on these results.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ConfiDocLocaleAwareFieldValuesFormatter{

    private final FormatSettingsManager formatSettingsManager;

    public static final String DEFAULT_LANG = "en";
    /**
     * Lookups here are exact and case-sensitive, so regional codes must have the "en-GB" form,
     * with a hyphen and an upper-case region.
     */
    private static final Set<String> supportedLocales = new LinkedHashSet<String>(Arrays.asList(new String[]{ "ar", "az", "bg", "bs", "ca", "ch", "cs", "da", "de", "el", "en", "en-GB", "es", "et", "eu", "fa", "fi", "fr", "gl", "he", "hr", "hu", "id", "it", "ja", "ko", "kr", "lt", "lv", "mk", "mn", "nl", "no", "pl", "pt", "pt-BR", "ro", "ru", "se", "sk", "sl", "sq", "sr", "sr-YU", "sv", "th", "tr", "uk", "vi", "zh", "zh-TW" }));
    private final LocaleManager localeManager;

    public ConfiDocLocaleAwareFieldValuesFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public String getDateFormatForDatePicker() {
        return prepare(formatSettingsManager.getDateFormat());
    }

    public String getTimeFormatForDatePicker() {
        return prepare(formatSettingsManager.getTimeFormat());
    }

    /**
     * Returns the pattern unchanged; all three date picker getters go through it.
     */
    private String prepare(final String format) {
        return format;
    }

    public String getDateTimeFormatForDatePicker() {
        return prepare(formatSettingsManager.getDateTimeFormat());
    }

    /**
     * Each call builds a new SimpleDateFormat from the configured pattern and the user locale, and
     * formats the current time with it.
     */
    public String getCurrentDateTime() {
        return new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(), getUserLocale()).format(new Date());
    }

    public String getCurrentDate() {
        return new SimpleDateFormat(formatSettingsManager.getDateFormat(), getUserLocale()).format(new Date());
    }

    /**
     * 0 - Sunday
     * 1 - Monday
     *
     * @return 0 for English languages, otherwise 1
     */
    public int getDayOfWeekStart() {
        final String userLang = getUserLang();
        // Any code starting with "en", such as "en" or "en-GB", gives 0; every other code gives 1.
        // getUserLang falls back to DEFAULT_LANG, so userLang is not null here.
        return userLang != null && (DEFAULT_LANG.equals(userLang) || userLang.startsWith(DEFAULT_LANG)) ? 0 : 1;
    }

    public String getUserLang() {
        Locale defaultLocale = getUserLocale();

        String country = defaultLocale.getCountry();
        String lang = defaultLocale.getLanguage();
        // Tries three keys in turn. Locale en_GB matches "en-GB" at once. For de_AT, "de-AT" is
        // absent, so the language "de" is used. A locale whose language and country are both
        // absent from the set gives "en".
        if (country != null && lang != null && supportedLocales.contains(lang+"-"+country)) {
            return lang+"-"+country;
        } else if (lang != null && supportedLocales.contains(lang.toLowerCase())) {
            return lang.toLowerCase();
        } else if (country != null && supportedLocales.contains(country.toLowerCase())) {
            return country.toLowerCase();
        }

        return DEFAULT_LANG;
    }

    public Locale getUserLocale() {
        Locale defaultLocale = null;
        // Without a LocaleManager the user and site lookups are skipped.
        if (localeManager != null) {
            final User user = AuthenticatedUserThreadLocal.getUser();
            if (user != null) {
                defaultLocale = localeManager.getLocale(user);
            } else {
                defaultLocale = localeManager.getSiteDefaultLocale();
            }
        }

        // The JVM default is the last fallback, so callers always get a non-null Locale.
        if (defaultLocale == null) {
            defaultLocale = Locale.getDefault();
        }
        return defaultLocale;
    }
}
