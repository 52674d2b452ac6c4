// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import java.net.URI;

/** A link to another application: its name, type and URLs. Requests go to the RPC URL over HTTP. */
public class ApplicationLink {
    private final String name;
    private final Class<?> type;
    private final URI rpcUrl;
    private final URI displayUrl;

    public ApplicationLink(String name, Class<?> type, URI rpcUrl, URI displayUrl) {
        this.name = name;
        this.type = type;
        this.rpcUrl = rpcUrl;
        this.displayUrl = displayUrl;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }
}
