package com.calnetor.confluence.plugins.confiforms.model.types;

/** A field that is a button acting on the entry (it holds no value the user types). */
public interface ActionButtonDef {
}
