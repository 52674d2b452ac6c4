// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A file attached to content; one object per version, bytes kept by the AttachmentManager. */
public class Attachment {
    private long id;
    private String fileName;
    private String mediaType;
    private int version = 1;
    private boolean deleted;
    private ContentEntityObject container;

    public Attachment(String fileName, String mediaType, ContentEntityObject container) {
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.container = container;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getContentType() {
        return mediaType;
    }

    /** A readable kind of file, from its media type ("PDF Document", "Image", ...). */
    public String getNiceType() {
        if (mediaType == null) {
            return "File";
        }
        if (mediaType.startsWith("image/")) {
            return "Image";
        }
        if (mediaType.equals("application/pdf")) {
            return "PDF Document";
        }
        return mediaType.startsWith("text/") ? "Text File" : "File";
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public String getDownloadPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + fileName + "?version=" + version;
    }
}
