// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
