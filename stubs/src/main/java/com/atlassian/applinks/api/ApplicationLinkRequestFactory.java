// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/** Creates requests to a linked application, on behalf of the current user. */
public class ApplicationLinkRequestFactory {
    private final ApplicationLink link;

    public ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
        return new ApplicationLinkRequest(methodType, url);
    }

    public ApplicationLink getApplicationLink() {
        return link;
    }
}
