package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Button that acts on several fields of the entry at once; its viewer collects those fields. The
 * title is the caption, and a read-only button (edit restricted) is shown disabled.
 */
public class ActionMultiButtonRegEntryDef extends RegEntryDef implements ActionButtonDef {

    public ActionMultiButtonRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                        String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "action_multi_button";
    }

    @Override
    protected String asHtml(String value) {
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return "<button type=\"button\" " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), "aui-button cf_action_button cf_multi_button")
                + " id=\"i_sel_" + name + "\" data-field=\"" + GeneralUtils.escapeXml(name) + "\"" + (isReadOnly() ? " disabled=\"disabled\" aria-disabled=\"true\"" : "") + ">"
                + GeneralUtils.escapeXml(title) + "</button>";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }
}
