// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Attachments and their bytes in memory; a file saved again under its name becomes a new version. */
public class AttachmentManager {
    /**
     * Attachment ids come from one counter that every instance of this stub shares, starting after
     * 5000, whereas Confluence takes them from its database.
     */
    private static final AtomicLong IDS = new AtomicLong(5000);
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> data = new ConcurrentHashMap<>();

    public synchronized Attachment saveAttachment(Attachment attachment, byte[] bytes) {
        Attachment latest = attachment.getContainer() == null ? null : getAttachment(attachment.getContainer(), attachment.getFileName());
        attachment.setId(IDS.incrementAndGet());
        attachment.setVersion(latest == null ? 1 : latest.getVersion() + 1);
        attachment.setFileSize(bytes.length);
        attachments.put(attachment.getId(), attachment);
        data.put(attachment.getId(), bytes);
        if (attachment.getContainer() != null) {
            attachment.getContainer().getAttachments().add(attachment);
        }
        return attachment;
    }

    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        Attachment latest = null;
        for (Attachment attachment : getAllVersions(content)) {
            if (attachment.getFileName().equals(fileName) && (latest == null || attachment.getVersion() > latest.getVersion())) {
                latest = attachment;
            }
        }
        return latest;
    }

    public List<Attachment> getAllVersions(ContentEntityObject content) {
        List<Attachment> found = new ArrayList<>();
        for (Attachment attachment : attachments.values()) {
            if (content != null && attachment.getContainer() != null && attachment.getContainer().getId() == content.getId()) {
                found.add(attachment);
            }
        }
        found.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return found;
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        List<Attachment> latest = new ArrayList<>();
        for (Attachment attachment : getAllVersions(content)) {
            if (getAttachment(content, attachment.getFileName()) == attachment) {
                latest.add(attachment);
            }
        }
        return latest;
    }

    public InputStream getAttachmentData(Attachment attachment) {
        byte[] bytes = data.get(attachment.getId());
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }

    /** All versions of the attachment's file on its content, newest first. */
    public List<Attachment> getAllVersions(Attachment attachment) {
        List<Attachment> all = new ArrayList<>();
        for (Attachment version : getAllVersions(attachment.getContainer())) {
            if (version.getFileName().equals(attachment.getFileName())) {
                all.add(0, version);
            }
        }
        return all;
    }

    /** Moves the attachment's file with all its versions to the other content. */
    public synchronized void moveAttachment(Attachment attachment, ContentEntityObject content) {
        for (Attachment version : getAllVersions(attachment)) {
            if (version.getContainer() != null) {
                version.getContainer().getAttachments().remove(version);
            }
            version.setContainer(content);
            content.getAttachments().add(version);
        }
    }

    /** Removes the attachment's file with all its versions from its content. */
    public synchronized void removeAttachmentFromServer(Attachment attachment) {
        for (Attachment version : getAllVersions(attachment)) {
            removeAttachmentVersionFromServer(version);
        }
    }

    /** Removes this one version of the attachment's file; the other versions stay. */
    public synchronized void removeAttachmentVersionFromServer(Attachment attachment) {
        attachments.remove(attachment.getId());
        data.remove(attachment.getId());
        if (attachment.getContainer() != null) {
            attachment.getContainer().getAttachments().remove(attachment);
        }
    }
}
