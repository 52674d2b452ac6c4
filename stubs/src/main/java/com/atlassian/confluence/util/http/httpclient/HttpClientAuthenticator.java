// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.http.httpclient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/** Sets up authentication on a client and method before a request, from named properties. */
public abstract class HttpClientAuthenticator {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public abstract void preprocess(HttpClient client, HttpMethod method);

    public abstract String[] getPropertyNames();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
