// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Makes requests to a link; a relative URL is taken from the link's RPC URL. */
public class ApplicationLinkRequestFactory {
    private final ApplicationLink link;

    ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        // Characters a URI cannot hold (spaces, quotes, non-ASCII) go out percent-encoded, as an HTTP client sends them.
        url = Pattern.compile("[^!-~]|[\"<>\\\\^`{|}]").matcher(url).replaceAll(c -> URLEncoder.encode(c.group(), StandardCharsets.UTF_8).replace("+", "%20"));
        URI uri = URI.create(url);
        if (!uri.isAbsolute()) {
            String base = link.getRpcUrl().toString();
            uri = URI.create((base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (url.startsWith("/") ? "" : "/") + url);
        }
        return new ApplicationLinkRequest(methodType, uri.toString());
    }

    public ApplicationLink getApplicationLink() {
        return link;
    }
}
