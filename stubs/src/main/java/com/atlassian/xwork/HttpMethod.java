// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.xwork;

/** The HTTP methods an action may permit. */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH
}
