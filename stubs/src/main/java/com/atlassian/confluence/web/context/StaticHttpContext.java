// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.web.context;

import jakarta.servlet.http.HttpServletRequest;

/** The request the host is serving on this thread. */
public class StaticHttpContext {
    private static final ThreadLocal<HttpServletRequest> ACTIVE = new ThreadLocal<>();

    public static void setActiveRequest(HttpServletRequest request) {
        ACTIVE.set(request);
    }

    public HttpServletRequest getActiveRequest() {
        return ACTIVE.get();
    }

    public HttpServletRequest getRequest() {
        return ACTIVE.get();
    }
}
