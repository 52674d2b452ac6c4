package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

/** A field that renders the records of another form; the records can be handed in up front. */
public interface SmartClassifierDefType {
    /** Render from these records instead of reading the referenced form (null: none). */
    void presetValues(List<RegEntry> entries);
}
