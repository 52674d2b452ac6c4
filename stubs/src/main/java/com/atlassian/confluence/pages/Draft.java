// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** Unpublished content being edited in a space. */
public class Draft extends ContentEntityObject {
    private String draftSpaceKey;

    public String getDraftSpaceKey() {
        return draftSpaceKey;
    }

    public void setDraftSpaceKey(String draftSpaceKey) {
        this.draftSpaceKey = draftSpaceKey;
    }
}
