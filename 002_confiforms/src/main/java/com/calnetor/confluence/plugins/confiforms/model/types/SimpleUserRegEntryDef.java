/*
 * Renders a user field. Editing uses a plain text input that holds the stored username. The
 * read-only form looks the user up through lookupUser and draws it with getROTemplateSimple. When
 * the lookup gives null, the raw value is shown escaped in a styled span, so an unknown username
 * still appears.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A user field with the simpler picker: a plain username input, shown as the full name without a
 * link (the built-in "createdBy" field).
 */
public class SimpleUserRegEntryDef extends UserRegEntryDef {

    public SimpleUserRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // unnullify turns a null value into an empty one, so the value attribute is always
        // written.
        return "<input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_usersimple " + getCSSClasses(css) + "\" id=\"i_" + name
                + "\" name=\"" + name + "\"" + (isRequired() ? " aria-required=\"true\" required " : "")
                + " value=\"" + GeneralUtils.xssSafe(GeneralUtils.unnullify(value)) + "\"/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Blank values return early, so no user lookup is made for them.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        UserFromEntry user = lookupUser(value);
        return user == null ? "<span " + getCssAsStyleAndClasses(css) + ">" + GeneralUtils.escapeXml(value) + "</span>" : getROTemplateSimple(user, css);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_USER_SIMPLE;
    }
}
