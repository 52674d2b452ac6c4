package com.calnetor.confluence.plugins.confiforms.model.types;

/** A choice field rendered with the searchable select2 widget. */
public interface Select2BasedDef {
}
