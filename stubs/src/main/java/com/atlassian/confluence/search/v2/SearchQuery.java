// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

/** A query of the host's search; the host's query types implement it. */
public interface SearchQuery {
    /** Whether a content text (title and body) matches the query. */
    boolean matches(String text);
}
