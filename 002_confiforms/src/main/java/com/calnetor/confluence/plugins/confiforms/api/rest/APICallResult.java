/*
 * Builds the JSON report of a batch call: a hasErrors flag plus a results array holding one object
 * per entry id, each with an optional errors array. addSuccess and addError share findOrCreate, so
 * repeated calls for the same non-blank id reuse one object, and toExternal wraps the report under
 * a result key.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APICallResult {
    private final JSONObject result = new JSONObject();

    public APICallResult() {
        result.put("hasErrors", false);
        result.put("results", new JSONArray());
    }

    public JSONObject getResult() {
        return result;
    }

    public void addError(String entryId, String message) {
        result.put("hasErrors", true);
        final JSONObject entryDetailsJSON = findOrCreate(entryId);
        if (!entryDetailsJSON.has("errors")) {
            entryDetailsJSON.put("errors", new JSONArray());
        }
        entryDetailsJSON.getJSONArray("errors").put(message);
    }

    private JSONObject findOrCreate(String entryId) {
        final JSONArray results = result.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            final JSONObject entryDetailsJSON = results.getJSONObject(i);
            // Blank or null ids never match, so each call with such an id appends a new object;
            // e.g. two addError calls with a blank id give two result entries.
            if (StringUtils.isNotBlank(entryId) && entryId.equals(entryDetailsJSON.optString("id"))) {
                return entryDetailsJSON;
            }
        }

        final JSONObject entryDetailsJSON = new JSONObject().put("id", entryId);
        results.put(entryDetailsJSON);
        return entryDetailsJSON;
    }

    public boolean hasErrors() {
        return result.has("hasErrors") && result.getBoolean("hasErrors");
    }

    public void addSuccess(String entryId) {
        findOrCreate(entryId);
    }

    public String toExternal() {
        return new JSONObject().put("result", getResult()).toString();
    }
}
