// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A comment on a page; it belongs to the page's space. */
public class Comment extends ContentEntityObject {
    private ContentEntityObject container;

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public String getSpaceKey() {
        return container instanceof AbstractPage ? ((AbstractPage) container).getSpaceKey() : null;
    }
}
