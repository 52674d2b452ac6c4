/*
 * Keeps an HTML value out of sight in the form and falls back to a configured default. In the
 * form, in the view and in getOriginalFieldValue, a blank value is replaced by the one given to
 * setValue. The form holds the result in a hidden input, and the view passes it to
 * HtmlRegEntryDef, which writes it as markup filtered by the OWASP policy when that is on.
 * isVisible returning false and a height of 0 keep the field out of the layout.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * HTML field that is not shown in the form: it carries its value, or the configured one when
 * blank, in a hidden input, and shows it as markup on view.
 */
public class HiddenHtmlRegEntryDef extends HtmlRegEntryDef {

    /**
     * Default used wherever the stored value is blank; when it is also blank or null, the hidden
     * input gets no value attribute.
     */
    private String value;

    public HiddenHtmlRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "hiddenhtml";
    }

    @Override
    protected String asHtml(String value) {
        String val = StringUtils.isBlank(value) ? this.value : value;
        // When both the value and the default are blank, the value attribute is left out rather
        // than written empty.
        return "<input type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\""
                + (StringUtils.isBlank(val) ? "" : " value=\"" + GeneralUtils.escapeXml(val) + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The default is applied before the parent's blank check, so a field with a default is not
        // rendered empty on view.
        return super.asReadOnlyHtml(StringUtils.isBlank(value) ? this.value : value, css, withDescriptionAsTooltip);
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        return StringUtils.isBlank(value) ? this.value : value;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
