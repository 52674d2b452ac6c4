package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A progress marker that collects the per-page errors of a run; progress, fatal errors and the
 * total are left to the subclass.
 */
public abstract class ErrorAwareProgressMarker implements ProgressMarker {
    private final Map<Long, String> errors = new LinkedHashMap<>();

    /** A page that fails again keeps all its messages, one per line, in the order they came. */
    @Override
    public synchronized void onError(long pageId, String errorMessage) {
        errors.merge(pageId, String.valueOf(errorMessage), (was, now) -> was + "\n" + now);
    }

    @Override
    public synchronized boolean hasErrors() {
        return !errors.isEmpty();
    }

    @Override
    public synchronized Map<Long, String> getErrorPageIds() {
        return new LinkedHashMap<>(errors);
    }

    /** {"errors":[{"pageId":1,"error":"..."}, ...]} in the order the pages failed. */
    @Override
    public synchronized String getErrorReport() {
        JSONArray report = new JSONArray();
        for (Map.Entry<Long, String> error : errors.entrySet()) {
            report.put(new JSONObject().put("pageId", error.getKey()).put("error", error.getValue()));
        }
        return new JSONObject().put("errors", report).toString();
    }
}
