/*
 * Renders a classifier as a select whose options come from the field's values map, with the query
 * settings passed along in a data-config attribute. The attribute holds JSON with the connection
 * id and the SQL text, escaped for use inside the attribute, for the page's select widget.
 * Read-only output and export map a stored id to its caption through the same values map and fall
 * back to the id itself.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Classifier whose choices are the rows of an SQL query on a configured database connection
 * (first column the id, second the caption) instead of the records of a form.
 */
public class DBSmartClassifierEntryDef extends SmartClassifierEntryDef {

    private String sql;
    private String dbConfigId;

    public DBSmartClassifierEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                     String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "dbsmartclass";
    }

    @Override
    protected String asHtml(String value) {
        StringBuilder options = new StringBuilder();
        for (Map.Entry<String, String> option : SelectRegEntryDef.getSortedEntries(getValues(), getSort())) {
            // The result of isSelected is appended right after "<option", so that helper supplies
            // the selected marker text for the current value.
            options.append("<option").append(SelectRegEntryDef.isSelected(value, option.getKey())).append(" value=\"").append(GeneralUtils.xssSafe(option.getKey())).append("\">")
                   .append(GeneralUtils.xssSafe(option.getValue())).append("</option>");
        }
        return "<select " + getCssAsStyle(css) + " class=\"select cf_select2 cf_dbsmartclass " + getCSSClasses(css) + "\" name=\"" + name + "\" id=\"i_" + name + "\""
                + " data-config=\"" + GeneralUtils.escapeXml(new JSONObject().put("configId", dbConfigId).put("q", sql).toString()) + "\">" + options + "</select>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(cssStyle) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + GeneralUtils.escapeXml(getValueForExport(value)) + "</span>";
    }

    @Override
    public String getValueForExport(String value) {
        // null exports as "", and an id with no entry in the values map is shown as the raw id.
        return value == null ? "" : getValues().containsKey(value) ? getValues().get(value) : value;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public void setDbConfigId(String dbConfigId) {
        this.dbConfigId = dbConfigId;
    }
}
