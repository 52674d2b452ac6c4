// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

/** A search to run: a query and a page of results. */
public interface ISearch {
    SearchQuery getQuery();

    int getStartOffset();

    int getLimit();
}
