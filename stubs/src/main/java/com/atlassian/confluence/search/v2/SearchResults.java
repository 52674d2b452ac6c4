// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }

    public List<SearchResult> getAll() {
        return results;
    }

    public int size() {
        return results.size();
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
