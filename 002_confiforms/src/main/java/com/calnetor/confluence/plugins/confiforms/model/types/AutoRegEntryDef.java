package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Auto number: the entry's record id, shown with an optional prefix ("INV-" gives "INV-12"). The
 * number itself comes from the entry, so the field is never typed in.
 */
public class AutoRegEntryDef extends RegEntryDef {

    private String prefix = "";

    public AutoRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "auto";
    }

    @Override
    protected String asHtml(String value) {
        return "<span " + getCssAsStyle(css) + " id=\"i_" + name + "\" class=\"cf_readonly " + getCSSClasses(css) + "\">"
                + GeneralUtils.escapeXml(getValueForExport(value)) + "</span>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(getValueForExport(value)) + "</span>";
    }

    /**
     * A blank or zero record id (an unsaved entry) gives "", anything else gets the prefix.
     */
    @Override
    public String getValueForExport(String value) {
        return StringUtils.isBlank(value) || "0".equals(value.trim()) ? "" : prefix + value.trim();
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return StringUtils.isEmpty(prefix);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }
}
