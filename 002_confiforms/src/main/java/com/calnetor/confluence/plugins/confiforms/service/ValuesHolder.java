package com.calnetor.confluence.plugins.confiforms.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The values of a posted form (request parameters), read by field name.
 */
public class ValuesHolder {
    private final Map<String, String[]> values;

    private ValuesHolder(Map<String, String[]> values) {
        this.values = values;
    }

    public static ValuesHolder create(Map<String, String[]> parameters) {
        return new ValuesHolder(parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters));
    }

    /** The names of the fields that start with the prefix, in the order they were posted. */
    public Set<String> getFields(String prefix) {
        Set<String> fields = new LinkedHashSet<>();
        for (String name : values.keySet()) {
            if (name.startsWith(prefix)) {
                fields.add(name);
            }
        }
        return fields;
    }

    /** The first value of the field; null when it was not posted. */
    public String getValue(String fieldName) {
        String[] value = values.get(fieldName);
        return value == null || value.length == 0 ? null : value[0];
    }
}
