package com.calnetor.confluence.plugins.confiforms.service;

/**
 * A service reached through an application link, by the link's name.
 */
public class AppLinkService {
    private final String name;
    private final boolean primary;

    public AppLinkService(String name, boolean primary) {
        this.name = name;
        this.primary = primary;
    }

    public String getName() {
        return name;
    }
}
