/*
 * Renders a read-only entry as a styled panel, both in the form (asHtml) and on the view page
 * (asReadOnlyHtml). Both methods build their inner markup and pass it through renderPanel, which
 * picks the panel style from the value given to setType.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class InfoPanelRegEntryDef extends ReadOnlyRegEntryDef {
    public static final String DEFAULT_PANEL_TYPE = "info";

    private String type;

    public InfoPanelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * A blank value renders as a non-breaking space so the span is never empty. Any other value is
     * passed through xssOWASPSafe before it is inserted.
     */
    protected String asHtml(String value) {
        String html = "<span data-type=\"info-panel\" " + getCssAsStyle(css) +  " id=\"i_" + name + "\""
                    + " name=\"" + name + "\" style=\"border:0px\">"
                    + (StringUtils.isBlank(value)?"&nbsp;":GeneralUtils.xssOWASPSafe(value))
                + "</span>";
        return renderPanel(type, html);
    }

    /**
     * @param value       actual value in storage format
     * @param css         css to be applied to the whole resulting element
     * @param withDescriptionAsTooltip
     * @return html to be used on doRender page
     */
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Falls back to the definition's own value when the argument is blank. If both are blank,
        // it returns an empty string and nothing is rendered.
        String val = StringUtils.isBlank(value) ? this.value : value;
        return (val == null || val.trim().isEmpty())?"":
            "<span " + getCssAsStyleAndClasses(css)
                + getTooltip(withDescriptionAsTooltip) + " id=\"i_" + name + "\""
                + ">" + (renderPanel(type, GeneralUtils.xssOWASPSafe(val))) + "</span>";
    }

    private String renderPanel(String type, String message) {
        // A blank style falls back to "info", so a null type gives class "aui-message
        // aui-message-info".
        if (StringUtils.isBlank(type)) type = DEFAULT_PANEL_TYPE;
        // "simple", in any letter case, gives a plain block span with no message classes. Any
        // other style is appended to the class name, so "warning" gives "aui-message-warning".
        if ("simple".equalsIgnoreCase(type)) {
            return "<span style=\"display:block\">" + message + "</span>";
        } else {
            return "<span style=\"display:block\" class=\"aui-message aui-message-" + type + "\">" + message + "</span>";
        }
    }

    /**
     * Returns the fixed identifier "infopanel", whatever panel style was set through setType.
     */
    public String getType() {
        return "infopanel";
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public int getHeight() {
        return 40;
    }
}
