// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.Date;

/** A file attached to content; its bytes are kept by the AttachmentManager. */
public class Attachment {
    private long id;
    private int version = 1;
    private ContentEntityObject container;
    private String fileName;
    private String contentType;
    private long fileSize;
    private String comment;
    private Date creationDate;
    private Date lastModificationDate;
    private User creator;
    private User lastModifier;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public User getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(User lastModifier) {
        this.lastModifier = lastModifier;
    }

    /** The host's download URL path, as served under /download/attachments. */
    public String getDownloadPath() {
        // The file name is put into the path as it is, while Confluence URL-encodes it there, so
        // names with spaces or other reserved characters give different paths in this stub.
        return "/download/attachments/" + (container == null ? "" : container.getIdAsString()) + "/" + fileName;
    }

    private boolean deleted;

    public String getMediaType() {
        return contentType;
    }

    /** A readable kind of file, from its media type ("PDF Document", "Image", ...). */
    public String getNiceType() {
        if (contentType == null) {
            return "File";
        }
        if (contentType.startsWith("image/")) {
            return "Image";
        }
        if (contentType.equals("application/pdf")) {
            return "PDF Document";
        }
        return contentType.startsWith("text/") ? "Text File" : "File";
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
