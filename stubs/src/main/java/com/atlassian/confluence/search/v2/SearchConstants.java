// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

public final class SearchConstants {
    /** The most results one search returns. */
    public static final int MAX_LIMIT = 500;

    private SearchConstants() {
    }
}
