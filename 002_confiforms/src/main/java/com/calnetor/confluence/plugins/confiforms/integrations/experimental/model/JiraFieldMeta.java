package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.util.Map;

/**
 * One field of a Jira issue type's create screen: its code (e.g. "summary", "customfield_10001"),
 * label, whether it is required, its schema (type, and the system or custom kind) and allowed
 * values. Identity is the code alone.
 */
public class JiraFieldMeta {
    private final String code;
    private final String label;
    private final boolean required;
    private String type;
    private String system;
    private String custom;
    private boolean hasDefaultValue;
    private Map<String, String> allowedValues;

    public JiraFieldMeta(String code, String label, boolean required) {
        this.code = code;
        this.label = label;
        this.required = required;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setHasDefaultValue(boolean hasDefaultValue) {
        this.hasDefaultValue = hasDefaultValue;
    }

    public void setAllowedValues(Map<String, String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    /**
     * The schema type joined with the system field name or, for custom fields, the custom type
     * key: "priority-priority", "array-labels", "array-com.x:multiselect"; the type alone when the
     * schema names neither.
     */
    public String getFullKey() {
        String kind = system != null ? system : custom;
        return kind == null ? type : type + "-" + kind;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraFieldMeta && String.valueOf(code).equals(String.valueOf(((JiraFieldMeta) o).code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }

    @Override
    public String toString() {
        return "JiraFieldMeta{code='" + code + "', label='" + label + "', required=" + required + ", type='" + getFullKey()
                + "', hasDefaultValue=" + hasDefaultValue + ", allowedValues=" + allowedValues + '}';
    }
}
