// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One HTTP request to the linked application, sent as the link (the link is trusted). */
public class ApplicationLinkRequest {
    private final Request.MethodType methodType;
    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private int timeout = 60000;

    ApplicationLinkRequest(Request.MethodType methodType, URI uri) {
        this.methodType = methodType;
        this.uri = uri;
    }

    public ApplicationLinkRequest setRequestBody(String body) {
        this.body = body;
        return this;
    }

    public ApplicationLinkRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApplicationLinkRequest setSoTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /** The response body; a status of 400 or more is a ResponseException carrying the body. */
    public String execute() throws ResponseException {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(methodType.name());
            connection.setReadTimeout(timeout);
            headers.forEach(connection::setRequestProperty);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new ResponseException("Request to " + uri + " failed with status " + status + ": " + text);
            }
            return text;
        } catch (IOException e) {
            throw new ResponseException("Request to " + uri + " failed: " + e.getMessage(), e);
        }
    }
}
