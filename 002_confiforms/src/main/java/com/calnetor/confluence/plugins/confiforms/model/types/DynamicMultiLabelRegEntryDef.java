/*
 * Handles tag fields whose value is a list of rows, one per tag, with suggestions from the
 * definition's values or, in proxy mode, from a query description. asHtml renders the current tags
 * twice: as a comma-joined input value and as JSON id/label pairs. It also writes a hidden span
 * holding either the option list or, when proxy mode is on and a reference is set, JSON describing
 * where to load options. getParameterValue turns a posted comma list into row storage, and
 * getAsLabels reads it back, splitting on commas and, for subtypes that ask for it, on spaces.
 * Read-only output and CustomMultiValueHolder both show a known option's label in place of its id.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Free tags with suggestions: the user types labels, and the options (loaded from another form's
 * field, or given in the definition) are offered while typing. Each tag is stored as one row.
 * In proxy mode the options are not loaded up front; the widget asks for them with the query
 * configuration held in the page.
 */
public class DynamicMultiLabelRegEntryDef extends MultiValueSupportRegEntryDef implements SortableValues {

    /**
     * This flag changes getType to the "_proxy" variant, but asHtml writes the query JSON only
     * when getSmartDefRef also returns a reference.
     */
    protected boolean useAsProxy;
    private SortingType sort;

    public DynamicMultiLabelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                        String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return useAsProxy ? "dynamicmultilabel_proxy" : "dynamicmultilabel";
    }

    @Override
    protected String asHtml(String value) {
        // A null value counts as no tags, so existing-data is written empty and the input value is
        // blank.
        List<String> labels = getAsLabels(value == null ? "" : value);
        JSONArray existing = new JSONArray();
        for (String label : labels) {
            existing.put(new JSONObject().put("id", label).put("label", label));
        }
        RegEntryValueReference ref = getSmartDefRef();
        // Without proxy mode, or with no reference, the full option list is embedded in the page.
        // With both, only the reference's pageId, formName and field are embedded, alongside type
        // "form" and this field's name.
        String holder = !useAsProxy || ref == null ? getValuesAsString(getValues()) : new JSONObject().put("type", "form").put("fieldName", name)
                .put("pageId", ref.getPageId()).put("formName", ref.getFormName()).put("field", ref.getFieldName()).toString();
        return " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_confmutlilabel cf_select2 " + getCSSClasses(css) + "\""
                + " existing-data=\"" + (labels.isEmpty() ? "" : GeneralUtils.escapeXml(existing.toString())) + "\" data-target=\"#i_" + name
                + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + GeneralUtils.escapeXml(StringUtils.join(labels, ", "), false) + "\"/>"
                + "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>"
                + "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" + GeneralUtils.escapeXml(holder) + "</span>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value == null ? "" : getAsHtmlLabels(getAsLabels(value), css);
    }

    protected String getAsHtmlLabels(List<String> labels, String css) {
        StringBuilder r = new StringBuilder();
        for (String label : labels) {
            // A tag that matches an option key is shown with that option's label; any other tag is
            // shown as typed.
            String shown = getValues().containsKey(label) ? getValues().get(label) : label;
            r.append("<span ").append(appendToCss(getCssAsStyleAndClasses(css), "aui-label")).append(" id=\"i_sel_").append(name).append("\">")
             .append(GeneralUtils.xssOWASPSafe(shown)).append("</span> ");
        }
        return r.toString();
    }

    /**
     * The stored tags in order. Rows holding several comma-separated tags give one item each, and
     * so do space-separated ones where the subtype splits by space.
     */
    public List<String> getAsLabels(String storageValue) {
        List<String> labels = new ArrayList<>();
        // Each row may hold several tags: a row "red, blue" gives "red" and "blue", and with
        // trySplitBySpace a row "big red" gives "big" and "red".
        for (MultiValueRow row : MultiValueHolder.fromStorage(storageValue, true)) {
            for (String label : GeneralUtils.splitWithTrim(row.getValue(), ",")) {
                Collections.addAll(labels, trySplitBySpace() ? GeneralUtils.splitWithTrim(label, " ") : new String[]{label});
            }
        }
        return labels;
    }

    /**
     * Package-private hook that subtypes override to split tags on spaces as well;
     * ConfluenceMultiLabelRegEntryDef returns true.
     */
    boolean trySplitBySpace() {
        return false;
    }

    /**
     * The options as a JSON array of {"id", "label"} pairs for the widget, in sort order.
     */
    protected String getValuesAsString(Map<String, String> values) {
        JSONArray options = new JSONArray();
        for (Map.Entry<String, String> option : SelectRegEntryDef.getSortedEntries(values, sort)) {
            // Options with blank keys are left out of the widget list.
            if (StringUtils.isNotBlank(option.getKey())) {
                options.put(new JSONObject().put("id", option.getKey()).put("label", option.getValue()));
            }
        }
        return options.toString();
    }

    /**
     * The widget posts the tags comma separated ("a, b").
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        String value = super.getParameterValue(key, parameters);
        // Values already in multi-value storage form pass through unchanged, plain text "a, b"
        // becomes two rows "a" and "b", and null stays null.
        return value == null || MultiValueHolder.isMultiValueStorage(value) ? value : toStorage(GeneralUtils.splitWithTrim(value, ","), null);
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Wrapping the value with the options lets getLabels return option labels instead of ids
        // for the stored tags.
        return new CustomMultiValueHolder(value, getValues());
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    public void setUseAsProxy(boolean useAsProxy) {
        this.useAsProxy = useAsProxy;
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

    /**
     * The stored tags, where a tag that is a known option carries that option's label.
     */
    public static class CustomMultiValueHolder extends MultiValueHolder {
        private final Map<String, String> options;

        public CustomMultiValueHolder(String storageValue, Map<String, String> options) {
            super(storageValue, true);
            this.options = options;
        }

        @Override
        public Collection<String> getLabels() {
            List<String> labels = new ArrayList<>();
            for (String id : getIds()) {
                // A null options map or an unknown id keeps the id itself as the label, so the
                // result has one entry per id, in getIds order.
                labels.add(options != null && options.containsKey(id) ? options.get(id) : id);
            }
            return labels;
        }
    }
}
