/*
 * Renders an anti-robot check as an empty challenge span followed by a text input, and keeps the
 * answer out of every later view. The span and the input are tied to the same field name through
 * data-ref and the i_ id. Read-only rendering and export both return an empty string whatever the
 * stored value, while isVisible reports true so the field is still drawn on forms.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Anti-robot check shown on new entries: a text input the user fills in to match the challenge
 * image. Its value is never shown back.
 */
public class CaptchaRegEntryDef extends RegEntryDef {

    public CaptchaRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "captcha";
    }

    @Override
    protected String asHtml(String value) {
        // The input is marked required and autocomplete off without consulting the required flag
        // given to the constructor, so the browser neither submits it blank nor refills an earlier
        // answer.
        return "<span class=\"cf_captcha\" id=\"i_captcha_" + name + "\" data-ref=\"" + name + "\"></span><br/>"
                + "<input " + getCssAsStyle(css) + " type=\"text\" autocomplete=\"off\" id=\"i_" + name + "\" name=\"" + name
                + "\" class=\"text medium-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\"" : "")
                + " aria-required=\"true\" required/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return "";
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public String getValueForExport(String value) {
        return "";
    }
}
