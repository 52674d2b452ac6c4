/*
 * Renders the field as one button, with the same markup in the form and in read-only views. The
 * caption, action values and after-submit message are set through setters after construction. Only
 * the caption is used in the markup here; the other two are exposed through getters.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Button on an entry that sets preset values on it when pressed (the action values, e.g.
 * "status=done"), then shows the after-submit message. A read-only button (edit restricted) is
 * shown disabled.
 */
public class ActionButtonRegEntryDef extends RegEntryDef implements ActionButtonDef {

    /**
     * Optional caption; when blank, the field title is shown on the button instead.
     */
    private String buttonCaptionText;
    private String afterSubmitMessage;
    private String actionValues;

    public ActionButtonRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                   String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_ACTION_BUTTON;
    }

    @Override
    protected String asHtml(String value) {
        // The form view reuses the read-only markup with the field's own css and no description
        // tooltip, so the button looks the same whether the entry is edited or only viewed.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The caption and the data-field name are XML-escaped. The disabled attributes are added
        // only when isReadOnly() is true, so a restricted user still sees the button but cannot
        // press it.
        return "<button type=\"button\" " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), "aui-button cf_action_button")
                + " id=\"i_sel_" + name + "\" data-field=\"" + GeneralUtils.escapeXml(name) + "\"" + (isReadOnly() ? " disabled=\"disabled\" aria-disabled=\"true\"" : "") + ">"
                + GeneralUtils.escapeXml(StringUtils.isBlank(buttonCaptionText) ? title : buttonCaptionText) + "</button>";
    }

    @Override
    public boolean isFilterable() {
        // Kept out of filters, since the button has no typed value to match.
        return false;
    }

    public void setButtonCaptionText(String buttonCaptionText) {
        this.buttonCaptionText = buttonCaptionText;
    }

    public String getAfterSubmitMessage() {
        return afterSubmitMessage;
    }

    public void setAfterSubmitMessage(String afterSubmitMessage) {
        this.afterSubmitMessage = afterSubmitMessage;
    }

    public String getActionValues() {
        return actionValues;
    }

    public void setActionValues(String actionValues) {
        this.actionValues = actionValues;
    }
}
