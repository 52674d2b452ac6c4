// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE }
}
