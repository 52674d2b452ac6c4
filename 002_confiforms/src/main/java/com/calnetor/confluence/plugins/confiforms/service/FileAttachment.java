package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.pages.Attachment;

import java.io.File;

/**
 * An attachment together with a local copy of its bytes, to send it on (upload to a web service
 * or to Jira).
 */
public class FileAttachment {
    private final File file;
    private final Attachment attachment;

    public FileAttachment(File file, Attachment attachment) {
        this.file = file;
        this.attachment = attachment;
    }

    public File getFile() {
        return file;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
