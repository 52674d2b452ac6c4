/*
 * Renders a single checkbox that posts "true" when ticked, and maps the stored state to a label
 * for display and export. isChecked decides the state, accepting "true" or "on" in any case after
 * trimming. getValueForExport then looks up the label for "true" or "false" in the options map.
 * The read-only span also gets a class made of the field name and the state, such as "agree-true",
 * so each state can be styled.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Single checkbox. A ticked box is stored as "true", an unticked one is not sent and stays blank.
 * The options map holds the labels for "true" and "false".
 */
public class CheckboxRegEntryDef extends RegEntryDef {

    public CheckboxRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    protected String asHtml(String value) {
        // The label beside the box comes from the options entry for "true"; when it is blank, no
        // label element is written.
        String label = getValues().get("true");
        return "<input " + getCssAsStyle(css) + " type=\"checkbox\" class=\"checkbox " + getCSSClasses(css) + "\" id=\"i_" + name
                + "\" name=\"" + name + "\" value=\"true\"" + (isChecked(value) ? " checked=\"checked\"" : "")
                + (isRequired() ? " aria-required=\"true\" required" : "") + "/>"
                + (StringUtils.isBlank(label) ? "" : "<label for=\"i_" + name + "\"> " + GeneralUtils.xssOWASPSafe(label) + "</label>");
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        String label = getValueForExport(value);
        // An unticked box with no "false" label exports as "", so nothing at all is rendered
        // read-only in that case.
        return StringUtils.isBlank(label) ? "" : "<span " + getTooltip(withDescriptionAsTooltip)
                + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + isChecked(value)))
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe(label) + "</span>";
    }

    /**
     * The label for the state; without a label, "true" for a ticked box and "" otherwise.
     */
    @Override
    public String getValueForExport(String value) {
        String state = String.valueOf(isChecked(value));
        Map<String, String> labels = getValues();
        // For example, "on" with labels {true: Yes} gives "Yes", "TRUE" with no labels gives
        // "true", and null with no "false" label gives "".
        return labels.containsKey(state) ? labels.get(state) : (isChecked(value) ? state : "");
    }

    private static boolean isChecked(String value) {
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "on".equalsIgnoreCase(value.trim()));
    }
}
