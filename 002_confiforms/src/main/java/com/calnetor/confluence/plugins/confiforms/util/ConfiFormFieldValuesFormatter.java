/*
 * Supplies date and time patterns from Confluence's format settings and resolves a locale for the
 * current request. That locale drives formatting of the current date and time, the first day of
 * the week and a language code picked from a fixed list. The user locale comes from the
 * authenticated user's preference, else the site default, else the JVM default. getUserLang then
 * matches that locale against the supported set and falls back to English.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Here utility methods that deal with the dates
 */
public class ConfiFormFieldValuesFormatter {

    private final FormatSettingsManager formatSettingsManager;
    public static final String DEFAULT_LANG = "en";
    /**
     * Language codes and language-country pairs accepted by getUserLang; lookups are exact string
     * matches, so the country part must be uppercase as in "en-GB".
     */
    private static final Set<String> supportedLocales = new LinkedHashSet<String>(Arrays.asList(
            "ar",
            "az",
            "bg",
            "bs",
            "ca",
            "ch",
            "cs",
            "da",
            "de",
            "el",
            "en",
            "en-GB",
            "es",
            "et",
            "eu",
            "fa",
            "fi",
            "fr",
            "gl",
            "he",
            "hr",
            "hu",
            "id",
            "it",
            "ja",
            "ko",
            "kr",
            "lt",
            "lv",
            "mk",
            "mn",
            "nl",
            "no",
            "pl",
            "pt",
            "pt-BR",
            "ro",
            "ru",
            "se",
            "sk",
            "sl",
            "sq",
            "sr",
            "sr-YU",
            "sv",
            "th",
            "tr",
            "uk",
            "vi",
            "zh",
            "zh-TW"
    ));
    private final LocaleManager localeManager;

    public ConfiFormFieldValuesFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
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
     * Returns the pattern unchanged, so the three date picker getters hand Confluence's patterns
     * through as they are.
     */
    private String prepare(String format) {
        return format;
    }

    public String getDateTimeFormatForDatePicker() {
        return prepare(formatSettingsManager.getDateTimeFormat());
    }

    public String getCurrentDateTime() {
        // Builds a new SimpleDateFormat on each call, formatting the present moment with the site
        // date-time pattern and the user locale; no time zone is set, so the JVM default applies.
        return new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(), getUserLocale()).format(new Date());
    }

    public String getCurrentDate() {
        return new SimpleDateFormat(formatSettingsManager.getDateFormat(), getUserLocale()).format(new Date());
    }

    public int getDayOfWeekStart() {
        // Calendar numbers days from SUNDAY = 1, so subtracting one gives a zero-based index: a US
        // locale yields 0 (Sunday), a German locale 2 - 1 = 1 (Monday).
        return new GregorianCalendar(getUserLocale()).getFirstDayOfWeek() - 1;
    }

    public String getUserLang() {
        Locale defaultLocale = getUserLocale();

        String country = defaultLocale.getCountry();
        String lang = defaultLocale.getLanguage();

        // Tries the language-country pair first: Locale en_GB gives "en-GB", which is listed,
        // while en_US gives "en-US", which is not, so it falls through to "en"; an empty country
        // gives "en-" and never matches.
        if (country != null && lang != null && supportedLocales.contains(lang + "-" + country)) {
            return lang + "-" + country;
        }
        if (lang != null && supportedLocales.contains(lang.toLowerCase())) {
            return lang.toLowerCase();
        }
        // The last try before the default treats the lowercased country code as a language code.
        if (country != null && supportedLocales.contains(country.toLowerCase())) {
            return country.toLowerCase();
        }
        return DEFAULT_LANG;
    }

    public Locale getServerLocale() {
        // Without a LocaleManager, the JVM default locale stands in for the site locale.
        return localeManager == null ? Locale.getDefault() : localeManager.getSiteDefaultLocale();
    }

    public Locale getUserLocale() {
        Locale defaultLocale = null;
        if (localeManager != null) {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null) {
                // First, the user preferences-specified locale is tried
                defaultLocale = localeManager.getLocale(user);
            } else {
                defaultLocale = localeManager.getSiteDefaultLocale();
            }
        }
        if (defaultLocale == null) { // Then, locale specified in the system JVM is tried
            defaultLocale = Locale.getDefault();
        }
        return defaultLocale;
    }


}
