/*
 * Renders a group of checkboxes from the field's options and turns the posted ticks into
 * multi-value storage. asHtml writes a hidden input with value "false" before the boxes, so the
 * field name is posted even when nothing is ticked. getParameterValue then drops that marker when
 * real options came with it, and isEmptyValue treats a lone marker as empty, which makes export
 * and read-only output blank too. Option order follows the optional sort setting through
 * SelectRegEntryDef's shared helper.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Group of checkboxes, one per option, stored as a list of rows. A hidden "false" input is always
 * sent, so a group with nothing ticked is stored as a single "false" row and counts as empty.
 */
public class CheckboxGroupRegEntryDef extends MultiValueSupportRegEntryDef implements SortableValues {

    private boolean useHorizontalLayout;
    private SortingType sort;

    public CheckboxGroupRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "checkbox_group";
    }

    @Override
    protected String asHtml(String value) {
        // The stored value is parsed once into a holder, so each option below can be tested with
        // hasId instead of reparsing.
        MultiValueHolder checked = new MultiValueHolder(value, false);
        StringBuilder html = new StringBuilder("<span id=\"i_").append(name).append("\">")
                .append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"false\"/>");
        for (Map.Entry<String, String> option : SelectRegEntryDef.getSortedEntries(getValues(), sort)) {
            // Options with a blank key get no checkbox at all.
            if (StringUtils.isBlank(option.getKey())) {
                continue;
            }
            // The escaped key is both the posted value and the suffix of the checkbox id, which
            // the label's for attribute must match; option "a" of field "f" gets id "i_f-a".
            String val = GeneralUtils.escapeXml(option.getKey());
            html.append("<span style=\"display:").append(useHorizontalLayout ? "inline" : "block").append("\" ").append(getCssAsStyle(css)).append(">")
                .append("<input class=\"checkbox chk_group ").append(getCSSClasses(css)).append("\" type=\"checkbox\" name=\"").append(name)
                .append("\" value=\"").append(val).append("\" data-internal-field-id=\"i_").append(name).append("\" id=\"i_").append(name).append("-").append(val).append("\"")
                .append(checked.hasId(option.getKey()) ? " checked=\"checked\"" : "").append("/>")
                .append("<label for=\"i_").append(name).append("-").append(val).append("\"> ").append(GeneralUtils.xssOWASPSafe(option.getValue())).append(" </label></span>");
        }
        return html.append("</span>").toString();
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        String labels = getValueForExport(value);
        return StringUtils.isBlank(labels) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe(labels) + "</span>";
    }

    @Override
    public String getValueForExport(String value) {
        return isEmptyValue(value) ? "" : super.getValueForExport(value);
    }

    @Override
    public boolean isEmptyValue(String value) {
        return super.isEmptyValue(value) || new MultiValueHolder(value, false).isEmptyCheckboxGroup();
    }

    /**
     * The hidden "false" marker is dropped as soon as a real option is ticked.
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        if (parameters == null || !parameters.containsKey(key)) {
            return null;
        }
        // The posted array is copied into an ArrayList because the list from Arrays.asList is
        // fixed-size and remove would throw UnsupportedOperationException.
        List<String> vals = new ArrayList<>(Arrays.asList((String[]) parameters.get(key)));
        // The marker is removed only when more than one value arrived, so a lone "false" is stored
        // as is; remove drops just the first occurrence.
        if (vals.size() > 1) {
            vals.remove("false");
        }
        return toStorage(vals.toArray(new String[0]), null);
    }

    @Override
    public int getHeight() {
        Map<String, String> values = getValues();
        // Height grows by 35 per option once there are two or more, so 4 options give 140; a null
        // map, no options or a single option give 55.
        return values != null && values.size() > 1 ? 35 * values.size() : 55;
    }

    public void setUseHorizontalLayout(boolean useHorizontalLayout) {
        this.useHorizontalLayout = useHorizontalLayout;
    }

    public void setSort(SortingType sort) {
        this.sort = sort;
    }

    @Override
    public SortingType getSort() {
        return sort;
    }

    @Override
    public boolean hasSortingType() {
        return sort != null;
    }
}
