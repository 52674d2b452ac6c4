// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** A page or blog post: content in a space. */
public abstract class AbstractPage extends ContentEntityObject {
    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    /** The host keeps one version of each page, so this page is its latest version. */
    public AbstractPage getLatestVersion() {
        return this;
    }

    /** The page's path below the base URL, as the host runner serves it. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }
}
