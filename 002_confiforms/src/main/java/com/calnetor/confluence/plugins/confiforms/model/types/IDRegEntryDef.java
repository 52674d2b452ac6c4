/*
 * Shows the entry id without any input. Both the form and the view render it as escaped text in a
 * span, and isAutoField marks it as an automatic field. Because no form element carries the
 * field's name, nothing for it is sent on submit.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The built-in entry id. It is given by the storage when an entry is first saved, so the form
 * only shows it.
 */
public class IDRegEntryDef extends RegEntryDef {

    public IDRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                         String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "id";
    }

    @Override
    protected String asHtml(String value) {
        // The span has no name attribute, so the id never comes back as a submitted value; a null
        // id shows as empty text.
        return "<span " + getCssAsStyle(css) + " id=\"i_" + name + "\" class=\"cf_readonly " + getCSSClasses(css) + "\">"
                + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "</span>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank id, for example before the first save, gives no markup in the view.
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value) + "</span>";
    }

    @Override
    public boolean isAutoField() {
        return true;
    }
}
