package com.calnetor.confluence.plugins.confiforms.model;

import java.io.Serializable;

/**
 * One recorded change of a tracked field of an entry: the new value, who made it and when.
 */
public class RegEntryHistory implements Serializable {
    private final String regEntryId;
    private final String fieldName;
    private final String fieldValue;
    private final String changedBy;
    private final long changedWhen;

    public RegEntryHistory(String regEntryId, String fieldName, String fieldValue, String changedBy, long changedWhen) {
        this.regEntryId = regEntryId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.changedBy = changedBy;
        this.changedWhen = changedWhen;
    }

    public String getRegEntryId() {
        return regEntryId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getChangedBy() {
        return changedBy;
    }

    /** When, in epoch milliseconds. */
    public long getChangedWhen() {
        return changedWhen;
    }
}
