// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import java.net.URI;

/** A link to another application: its id, type, name and URLs. */
public class ApplicationLink {
    private final ApplicationId id;
    private final ApplicationType type;
    private final String name;
    private final URI displayUrl;
    private final URI rpcUrl;

    public ApplicationLink(ApplicationId id, ApplicationType type, String name, URI displayUrl, URI rpcUrl) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.displayUrl = displayUrl;
        this.rpcUrl = rpcUrl;
    }

    public ApplicationId getId() {
        return id;
    }

    public ApplicationType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }
}
