package com.calnetor.confluence.plugins.confiforms.model;

/**
 * Script that an IFTTT rule leaves in its event's context, run in the browser after the action.
 */
public class JavaScriptSnippet {
    private final String script;

    public JavaScriptSnippet(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    /** The script itself, as a rule's recorded result. */
    @Override
    public String toString() {
        return script;
    }
}
