package com.calnetor.confluence.servlet;

import com.calnetor.confluence.plugins.confirest.macros.AbstractConfiDocMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One "[name]" placeholder of a data source with the value a user gave it and the label the
 * lookup form shows. For a database source the value is a parameter of its SQL query.
 */
public class ConfigParam {
    private final String name;
    private final boolean db;
    private String value;
    private String label;

    public ConfigParam(String name, String value, boolean db) {
        this.name = name;
        this.value = value;
        this.db = db;
    }

    /**
     * The value of this name in "[name]value;[other]value" text; "" when the name is absent.
     */
    public static String extractValue(String name, String paramValues) {
        return StringUtils.defaultString(AbstractConfiDocMacro.getUserParams(paramValues, new String[]{name}).get(name));
    }

    /**
     * Takes the label given for this name in lookupLabels, written like the values
     * ("[name]Label;[other]Other label"); without one the name is the label.
     */
    public void tryToSetLabel(String lookupLabels, String name) {
        Map<String, String> labels = AbstractConfiDocMacro.getUserParams(lookupLabels, new String[]{name});
        if (StringUtils.isNotBlank(labels.get(name))) {
            label = labels.get(name);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return StringUtils.isBlank(label) ? name : label;
    }

    public boolean isDb() {
        return db;
    }
}
