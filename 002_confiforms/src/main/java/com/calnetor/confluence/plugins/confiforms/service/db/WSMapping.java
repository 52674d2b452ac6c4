package com.calnetor.confluence.plugins.confiforms.service.db;

import org.apache.commons.lang.StringUtils;

/**
 * How a web service response maps to options or entries: "root|idField|labelField", where root
 * is the path of the rows in the response. Blank parts are null.
 */
public class WSMapping {
    private final String rootToUse;
    private final String idField;
    private final String labelField;

    private WSMapping(String rootToUse, String idField, String labelField) {
        this.rootToUse = rootToUse;
        this.idField = idField;
        this.labelField = labelField;
    }

    public static WSMapping create(String mapping) {
        String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(mapping), '|');
        return new WSMapping(part(parts, 0), part(parts, 1), part(parts, 2));
    }

    private static String part(String[] parts, int i) {
        return parts.length > i && StringUtils.isNotBlank(parts[i]) ? parts[i].trim() : null;
    }

    public String getRootToUse() {
        return rootToUse;
    }

    public String getIdField() {
        return idField;
    }

    public String getLabelField() {
        return labelField;
    }

    @Override
    public String toString() {
        return StringUtils.defaultString(rootToUse) + "|" + StringUtils.defaultString(idField) + "|" + StringUtils.defaultString(labelField);
    }
}
