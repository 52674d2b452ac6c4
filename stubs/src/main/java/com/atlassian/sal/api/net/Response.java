// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.net;

import java.net.http.HttpResponse;

/** The response of a request made through the host. */
public class Response {
    private final HttpResponse<String> response;

    public Response(HttpResponse<String> response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.statusCode();
    }

    public String getStatusText() {
        return "HTTP " + response.statusCode();
    }

    public boolean isSuccessful() {
        return response.statusCode() >= 200 && response.statusCode() < 300;
    }

    public String getHeader(String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    public String getResponseBodyAsString() throws ResponseException {
        return response.body();
    }
}
