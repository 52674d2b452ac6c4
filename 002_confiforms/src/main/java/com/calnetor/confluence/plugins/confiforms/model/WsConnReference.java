package com.calnetor.confluence.plugins.confiforms.model;

/**
 * A field's web service: the id of a web service configuration and the URL (relative to the
 * configured connection) that gives its options.
 */
public class WsConnReference {
    private final String wsConfigId;
    private final String serviceUrl;

    private WsConnReference(String wsConfigId, String serviceUrl) {
        this.wsConfigId = wsConfigId;
        this.serviceUrl = serviceUrl;
    }

    public static WsConnReference create(String wsConfigId, String serviceUrl) {
        return new WsConnReference(wsConfigId, serviceUrl);
    }

    public String getWsConfigId() {
        return wsConfigId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
