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

    /** "page" for a page, "blogpost" for a blog post. */
    public String getType() {
        return getClass().getSimpleName().toLowerCase();
    }

    /** The page's path below the base URL, as the host runner serves it. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    private final java.util.Map<String, com.atlassian.confluence.security.ContentPermissionSet> contentPermissionSets = new java.util.concurrent.ConcurrentHashMap<>();

    /** The page's restrictions of that kind ("View" or "Edit"); empty when it has none. */
    public com.atlassian.confluence.security.ContentPermissionSet getContentPermissionSet(String type) {
        return contentPermissionSets.computeIfAbsent(String.valueOf(type), t -> new com.atlassian.confluence.security.ContentPermissionSet());
    }
}
