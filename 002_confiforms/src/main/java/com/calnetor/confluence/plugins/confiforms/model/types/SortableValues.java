package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.SortingType;

/** A choice field whose options may be shown sorted. */
public interface SortableValues {
    boolean hasSortingType();

    SortingType getSort();
}
