package com.calnetor.confluence.plugins.confiforms.util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An Insight (assets) object loaded from Jira: its id, object key, name (label) and raw JSON.
 */
public class InsightObject implements Serializable {
    private final String id;
    private final String objectKey;
    private final String name;
    private final String raw;

    public InsightObject(String id, String objectKey, String name, String raw) {
        this.id = id;
        this.objectKey = objectKey;
        this.name = name;
        this.raw = raw;
    }

    /** Reads "objectKey" and "label" (else "name") from the object's JSON; bad JSON keeps the id only. */
    public static InsightObject toInsightObject(String id, String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new InsightObject(id, object.optString("objectKey", id), object.optString("label", object.optString("name", "")), json);
        } catch (Exception e) {
            return new InsightObject(id, id, "", json);
        }
    }

    public String getId() {
        return id;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getName() {
        return name;
    }

    public String getRaw() {
        return raw;
    }

    @Override
    public String toString() {
        return objectKey;
    }
}
