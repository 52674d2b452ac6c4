/*
 * Renders a form section heading as an h1 to h6 element whose text is the escaped title. The
 * editable and read-only renderings give the same markup, because asHtml calls asReadOnlyHtml with
 * the field's own css and no tooltip. The heading level comes from the header setting, which is
 * set after construction.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * A heading that splits a form into sections. It holds no value: its value is its title. The
 * header setting picks the heading level (h1 to h6, h3 when unset or unknown).
 */
public class SectionRegEntryDef extends RegEntryDef {

    /**
     * The configured heading level. It is compared trimmed and lower-cased, so " H2 " counts as
     * h2, while null, "h7" or any other text falls back to h3.
     */
    private String header;

    public SectionRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // For example, " H4 " trims and lowers to "h4" and matches the pattern, while "h0" or
        // "heading" fails it and gives "h3".
        String tag = header != null && header.trim().toLowerCase().matches("h[1-6]") ? header.trim().toLowerCase() : "h3";
        return "<" + tag + " " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_" + name + "\">"
                + GeneralUtils.xssOWASPSafe(title) + "</" + tag + ">";
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public int getHeight() {
        return 40;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SECTION;
    }
}
