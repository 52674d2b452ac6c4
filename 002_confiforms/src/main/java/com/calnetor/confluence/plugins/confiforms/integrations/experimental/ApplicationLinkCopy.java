package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * A plain copy of an application link (its id and name) for the mapping discovery page, so the
 * template reads fixed values instead of the host's link object.
 */
public class ApplicationLinkCopy {
    private final String id;
    private final String name;

    private ApplicationLinkCopy(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ApplicationLinkCopy create(ApplicationLink applicationLink) {
        return new ApplicationLinkCopy(String.valueOf(applicationLink.getId()), applicationLink.getName());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
