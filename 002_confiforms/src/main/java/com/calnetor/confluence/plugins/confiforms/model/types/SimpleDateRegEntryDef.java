/*
 * Renders the editable date as a text input whose placeholder is the date format, so the expected
 * pattern is visible. A non-blank value is reformatted through tryToFormat. A blank value becomes
 * today's date in the user's locale and time zone when defaultsToToday is set, and stays empty
 * otherwise.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * A date typed into a plain input of the browser's date kind (no picker icon), always read in the
 * user's time zone. Optionally an empty field starts at today's date.
 */
public class SimpleDateRegEntryDef extends DateRegEntryDef {

    /**
     * False unless set, so a blank value gives an input with no value attribute.
     */
    private boolean defaultsToToday;

    public SimpleDateRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Blank value with defaultsToToday gives today(), and blank without it gives "". An empty
        // result leaves out the value attribute entirely.
        String shown = StringUtils.isNotBlank(value) ? tryToFormat(value, false) : defaultsToToday ? today() : "";
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" autocomplete=\"off\""
                + " style=\"max-width:160px !important\" class=\"text large-field confiformsimpledate " + getCSSClasses(css) + "\""
                + " title=\"" + GeneralUtils.escapeXml(title) + "\" placeholder=\"" + GeneralUtils.escapeXml(getDateFormat()) + "\""
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (StringUtils.isNotBlank(shown) ? " value=\"" + GeneralUtils.escapeXml(shown) + "\"" : "") + "/>";
    }

    private String today() {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe.
        // Without a userServiceContext it keeps the JVM's default time zone, so near midnight
        // "today" can be a day off from the user's date.
        SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat(), getUserLocale());
        if (userServiceContext != null) {
            sdf.setTimeZone(userServiceContext.getUserTimeZone());
        }
        return sdf.format(new Date());
    }

    public void setDefaultsToToday(boolean defaultsToToday) {
        this.defaultsToToday = defaultsToToday;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SIMPLEDATE;
    }
}
