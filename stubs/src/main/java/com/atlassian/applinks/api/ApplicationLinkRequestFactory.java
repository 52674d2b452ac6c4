// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

/** Makes requests to a link; a relative URL is taken from the link's RPC URL. */
public class ApplicationLinkRequestFactory {
    private final ApplicationLink link;

    ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        URI uri = URI.create(url);
        if (!uri.isAbsolute()) {
            String base = link.getRpcUrl().toString();
            uri = URI.create((base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (url.startsWith("/") ? "" : "/") + url);
        }
        return new ApplicationLinkRequest(methodType, uri.toString());
    }

    public ApplicationLink getApplicationLink() {
        return link;
    }
}
