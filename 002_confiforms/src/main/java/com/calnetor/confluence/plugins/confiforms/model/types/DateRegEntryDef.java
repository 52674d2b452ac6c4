/*
 * Defines a date form field that renders a text input with a calendar picker, turns typed or
 * submitted date text into epoch milliseconds, and turns stored milliseconds back into text in the
 * configured pattern. Parsing goes through toNumeric, which tries several locales in turn and
 * returns Long.MIN_VALUE as the "not a date" result; getParameterValue, isValid, isLegalValue and
 * tryToFormat all test for that sentinel. The pattern comes from the custom format when one is
 * set, otherwise from the FormatSettingsManager, so that manager and the inherited
 * userServiceContext must be set before any rendering, parsing or formatting call.
 * toDateTimeIntervalRegEntryDef copies this state into an interval field.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confirest.utils.DateHolder;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

@SuppressWarnings("unchecked")
public class DateRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

    /**
     * Source of the site date, date-time and time patterns; getDateFormat and the HTML data
     * attributes call it without a null check.
     */
    protected FormatSettingsManager formatSettingsManager;

    /**
     * Passed with formatSettingsManager to a new ConfiFormFieldValuesFormatter each time a user or
     * server locale is needed.
     */
    protected LocaleManager localeManager;

    /**
     * Custom date pattern; when blank, the manager's date format is used for both parsing and
     * display.
     */
    protected String format;

    // false = keep server date as is default // true = will use user timezone value
    protected boolean inUserTimeZone;

    public DateRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation,
                           String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {

        // When no placeholder is configured, the date pattern itself becomes the placeholder so
        // users see the expected input form; a non-blank value is shown re-formatted with the user
        // locale, and data-ref ties the calendar icon to the input by field name.
        return "<input " + getCssAsStyle(css) + (isPlaceholderSet() ? " " : " placeholder=\"" + getDateFormat() + "\" ")
                + " type=\"text\" id=\"i_" + name + "\" name=\"" + name +
                "\" autocomplete=\"off\" style=\"max-width:160px !important\" class=\"text large-field confiformdate "
                + getCSSClasses(css) + "\""
                + " title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\"" : "")
                + "/>" + " <span id=\"i_cal_" + name + "\" title=\"select date for " + GeneralUtils.xssSafe(title) + "\" class=\"aui-icon cf-field-icon "
                + "aui-icon-small cf-calendar cf_cal_picker\" data-ref=\"" + name + "\"  style=\"cursor:pointer\"></span>";
    }

    String getFormattingAttributes() {
        // Exposes the date, date-time and time patterns as data attributes on the input, with the
        // date slot honouring a custom format.
        return " data-format-d=\"" + getDateFormat() + "\""
                + " data-format-dt=\"" + formatSettingsManager.getDateTimeFormat() + "\""
                + " data-format-t=\"" + formatSettingsManager.getTimeFormat() + "\"";
    }

    public String getDefaultFormat() {
        return formatSettingsManager.getDateFormat();
    }

    public String getDateFormat() {
        // Subclasses override this, and getDate and tryToFormat reach it, so an override changes
        // both parsing and display.
        return StringUtils.isBlank(format) ? formatSettingsManager.getDateFormat() : format;
    }

    /**
     * Try to convert date value to numeric (number of milliseconds), trying the requested locale first and then the
     * server, default and US locales before falling back to a raw number or a function value.
     *
     * @return number of milliseconds if parsed otherwise Long.MIN_VALUE
     */
    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        // Blank input maps to the Long.MIN_VALUE sentinel instead of throwing, which callers treat
        // as "not a date".
        if (StringUtils.isBlank(value)) {
            return new BigDecimal(Long.MIN_VALUE);
        }
        // Parsing uses the server time zone unless the field is set to the user time zone, so the
        // same text can yield different milliseconds under the two settings.
        TimeZone timeZone = !isInUserTimeZone() ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone();
        try {
            // First attempt uses the locale the caller asked for; month or day names in the
            // pattern only match text written in that locale.
            return new BigDecimal(getDate(value, useServerLocale ? getServerLocale() : getUserLocale(), timeZone).getTime());
        } catch (Exception parseEx) {
            // try different formats
            if (NumberUtils.isNumber(value)) {
                try {
                    // A plain whole number that did not match the pattern is taken as stored
                    // milliseconds, e.g. "1500" gives 1500; a decimal such as "1.5" throws and
                    // falls through to the locale attempts.
                    return new BigDecimal(Long.parseLong(value)); // already converted value?
                } catch (NumberFormatException numberEx) {
                    // not a whole millisecond value, try the other locales below
                }
            }
            try {
                // Fallback order is server locale, then the JVM default locale, then US, so text
                // typed under another locale can still be read.
                return new BigDecimal(getDate(value, getServerLocale(), timeZone).getTime());
            } catch (Exception parseEx2) {
                try {
                    return new BigDecimal(getDate(value, Locale.getDefault(), timeZone).getTime());
                } catch (Exception parseEx3) {
                    try { // try US
                        return new BigDecimal(getDate(value, Locale.US, timeZone).getTime());
                    } catch (Exception parseEx4) {
                        // Last numeric attempt before the text is handed to
                        // FilterMatcher.parseTimestamp as a possible function expression.
                        try {
                            // we already converted it
                            return new BigDecimal(Long.parseLong(value));
                        } catch (Exception parseEx5) {
                            // may be a function value
                            return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Blank means no value, so null rather than a holder.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        value = value.trim();
        // A numeric string is wrapped as milliseconds directly; other text is parsed through
        // toNumeric with the server locale.
        return GeneralUtils.isNumber(value) ? new DateHolder(GeneralUtils.toLong(value)) : new DateHolder(toNumeric(value, true).longValue());
    }

    @Override
    public String getValueForExport(String value) {
        // Export formats with the server locale, whereas the HTML renderers use the user locale.
        return tryToFormat(value, true);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value != null && !value.trim().isEmpty() ?
                "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                        + GeneralUtils.escapeXml(tryToFormat(value, false))
                        + "</span>" : "";
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // Only the first submitted value for the key is used; a null map or missing key gives
        // null, which is handled as blank below.
        final String value = parameters != null && parameters.containsKey(key) ? String.valueOf(((String[]) parameters.get(key))[0]) : null;
        long l = StringUtils.isBlank(value) ? Long.MIN_VALUE : toNumeric(value, false).longValue();
        if (StringUtils.isBlank(value)) {
            return "";
        }
        // On the sentinel the submitted text is returned unchanged so the input is kept; otherwise
        // the result is the millisecond count as decimal text.
        if (l == Long.MIN_VALUE) {
            return value;
        }
        return String.valueOf(l);
    }

    protected String tryToFormat(String value, boolean useServerLocale) {
        if (StringUtils.isNotBlank(value)) {
            value = value.trim();
            Date d = null;
            try {
                // Numeric input is read as milliseconds without parsing; other text goes through
                // toNumeric with the same locale choice used for output.
                long l = GeneralUtils.isNumber(value) ? GeneralUtils.toLong(value) : toNumeric(value, useServerLocale).longValue();
                if (l != Long.MIN_VALUE) {
                    d = new Date(l);
                }
                // Sentinel result: the trimmed text is shown as typed rather than as a date.
                if (d == null) {
                    return value;
                }
                // Output uses the field pattern in the requested locale; without inUserTimeZone
                // the formatter keeps the JVM default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDateFormat(), useServerLocale ? getServerLocale() : getUserLocale());
                simpleDateFormat.setLenient(true);
                if (inUserTimeZone) {
                    simpleDateFormat.setTimeZone(userServiceContext.getUserTimeZone());
                }
                return simpleDateFormat.format(d);
            } catch (Exception e) {
                // Any failure, including one from toNumeric, is logged and the trimmed input is
                // returned.
                ConfiLogger.logWarnOnDebug("Could not format the value as date: " + value, e);
            }
        }
        return value;
    }

    @Override
    public String getType() {
        return "date";
    }

    @Override
    public boolean isValid(String value) {
        // An optional field accepts blank input; a required blank field falls through and fails
        // because toNumeric returns the sentinel for blank text.
        if(!required && !StringUtils.isNotBlank(value)) {
            return true;
        }
        if (toNumeric(value, false).longValue() != Long.MIN_VALUE) {
            return true;
        }
        // On failure the validation field is overwritten with the date pattern, so anything
        // reading it afterwards sees the expected format.
        validation = getDateFormat();
        return false;
    }

    public Locale getUserLocale() {
        // Each call builds a new formatter from the two managers rather than keeping one.
        return new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();
    }

    Locale getServerLocale() {
        return new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getServerLocale();
    }

    protected Date getDate(String value, Locale locale, TimeZone timeZone) throws ParseException {
        // Both branches end at the custom format when set; going through getDateFormat matters
        // because subclasses override it, e.g. the interval field switches to the date-time
        // pattern.
        return getDate(value, locale, StringUtils.isBlank(format) ? getDateFormat() : format, timeZone);
    }

    protected Date getDate(String value, Locale locale, String dateFormat, TimeZone timeZone) throws ParseException {
        // A null locale falls back to the JVM default locale; SimpleDateFormat is lenient by
        // default and parse(String) reads from the start without requiring the whole text to be
        // consumed.
        SimpleDateFormat sdf = locale == null ? new SimpleDateFormat(dateFormat) : new SimpleDateFormat(dateFormat, locale);
        sdf.setTimeZone(timeZone);
        return sdf.parse(value);
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public int getInternalIntervalValue() {
        return 0;
    }

    public DateTimeIntervalRegEntryDef toDateTimeIntervalRegEntryDef() {
        // Builds an interval field with the same constructor settings and copies the managers,
        // user context, time-zone flag and custom format so it parses and renders dates the same
        // way.
        DateTimeIntervalRegEntryDef dateTimeIntervalRegEntryDef =
                new DateTimeIntervalRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        dateTimeIntervalRegEntryDef.formatSettingsManager = formatSettingsManager;
        dateTimeIntervalRegEntryDef.localeManager = localeManager;
        dateTimeIntervalRegEntryDef.userServiceContext = userServiceContext;
        dateTimeIntervalRegEntryDef.inUserTimeZone = inUserTimeZone;
        dateTimeIntervalRegEntryDef.format = format;
        return dateTimeIntervalRegEntryDef;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setInUserTimeZone(boolean inUserTimeZone) {
        this.inUserTimeZone = inUserTimeZone;
    }

    public boolean isInUserTimeZone() {
        return this.inUserTimeZone;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    @Override
    public boolean isLegalValue(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        // handle strict validation
        if (isStrictValidation()) {
            // Strict mode needs both a parseable date and a match against the configured regular
            // expression; without strict mode any non-blank text is legal here.
            return toNumeric(value, false).longValue() != Long.MIN_VALUE && isValidByRegExp(value);
        } else {
            return true;
        }
    }

}
