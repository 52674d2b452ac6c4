package com.calnetor.confluence.plugins.confiforms.model.types;

import org.json.JSONObject;

/**
 * Searchable select whose options are the rows of an SQL query (first column the id, second the
 * label) on a configured database connection.
 */
public class DBDynamicSelectRegEntryDef extends DynamicSelectRegEntryDef {

    public DBDynamicSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                      String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return useAsProxy ? "dbdynamicselect_proxy" : "dbdynamicselect";
    }

    @Override
    protected JSONObject getProxyConfig() {
        return new JSONObject().put("type", "db").put("fieldName", name).put("configId", getDbDef().getDbConfigId())
                .put("q", getDbDef().getSql()).put("mapping", "").put("sortByLabel", false);
    }
}
