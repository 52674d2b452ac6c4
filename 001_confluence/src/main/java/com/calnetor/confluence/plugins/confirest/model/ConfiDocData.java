package com.calnetor.confluence.plugins.confirest.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A data set loaded from a data source: its entries, each a JSON object or a map of values.
 */
public class ConfiDocData implements Iterable<Object> {
    private final List<Object> entries;

    ConfiDocData(List<Object> entries) {
        this.entries = entries;
    }

    /**
     * The property names of all entries, in the order they first appear.
     */
    public Set<String> asFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (Object entry : entries) {
            if (entry instanceof JSONObject) {
                fields.addAll(((JSONObject) entry).keySet());
            } else if (entry instanceof Map) {
                for (Object key : ((Map<?, ?>) entry).keySet()) {
                    fields.add(String.valueOf(key));
                }
            }
        }
        return fields;
    }

    @Override
    public Iterator<Object> iterator() {
        return new ArrayList<>(entries).iterator();
    }
}
