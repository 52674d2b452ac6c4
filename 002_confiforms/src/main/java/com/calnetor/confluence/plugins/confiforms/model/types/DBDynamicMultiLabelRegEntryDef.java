/*
 * Renders a database-backed dynamic multi-label field as a text input for a select2-style widget.
 * asHtml parses the stored value into rows and labels. The labels go into the value attribute, and
 * a JSON array of id/label pairs built by prepareExistingDataJSON goes into existing-data. A
 * hidden span is appended that holds either the escaped list of configured values or, in proxy
 * mode, a JSON object with the database config id and SQL. getType returns a separate type string
 * in proxy mode.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DBDynamicMultiLabelRegEntryDef extends DynamicMultiLabelRegEntryDef {

    public DBDynamicMultiLabelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage,
                                          boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // A null stored value is treated as empty, so both parsing calls get a non-null string.
        value =  value == null ? "" : value;
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        List<String> versProcessed = getAsLabels(value);
        String existingDataHolder = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" + (!this.useAsProxy ? GeneralUtils.escapeXml(getValuesAsString(getValues())) :
                (new JSONObject()).put("type", "db").put("fieldName", name).put("configId", getDbDef().getDbConfigId()).put("q", getDbDef().getSql()).put("mapping", "").put("sortByLabel", false).toString()) + "</span>";
        String buffer = " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_confmutlilabel cf_select2 " + getCSSClasses(css) + "\" " +
                "existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(vals)) + "\"  data-target=\"#i_" + name + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" +
                ( versProcessed.size() > 0 ? GeneralUtils.escapeXml(versProcessed.toString().substring(1, versProcessed.toString().length() - 1), false): "") +
                "\"/><span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>"
                + existingDataHolder;
        return buffer;
    }

    @Override
    public String getType() {
        return  this.useAsProxy ? "dbdynamicmultilabel_proxy" : "dbdynamicmultilabel";
    }

    /**
     * Gives "" when there are no rows, otherwise a JSON array with one object per comma-separated
     * part of each nonblank row. Example: the row "x,y" gives [{"id":"x", "label":"x"},{"id":"y",
     * "label":"y"}].
     */
    protected String prepareExistingDataJSON(MultiValueRow[] vals) {
        if (vals == null || vals.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MultiValueRow val : vals) {
            // Each row is split on commas as stored. The joined JSON is XML-escaped
            // when it is placed in the attribute.
            String tags = val.getValue();
            if (StringUtils.isNotBlank(tags)) {
                String[] pagesArray = tags.split(",");
                for (String tag : pagesArray) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(tagToJSONLookup(tag));
                }
            }
        }
        return "[" + sb + "]";
    }

    protected String tagToJSONLookup(String tag) {
        String label = tag;
        if(this.useAsProxy){
        }
        // The id and the label both carry the tag text, and each is JSON-escaped before it is
        // quoted.
        return "{\"id\":\"" + GeneralUtils.escapeJSON(tag) + "\", \"label\":\"" + GeneralUtils.escapeJSON(label) + "\"}";
    }
}
