// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats dates with the site's patterns in a time zone. */
public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String format(Date date) {
        return format(formatSettingsManager.getDateFormat(), date);
    }

    public String formatDateTime(Date date) {
        return format(formatSettingsManager.getDateTimeFormat(), date);
    }

    private String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, localeManager == null ? Locale.ENGLISH : localeManager.getSiteDefaultLocale());
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }
}
