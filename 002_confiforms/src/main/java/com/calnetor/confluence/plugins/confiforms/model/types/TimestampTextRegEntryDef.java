/*
 * Turns a stored epoch-milliseconds value into readable date-time text for display and export, and
 * turns text back into numbers for comparison. format is the single conversion point used by the
 * read-only view, the form view and export. It needs the format settings manager from its setter;
 * until then values pass through as stored. toNumeric accepts raw milliseconds or date text.
 * getOriginalFieldValue wraps the numeric result in a DateHolder.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.DateHolder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * A point in time stored as epoch milliseconds (the built-in "created" field), shown in the
 * date-time format of the settings, in the server's or the viewer's time zone.
 */
public class TimestampTextRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

    /**
     * Null until injected; while it is null, format hands back every value unchanged.
     */
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    /**
     * Selects the zone used by format: true gives the viewer's zone from the user service context,
     * false gives the server's zone.
     */
    private boolean inUserTimeZone;

    public TimestampTextRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The field cannot be edited, so the form shows the same formatted read-only markup as
        // every other view.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return super.asReadOnlyHtml(format(value), css, withDescriptionAsTooltip);
    }

    @Override
    public String getValueForExport(String value) {
        return GeneralUtils.unnullify(format(value));
    }

    /** Milliseconds become a formatted date and time; any other text is returned as it is. */
    String format(String value) {
        // Text that is not a number, such as a date already written out, is shown as stored rather
        // than parsed.
        if (!GeneralUtils.isNumber(value) || formatSettingsManager == null) {
            return value;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(),
                new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale());
        // Without a user service context no zone is set, so SimpleDateFormat keeps the JVM default
        // zone.
        if (userServiceContext != null) {
            sdf.setTimeZone(inUserTimeZone ? userServiceContext.getUserTimeZone() : userServiceContext.getServerTimeZone());
        }
        // Trimming first lets a value with surrounding spaces convert; for example " 0 " gives the
        // start of the epoch, written in the chosen zone.
        return sdf.format(new Date(GeneralUtils.toLong(value.trim())));
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useSafeConversion) {
        // Blank values map to Long.MIN_VALUE, so empty entries compare lower than every real
        // timestamp.
        if (StringUtils.isBlank(value)) {
            return new BigDecimal(Long.MIN_VALUE);
        }
        // Digits are read directly as milliseconds. Any other text is parsed as a date by
        // FilterMatcher.parseTimestamp, so a typed date can be compared with stored milliseconds.
        return GeneralUtils.isNumber(value.trim()) ? new BigDecimal(GeneralUtils.toLong(value.trim()))
                : new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // A blank value gives null rather than a DateHolder at Long.MIN_VALUE.
        return StringUtils.isBlank(value) ? null : new DateHolder(toNumeric(value, true).longValue());
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_TIMESTAMP;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setInUserTimeZone(boolean inUserTimeZone) {
        this.inUserTimeZone = inUserTimeZone;
    }
}
