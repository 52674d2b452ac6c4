package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Read-only field whose value is an expression worked out over the entry. The key lists the
 * fields the result is grouped by; the expression is evaluated by the form, not typed in.
 */
public class CalculatedRegEntryDef extends RegEntryDef {

    private String key;
    private String expression;

    public CalculatedRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "calc";
    }

    @Override
    protected String asHtml(String value) {
        // Nothing to type in: the current result is shown and sent back unchanged.
        return "<span " + getCssAsStyle(css) + " id=\"i_" + name + "\" class=\"cf_calculated " + getCSSClasses(css) + "\">"
                + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "</span>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value) + "</span>";
    }

    @Override
    public boolean isCalculated() {
        return true;
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
