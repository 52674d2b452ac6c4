package com.calnetor.confluence.plugins.confiforms.model;

/**
 * Where an IFTTT rule asks the browser to go after the action; left in its event's context.
 */
public class RedirectInstruction {
    private final String location;

    public RedirectInstruction(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /** The location itself, as a rule's recorded result. */
    @Override
    public String toString() {
        return location;
    }
}
