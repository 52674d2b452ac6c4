/*
 * Renders multi-line text as a textarea for editing and as a span for reading, escaping the value
 * in both. The read-only form turns each newline into a br tag so line breaks survive in HTML.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/** Multi-line text; line breaks are kept when the value is shown. */
public class TextAreaRegEntryDef extends TextRegEntryDef {

    public TextAreaRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The value goes into the element body rather than an attribute. Null gives an empty
        // textarea, but the placeholder is still shown when set.
        return "<textarea " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\" class=\"textarea long-field "
                + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "") + ">"
                + (value == null ? "" : GeneralUtils.escapeXml(value)) + "</textarea>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Escaping runs before the newline replacement, so the inserted br tags are kept as
        // markup. For example, "a<b\nc" becomes "a&lt;b<br/>c". Null or empty text gives "".
        return value == null || value.isEmpty() ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value).replace("\n", "<br/>") + "</span>";
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_TEXTAREA;
    }

    @Override
    public int getHeight() {
        return 120;
    }
}
