// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
    /** True when the content's title or body holds the query. */
    boolean matches(String title, String body);
}
