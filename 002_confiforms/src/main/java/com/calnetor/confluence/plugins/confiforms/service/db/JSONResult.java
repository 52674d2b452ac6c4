package com.calnetor.confluence.plugins.confiforms.service.db;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A web service response as JSON: its rows (the objects of a top-level array, or the top-level
 * object) and the values at a dotted path.
 */
public class JSONResult {
    private final String rawResponse;
    private final Object json;

    public JSONResult(String rawResponse) {
        this.rawResponse = rawResponse;
        Object parsed = null;
        if (StringUtils.isNotBlank(rawResponse)) {
            try {
                parsed = new JSONTokener(rawResponse).nextValue();
            } catch (Exception e) {
                parsed = null;
            }
        }
        this.json = parsed;
    }

    public String getRAWResponse() {
        return rawResponse;
    }

    public List<JSONObject> getRows() {
        List<JSONObject> rows = new ArrayList<>();
        for (Object value : asList(json)) {
            if (value instanceof JSONObject) {
                rows.add((JSONObject) value);
            }
        }
        return rows;
    }

    /**
     * The values at a dotted path ("data.items"): the elements of an array there, else the one
     * value; nothing when the path is missing. A blank path gives the rows.
     */
    public List<Object> getByPath(String path) {
        if (StringUtils.isBlank(path)) {
            return new ArrayList<>(getRows());
        }
        Object value = json;
        for (String part : path.split("\\.")) {
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt(part);
            } else if (value instanceof JSONArray && StringUtils.isNumeric(part)) {
                value = ((JSONArray) value).opt(Integer.parseInt(part));
            } else {
                value = null;
            }
        }
        return asList(value);
    }

    private static List<Object> asList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                values.add(item);
            }
        } else if (value != null && !JSONObject.NULL.equals(value)) {
            values.add(value);
        }
        return values;
    }
}
