/*
 * Declares an HTTP client authenticator with username, password, domain and host properties, while
 * its preprocess hook leaves the client and method unchanged.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.util.http.httpclient.HttpClientAuthenticator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public class DigestAuthenticator extends HttpClientAuthenticator {
    @Override
    public void preprocess(HttpClient client, HttpMethod method) {
    }

    @Override
    public String[] getPropertyNames() {
        return new String[] { "username", "password", "domain", "host" };
    }
}
