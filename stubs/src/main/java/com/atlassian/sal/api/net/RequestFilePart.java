// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.net;

import java.io.File;

/** A file sent as one part of a multipart request. */
public class RequestFilePart {
    private final File file;
    private final String parameterName;

    public RequestFilePart(File file, String parameterName) {
        this.file = file;
        this.parameterName = parameterName;
    }

    public File getFile() {
        return file;
    }

    public String getParameterName() {
        return parameterName;
    }
}
