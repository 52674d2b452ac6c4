package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;

import java.util.ArrayList;
import java.util.List;

/** Lists the pages that use the forms' macros. */
public class ListPagesWithConfiFormsAction extends BaseAction {
    private SearchManager searchManager;
    private final List<SearchResult> results = new ArrayList<>();

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    /** The pages that hold a form (the confiform macro). */
    public List<SearchResult> getResults() {
        return results;
    }

    @Override
    public String execute() throws Exception {
        doSearch(results, searchManager, new MacroUsageQuery("confiform"), 0, 100, 1000, true);
        return SUCCESS;
    }

    /**
     * Adds the results of the query to the list, page by page (pageSize at a time from
     * startOffset), until none are left or maxResults are found; pagesOnly keeps only pages.
     */
    public static void doSearch(List<SearchResult> results, SearchManager searchManager, SearchQuery query, int startOffset, int pageSize, int maxResults,
                                boolean pagesOnly) throws InvalidSearchException {
        int offset = startOffset;
        while (results.size() < maxResults) {
            SearchResults found = searchManager.search(ContentSearch.builder().query(query).startOffset(offset).limit(pageSize).build());
            for (SearchResult result : found) {
                if (results.size() < maxResults && (!pagesOnly || "page".equals(result.getType()))) {
                    results.add(result);
                }
            }
            offset += pageSize;
            if (found.size() < pageSize || offset >= found.getUnfilteredResultsCount()) {
                return;
            }
        }
    }
}
