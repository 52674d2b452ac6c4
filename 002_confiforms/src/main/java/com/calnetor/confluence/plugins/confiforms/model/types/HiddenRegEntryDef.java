/*
 * Renders a form field as a hidden input whose configured value stands in whenever the given value
 * is blank. The same blank-to-fallback rule is applied in asHtml, asReadOnlyHtml and
 * getOriginalFieldValue, so editing, viewing and value lookups agree.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class HiddenRegEntryDef extends TextRegEntryDef {

    protected String value; // fallback value used when no field value is given

    public HiddenRegEntryDef(String name, String title, String description, String placeholder,
                             boolean required, String css, String validation, String validationMessage, boolean strictValidation,
                             Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // For example, a blank value with fallback "draft" renders value="draft", while any
        // non-blank value wins.
        String val = StringUtils.isBlank(value) ? this.value : value;

        // The value attribute is left out when both the given value and the fallback are null or
        // whitespace.
        return "<input "
                + getCssAsStyle(css)
                + " type=\"hidden\" id=\"i_"
                + name
                + "\" name=\""
                + name
                + "\" class=\"text large-field "
                + getCSSClasses(css)
                + "\" title=\""
                + GeneralUtils.escapeXml(title)
                + "\""
                + (val == null || val.trim().length() == 0 ? "" : " value=\"" + GeneralUtils.escapeXml(val)
                        + "\"") + "/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Read-only rendering applies the same fallback before the parent renders it.
        return super.asReadOnlyHtml(StringUtils.isBlank(value) ? this.value : value, css, withDescriptionAsTooltip);
    }

    @Override
    public String getType() {
        return "hidden";
    }

    @Override
    public boolean isVisible() {
        // Reported as not visible, matching the zero height below.
        return false;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        return StringUtils.isBlank(value) ? this.value : value;
    }

    @Override
    public int getHeight() {
        return 0; // hidden field - no actual representation
    }
}
