package com.calnetor.confluence.plugins.confiforms.model;

/** A field value that holds several values (ids, labels or rows). */
public interface ValuesList {
    String[] getValues();

    boolean hasValue(String value);
}
