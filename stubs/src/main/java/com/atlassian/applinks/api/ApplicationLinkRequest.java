// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A request to a linked application, sent over HTTP when executed. */
public class ApplicationLinkRequest implements Request {
    private final MethodType method;
    private final String url;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String body;
    private List<RequestFilePart> files;
    private int connectionTimeout = 30000;
    private int soTimeout = 30000;

    public ApplicationLinkRequest(MethodType method, String url) {
        this.method = method;
        this.url = url;
    }

    public ApplicationLinkRequest setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
        return this;
    }

    public ApplicationLinkRequest setSoTimeout(int millis) {
        this.soTimeout = millis;
        return this;
    }

    public ApplicationLinkRequest addHeader(String name, String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        return this;
    }

    public ApplicationLinkRequest setHeader(String name, String value) {
        headers.put(name, new ArrayList<>(List.of(value)));
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public ApplicationLinkRequest setRequestBody(String body) {
        this.body = body;
        return this;
    }

    public ApplicationLinkRequest setEntity(Object entity) {
        this.body = entity == null ? null : entity.toString();
        return this;
    }

    public ApplicationLinkRequest setFiles(List<RequestFilePart> files) {
        this.files = files;
        return this;
    }

    public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
        try {
            // Here the socket timeout limits the wait for the whole response through
            // HttpRequest.timeout, whereas SAL's setSoTimeout sets a read timeout on the socket.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(soTimeout));
            HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.noBody();
            if (files != null && !files.isEmpty()) {
                String boundary = UUID.randomUUID().toString();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (RequestFilePart part : files) {
                    // Each file part is sent as application/octet-stream under the file's own
                    // name; SAL's RequestFilePart also carries a content type and a file name,
                    // which this stub does not use.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getParameterName()
                            + "\"; filename=\"" + part.getFile().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write(Files.readAllBytes(part.getFile().toPath()));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                publisher = HttpRequest.BodyPublishers.ofByteArray(out.toByteArray());
                setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else if (body != null) {
                publisher = HttpRequest.BodyPublishers.ofString(body);
            }
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    builder.header(header.getKey(), value);
                }
            }
            builder.method(method.name(), publisher);
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectionTimeout)).build();
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 401 ? handler.credentialsRequired(new Response(response)) : handler.handle(new Response(response));
        } catch (IOException e) {
            throw new ResponseException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResponseException(e.getMessage(), e);
        }
    }

    /** The response body; a status of 400 or more is a ResponseException carrying the body. */
    public String execute() throws ResponseException {
        return execute(new ApplicationLinkResponseHandler<String>() {
            public String handle(Response response) throws ResponseException {
                if (response.getStatusCode() >= 400) {
                    throw new ResponseException("Request to " + url + " failed with status " + response.getStatusCode() + ": " + response.getResponseBodyAsString());
                }
                return response.getResponseBodyAsString();
            }

            public String credentialsRequired(Response response) throws ResponseException {
                return handle(response);
            }
        });
    }
}
