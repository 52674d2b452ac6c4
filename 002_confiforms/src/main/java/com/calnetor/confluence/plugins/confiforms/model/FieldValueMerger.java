package com.calnetor.confluence.plugins.confiforms.model;

/**
 * Puts one field value of another entry into the entry being merged (see RegEntry.merge).
 */
public interface FieldValueMerger {
    void prepareValue(RegEntry regEntry, String fieldName, String fieldValue);
}
