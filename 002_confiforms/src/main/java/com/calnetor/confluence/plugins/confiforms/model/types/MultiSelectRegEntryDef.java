/*
 * Renders a multi-select of the configured options and its read-only labels, reading and writing
 * the chosen ids as MultiValueHolder rows. asHtml marks the options whose id matches a stored row.
 * getParameterValue converts submitted ids to storage form, and getAsLabels maps stored rows back
 * to labels for display. The sort value set through setSort decides the order of the options in
 * asHtml.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of options of which several can be chosen. The chosen ids are stored as value rows, each
 * row carrying the option's label.
 */
public class MultiSelectRegEntryDef extends MultiValueSupportRegEntryDef implements SortableValues {

    /**
     * Null means no sorting type, so hasSortingType returns false.
     */
    protected SortingType sort;

    public MultiSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                  String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Stored rows are parsed once and then checked against each option; a stored id that is no
        // longer among the options is simply not shown as selected.
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, shouldExtractValues());
        StringBuilder sb = new StringBuilder("<select " + getCssAsStyle(css) + " class=\"select long-field cf_select2 chk_group " + getCSSClasses(css)
                + "\" name=\"" + name + "\" id=\"i_" + name + "\" multiple" + (isRequired() ? " aria-required=\"true\" required " : "") + ">");
        // Options come from getValues() as id to label, ordered by
        // SelectRegEntryDef.getSortedEntries with this field's sort.
        for (Map.Entry<String, String> idAndValue : SelectRegEntryDef.getSortedEntries(getValues(), sort)) {
            sb.append("<option ").append(valueSet(idAndValue.getKey(), vals) ? " selected=\"selected\" " : "")
                    .append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">")
                    .append(GeneralUtils.xssSafe(idAndValue.getValue())).append("</option>");
        }
        return sb.append("</select>").toString();
    }

    /** True when one of the stored rows holds the given option id. */
    protected boolean valueSet(String key, MultiValueRow[] vals) {
        if (vals != null && key != null) {
            for (MultiValueRow row : vals) {
                // The option id is compared exactly, case included, with the row's value; a null
                // array or key never matches.
                if (key.equals(row.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        if (parameters == null || !parameters.containsKey(key)) {
            return null;
        }
        // One value already in storage form (e.g. from the REST API) is kept as it is.
        String[] values = (String[]) parameters.get(key);
        // Several values, or a single one not in storage form, are converted by toStorage.
        return values.length == 1 && MultiValueHolder.isMultiValueStorage(values[0]) ? values[0] : toStorage(values, null);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        StringBuilder sb = new StringBuilder();
        for (String label : getAsLabels(value)) {
            // Each label gets its own aui-label span followed by a space, and passes through
            // xssOWASPSafe.
            sb.append("<span ").append(appendToCss(getCssAsStyleAndClasses(css), "aui-label")).append(getTooltip(withDescriptionAsTooltip))
                    .append(" id=\"i_sel_").append(name).append("\">").append(GeneralUtils.xssOWASPSafe(label)).append("</span> ");
        }
        return sb.toString();
    }

    /** Labels of the stored rows: the option's label, else the row's own label, else its value. */
    public List<String> getAsLabels(String value) {
        List<String> labels = new ArrayList<>();
        Map<String, String> options = getValues();
        for (MultiValueRow row : MultiValueHolder.fromStorage(value, shouldExtractValues())) {
            // A current option label wins over the label saved in the row. For example, row value
            // "b" with options {b: "Blue"} gives "Blue"; once "b" is removed from the options, a
            // saved label "Bleu" gives "Bleu", and with no saved label the result is "b".
            String label = options != null ? options.get(row.getValue()) : null;
            if (label == null) {
                label = row.hasAttributeValue("label") ? row.attributeValue("label") : row.getValue();
            }
            labels.add(label);
        }
        return labels;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MULTI;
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
