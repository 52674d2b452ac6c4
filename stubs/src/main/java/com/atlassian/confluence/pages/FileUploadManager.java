// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

/** Stores an uploaded file as an attachment of the content. */
public class FileUploadManager {
    private final AttachmentManager attachmentManager;

    public FileUploadManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void storeResource(InputStreamAttachmentResource resource, ContentEntityObject content) {
        Attachment attachment = new Attachment();
        attachment.setContainer(content);
        attachment.setFileName(resource.getFilename());
        attachment.setContentType(resource.getContentType());
        attachment.setComment(resource.getComment());
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(new Date());
        attachment.setCreator(AuthenticatedUserThreadLocal.get());
        attachment.setLastModifier(AuthenticatedUserThreadLocal.get());
        try {
            attachmentManager.saveAttachment(attachment, resource.getStreamForReading().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
