// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Searches the pages of every space in memory, matching the query on titles and bodies. */
public class SearchManager implements com.atlassian.confluence.search.ConfluenceIndexer {
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public SearchManager(PageManager pageManager, SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    public SearchResults search(ISearch search) {
        List<AbstractPage> found = new ArrayList<>();
        for (Space space : spaceManager.getAllSpaces()) {
            for (AbstractPage page : pageManager.getPages(space, true)) {
                if (search.getQuery().matches(page.getTitle(), page.getBodyAsString())) {
                    found.add(page);
                }
            }
        }
        Comparator<AbstractPage> byId = Comparator.comparingLong(AbstractPage::getId);
        found.sort(search.getSort() != null && search.getSort().getOrder() == SearchSort.Order.DESCENDING ? byId.reversed() : byId);
        List<SearchResult> results = new ArrayList<>();
        for (int i = Math.max(0, search.getStartOffset()); i < found.size() && results.size() < search.getLimit(); i++) {
            results.add(new SearchResult(found.get(i)));
        }
        return new SearchResults(results, found.size());
    }

    private final java.util.Set<Long> reIndexed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Indexes the content again; the search reads the pages as they are, so this only notes the content. */
    public void reIndex(com.atlassian.confluence.core.ContentEntityObject content) {
        reIndexed.add(content.getId());
    }

    /** The host's side: whether the content was indexed again. */
    public boolean isReIndexed(long id) {
        return reIndexed.contains(id);
    }
}
