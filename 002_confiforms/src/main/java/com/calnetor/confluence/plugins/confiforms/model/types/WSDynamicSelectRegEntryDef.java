package com.calnetor.confluence.plugins.confiforms.model.types;

import org.json.JSONObject;

/**
 * Searchable select whose options come from a configured web service call: the items under the
 * mapping's root give the ids and labels, optionally sorted by label.
 */
public class WSDynamicSelectRegEntryDef extends DynamicSelectRegEntryDef {

    private boolean sortByLabel;

    public WSDynamicSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                      String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return useAsProxy ? "wsdynamicselect_proxy" : "wsdynamicselect";
    }

    @Override
    protected JSONObject getProxyConfig() {
        return wsProxyConfig(this, sortByLabel);
    }

    /** What the widget needs to call the web service on its own. */
    static JSONObject wsProxyConfig(RegEntryDef def, boolean sortByLabel) {
        return new JSONObject().put("type", "ws").put("fieldName", def.getName()).put("configId", def.getWsDef().getWsConfigId())
                .put("q", def.getWsDef().getServiceUrl()).put("mapping", def.getWsMapping() == null ? "" : def.getWsMapping().toString())
                .put("sortByLabel", sortByLabel);
    }

    public void setSortByLabel(boolean sortByLabel) {
        this.sortByLabel = sortByLabel;
    }
}
