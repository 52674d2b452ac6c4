/*
 * Before each request, puts NTLM credentials built from the username, password, host and domain
 * properties into the HTTP client's state for any host, realm and scheme.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.util.http.httpclient.HttpClientAuthenticator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class NTLMCredentialsAuthenticator extends HttpClientAuthenticator {
	@Override
	public void preprocess(HttpClient client, HttpMethod method) {
		// Preemptive mode is set so the client can send credentials on the first request instead
		// of waiting for a challenge.
		client.getState().setAuthenticationPreemptive(true);
		client.getState().setCredentials(AuthScope.ANY, new NTCredentials(getProperty("username"), getProperty("password"), getProperty("host"), getProperty("domain")));
	}

	@Override
	public String[] getPropertyNames() {
		return new String[] { "username", "password", "domain", "host" };
	}
}
