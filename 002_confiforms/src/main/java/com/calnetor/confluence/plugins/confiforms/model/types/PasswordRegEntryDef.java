/*
 * Renders a password input that never carries the stored value, and shows only a fixed mask
 * wherever the value would otherwise appear.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import org.apache.commons.lang.StringUtils;

/** Password input; the stored value is never written back into a page, only masked. */
public class PasswordRegEntryDef extends TextRegEntryDef {

    public PasswordRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Passing null as the value keeps the stored password out of the page, so editing an entry
        // starts with an empty input.
        return asInput("password", "", null);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // An empty value shows nothing; any other value shows the same eight asterisks, so its
        // length is not revealed.
        return StringUtils.isEmpty(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">********</span>";
    }

    @Override
    public String getValueForExport(String value) {
        return StringUtils.isEmpty(value) ? "" : "********";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_PASSWORD;
    }
}
