package com.calnetor.confluence.plugins.confiforms.model;

import org.json.JSONObject;

/**
 * An entry made from one object of a web service response; it keeps that object.
 */
public class WsBackedRegEntry extends RegEntry {
    private final JSONObject source;

    public WsBackedRegEntry(JSONObject source) {
        this.source = source;
    }

    public JSONObject getSource() {
        return source;
    }

    /** The entry as JSON (id, owners, created, recordId, fields) with the root used and the source object. */
    public JSONObject asJSON(String root) {
        JSONObject json = asJSON();
        json.put("root", root == null ? "" : root);
        json.put("source", source == null ? new JSONObject() : source);
        return json;
    }
}
