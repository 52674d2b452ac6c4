/*
 * Keeps a raw response string and parses it with org.json only when asked. Each getter builds a
 * fresh JSONObject or JSONArray, so text of the wrong shape fails only when that getter is called.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseWrapper {
    private String response;

    public ResponseWrapper(final String response) {
        this.response = response;
    }

    public JSONObject getAsJSONObject() {
        return new JSONObject(response);
    }

    public JSONArray getAsJSONArray() {
        return new JSONArray(response);
    }

    public static ResponseWrapper create(final String response) {
        return new ResponseWrapper(response);
    }

    @Override
    public String toString() {
        return response;
    }
}
