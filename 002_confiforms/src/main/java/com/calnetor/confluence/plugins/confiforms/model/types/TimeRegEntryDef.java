/*
 * Renders a time-of-day text input with a clock picker icon and decides which pattern the field
 * works with. It reuses the parent's date-time handling but swaps in time-only patterns. A format
 * set on the field wins over the settings' time format, and a blank field format counts as unset.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Time of day only, picked in steps of the interval (minutes). Read and shown with the time format
 * of the settings unless the field has its own format.
 */
public class TimeRegEntryDef extends DateTimeRegEntryDef {

    public TimeRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // data-ti carries the picker step in minutes, and an interval of zero or below falls back
        // to 30: interval 15 gives data-ti="15", interval 0 gives data-ti="30". The placeholder
        // shows the pattern itself, so the user sees what to type. A null or blank value leaves
        // out the value attribute; any other value goes through tryToFormat and is then escaped.
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" data-ti=\"" + (interval > 0 ? interval : 30) + "\" placeholder=\"" + getDateFormat() + "\""
                + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" style=\"max-width:120px !important\""
                + " class=\"text large-field confiformtime " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes()
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\"" : "")
                + "/> <span id=\"i_cal_" + name + "\" title=\"select time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon "
                + "aui-icon-small cf_cal_picker cf-time\" data-ref=\"" + name + "\" style=\"cursor:pointer\"></span>";
    }

    @Override
    public String getDateFormat() {
        // A null, empty or whitespace-only field format is treated as unset, so the settings' time
        // format applies.
        return StringUtils.isNotBlank(format) ? format : formatSettingsManager.getTimeFormat();
    }

    @Override
    public String getDefaultFormat() {
        // Unlike getDateFormat, this ignores the field's own format and always gives the settings'
        // pattern.
        return formatSettingsManager.getTimeFormat();
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_TIME;
    }
}
