package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

/**
 * Single-line text input, and the base of the text-like types. With escapeValue off the stored
 * text is shown as (OWASP-sanitised) markup instead of being escaped.
 */
public class TextRegEntryDef extends RegEntryDef {

    boolean escapeValue = true;

    public TextRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /** A plain, unrestricted text field named and titled by the given name. */
    public static TextRegEntryDef create(String name) {
        return new TextRegEntryDef(name, name, "", "", false, "", "", "", false, Restrictions.NO_RESTRICTIONS);
    }

    public RegEntryDef setUserServiceContext(UserServiceContext userServiceContext) {
        this.userServiceContext = userServiceContext;
        return this;
    }

    @Override
    protected String asHtml(String value) {
        return asInput("text", "", value);
    }

    /** The input element shared by the text-like types: the input type and extra attributes differ. */
    protected String asInput(String inputType, String extraAttributes, String value) {
        return "<input " + getCssAsStyle(css) + " type=\"" + inputType + "\"" + extraAttributes + " id=\"i_" + name + "\" name=\"" + name
                + "\" class=\"text large-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.isEmpty() ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : "") + "/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value == null || value.isEmpty() ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + (escapeValue ? GeneralUtils.escapeXml(value) : GeneralUtils.xssOWASPSafe(value)) + "</span>";
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_TEXT;
    }
}
