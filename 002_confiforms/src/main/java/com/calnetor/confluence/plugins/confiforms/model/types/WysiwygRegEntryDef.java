/*
 * Renders a rich-text editor for HTML values and shows the stored HTML. The form view writes the
 * value escaped inside a textarea, with a class that picks the legacy editor or the newer one. The
 * read-only view inserts the HTML into a div, passing it through xssOWASPSafe only when the policy
 * flag is set.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Rich text typed in an editor (the legacy editor or the newer one); the value is HTML. With the
 * OWASP policy on, shown HTML is sanitised first.
 */
public class WysiwygRegEntryDef extends TextAreaRegEntryDef {

    private boolean applyOWASPPolicy;
    private boolean useLegacyEditor;

    public WysiwygRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Escaping keeps the stored markup as text content of the textarea, so a tag such as
        // </textarea> inside the value cannot end the element early. A null value gives an empty
        // textarea.
        return "<textarea " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\" class=\"textarea long-field "
                + (useLegacyEditor ? "cf_wysiwyg_legacy " : "cf_wysiwyg ") + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isRequired() ? " aria-required=\"true\" required " : "") + ">"
                + (value == null ? "" : GeneralUtils.escapeXml(value)) + "</textarea>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Null and empty values render nothing, but a value of only spaces still produces the div.
        return value == null || value.isEmpty() ? "" : "<div " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + (applyOWASPPolicy ? GeneralUtils.xssOWASPSafe(value) : value) + "</div>";
    }

    public void setApplyOWASPPolicy(boolean applyOWASPPolicy) {
        this.applyOWASPPolicy = applyOWASPPolicy;
    }

    public void setUseLegacyEditor(boolean useLegacyEditor) {
        this.useLegacyEditor = useLegacyEditor;
    }

    public boolean isUseLegacyEditor() {
        return useLegacyEditor;
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_WYSIWYG;
    }
}
