/*
 * Sends a GET to a configured web service and wraps the reply as JSON. An application-link config
 * goes through the connection manager with the URL as given. Any other config gets a full URL and
 * uses the HTTP client with the stored credentials, host, domain, headers and timeout. The current
 * time is then stored under the config id.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.atlassian.sal.api.net.Request;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Calls a configured web service: through its application link when it has one, else directly
 * with the configured credentials. The time of the call is kept as the config's last use.
 */
public class WSConnector {

    public static JSONResult query(WSConfig config, String serviceUrl, JiraConnectionManager jiraConnectionManager,
                                   ConfiFormsCacheManager confiFormsCacheManager, int timeout) throws IOException {
        String url = StringUtils.defaultString(serviceUrl);
        String response;
        if (config.isApplink()) {
            response = jiraConnectionManager.sendRequestToService(config.getApplinkName(), url, null, Request.MethodType.GET);
        } else {
            // An absolute http or https URL is used as is. Anything else is appended to the
            // connection URL minus one trailing slash, so a base ending in "/api/" and "/items"
            // give ".../api/items". A null serviceUrl asks for the base itself.
            String fullUrl = url.startsWith("http://") || url.startsWith("https://") ? url : StringUtils.removeEnd(config.getConnectionUrl(), "/") + url;
            response = ConfiFormsHttpClient.makeRequest(fullUrl, null, config.getUsername(), config.getPassword(), config.getHost(),
                    config.getDomain(), "GET", config.getHeaders(), timeout);
        }
        // Reached only when the request did not throw. A null cache manager skips the record.
        if (confiFormsCacheManager != null) {
            confiFormsCacheManager.addToCache(config.getId(), String.valueOf(System.currentTimeMillis()));
        }
        return new JSONResult(response);
    }
}
