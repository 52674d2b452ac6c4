/*
 * Renders a date-time input whose picker step, width, class and icon follow the interval. An
 * interval above 0 gives a wider confiformdatetime input with a time icon. An interval of 0 gives
 * a date-only confiformdate input and makes getDateFormat fall back to the date pattern instead of
 * the date-time one. A format set on the field overrides both, and the date, date-time and time
 * patterns are all written as data attributes for page script.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Date with time of day. The interval is the picker's time step in minutes (30 when not given);
 * an interval of 0 makes it a date-only picker using the date pattern.
 */
public class DateTimeRegEntryDef extends DateRegEntryDef {

    protected int interval = 30;

    public DateTimeRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // data-ti never carries 0: it becomes 30 here, while the interval == 0 checks below still
        // switch to date-only. When the field has no placeholder of its own, the date format is
        // shown as the placeholder.
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" data-ti=\"" + (interval > 0 ? interval : 30) + "\"" + (isPlaceholderSet() ? "" : " placeholder=\"" + getDateFormat() + "\"")
                + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" style=\"max-width:" + (interval == 0 ? "160" : "220") + "px !important\""
                + " class=\"text large-field " + (interval == 0 ? "confiformdate " : "confiformdatetime ") + getCSSClasses(css) + "\""
                + " title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\"" : "")
                + "/> <span id=\"i_cal_" + name + "\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon "
                + "aui-icon-small cf_cal_picker cf-calendar" + (interval > 0 ? "-time" : "") + "\" data-ref=\"" + name + "\" style=\"cursor:pointer\"></span>";
    }

    @Override
    String getFormattingAttributes() {
        // data-format-d always takes the site date pattern from formatSettingsManager, not the
        // field's own format.
        return " data-format-d=\"" + formatSettingsManager.getDateFormat() + "\""
                + " data-format-dt=\"" + getDateFormat() + "\""
                + " data-format-t=\"" + getTimeFormat() + "\"";
    }

    @Override
    public String getDateFormat() {
        if (StringUtils.isNotBlank(format)) {
            return format;
        }
        return interval == 0 ? formatSettingsManager.getDateFormat() : formatSettingsManager.getDateTimeFormat();
    }

    @Override
    public String getDefaultFormat() {
        return formatSettingsManager.getDateTimeFormat();
    }

    public String getTimeFormat() {
        return formatSettingsManager.getTimeFormat();
    }

    @Override
    public String getType() {
        return "datetime";
    }

    /**
     * A blank or non-numeric interval keeps the default step of 30 minutes.
     */
    public void setInterval(String interval) {
        // isNumeric allows only digits, so "-5" or "15.5" leave the step unchanged and "0" makes
        // the field date-only. A digit string too large for an int makes parseInt throw
        // NumberFormatException.
        if (StringUtils.isNotBlank(interval) && StringUtils.isNumeric(interval.trim())) {
            this.interval = Integer.parseInt(interval.trim());
        }
    }

    /**
     * The time step for the given value; a single date has the field's own step.
     */
    public int getInterval(String value) {
        // The value is not read; every value gets the field's own interval.
        return interval;
    }

    @Override
    public int getInternalIntervalValue() {
        return interval;
    }
}
