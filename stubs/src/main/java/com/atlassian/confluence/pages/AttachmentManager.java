// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The attachments of content, each version with its bytes, in memory. */
public class AttachmentManager {
    private final Map<Long, List<Attachment>> versions = new ConcurrentHashMap<>();
    private final Map<Attachment, byte[]> data = new ConcurrentHashMap<>();

    /** Adds a file to the content: a new attachment, or a new version of the one of that name. */
    public synchronized Attachment saveAttachment(ContentEntityObject content, String fileName, String mediaType, byte[] bytes) {
        Attachment latest = getAttachment(content, fileName);
        Attachment attachment = new Attachment(fileName, mediaType, content);
        attachment.setId(latest == null ? PageManager.nextId() : latest.getId());
        attachment.setVersion(latest == null ? 1 : latest.getVersion() + 1);
        versions.computeIfAbsent(attachment.getId(), id -> new ArrayList<>()).add(attachment);
        data.put(attachment, bytes);
        return attachment;
    }

    /** The latest version. */
    public Attachment getAttachment(long id) {
        List<Attachment> all = versions.get(id);
        return all == null || all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        for (List<Attachment> all : versions.values()) {
            Attachment latest = all.get(all.size() - 1);
            if (latest.getContainer() == content && latest.getFileName().equals(fileName) && !latest.isDeleted()) {
                return latest;
            }
        }
        return null;
    }

    public List<Attachment> getAttachments(ContentEntityObject content) {
        List<Attachment> result = new ArrayList<>();
        for (List<Attachment> all : versions.values()) {
            Attachment latest = all.get(all.size() - 1);
            if (latest.getContainer() == content && !latest.isDeleted()) {
                result.add(latest);
            }
        }
        return result;
    }

    /** All versions, newest first. */
    public List<Attachment> getAllVersions(Attachment attachment) {
        List<Attachment> all = new ArrayList<>(versions.getOrDefault(attachment.getId(), new ArrayList<>()));
        java.util.Collections.reverse(all);
        return all;
    }

    public InputStream getAttachmentData(Attachment attachment) {
        byte[] bytes = data.get(attachment);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public void removeAttachmentFromServer(Attachment attachment) {
        for (Attachment version : versions.getOrDefault(attachment.getId(), new ArrayList<>())) {
            version.setDeleted(true);
        }
    }
}
