// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import java.io.InputStream;

/** A file to upload: its stream, name, content type, size and comment. */
public class InputStreamAttachmentResource {
    private final InputStream inputStream;
    private final String filename;
    private final String contentType;
    private final long size;
    private final String comment;

    public InputStreamAttachmentResource(InputStream inputStream, String filename, String contentType, long size, String comment) {
        this.inputStream = inputStream;
        this.filename = filename;
        this.contentType = contentType;
        this.size = size;
        this.comment = comment;
    }

    public InputStream getStreamForReading() {
        return inputStream;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return size;
    }

    public String getComment() {
        return comment;
    }
}
