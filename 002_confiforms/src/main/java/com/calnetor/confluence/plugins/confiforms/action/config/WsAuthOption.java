package com.calnetor.confluence.plugins.confiforms.action.config;

/** One choice of authentication for a web service: custom ("") or an application link by name. */
public class WsAuthOption {
    private final String name;
    private final boolean selected;
    private final String label;

    private WsAuthOption(String name, boolean selected, String label) {
        this.name = name;
        this.selected = selected;
        this.label = label;
    }

    public static WsAuthOption create(String name, boolean selected, String label) {
        return new WsAuthOption(name, selected, label);
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLabel() {
        return label;
    }
}
