// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.net;

/** An outgoing HTTP request of the host (SAL); only the method names are used here. */
public interface Request {
    enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH }
}
