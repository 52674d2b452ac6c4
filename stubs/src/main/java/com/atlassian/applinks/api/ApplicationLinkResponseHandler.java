// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/** Handles the response of a request to a linked application; the plugin implements it. */
public interface ApplicationLinkResponseHandler<R> {
    R handle(Response response) throws ResponseException;

    R credentialsRequired(Response response) throws ResponseException;
}
