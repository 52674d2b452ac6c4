// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.renderer.PageContext;

/** Content with an id, a title and a body in storage format. */
public abstract class ContentEntityObject {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", title=" + title + "}";
    }

    private final java.util.List<com.atlassian.confluence.pages.Attachment> attachments = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Every attachment version saved on this content, oldest first. */
    public java.util.List<com.atlassian.confluence.pages.Attachment> getAttachments() {
        return attachments;
    }

    private final java.util.List<com.atlassian.confluence.pages.Comment> comments = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The comments on this content, oldest first. */
    public java.util.List<com.atlassian.confluence.pages.Comment> getComments() {
        return comments;
    }
}
