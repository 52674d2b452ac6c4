// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;

/** One page found by a search. */
public class SearchResult {
    private final AbstractPage page;

    public SearchResult(AbstractPage page) {
        this.page = page;
    }

    public String getHandle() {
        return page.getClass().getName() + "-" + page.getId();
    }

    public String getType() {
        return page.getClass().getSimpleName().toLowerCase();
    }

    public String getDisplayTitle() {
        return page.getTitle();
    }

    public String getSpaceKey() {
        return page.getSpaceKey();
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + page.getId();
    }

    public String getContent() {
        return page.getBodyAsString();
    }
}
