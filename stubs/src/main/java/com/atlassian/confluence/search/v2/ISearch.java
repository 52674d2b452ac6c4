// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

public interface ISearch {
    SearchQuery getQuery();

    SearchSort getSort();

    int getStartOffset();

    int getLimit();
}
