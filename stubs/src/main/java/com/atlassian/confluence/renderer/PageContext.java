// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.HashMap;
import java.util.Map;

public class PageContext {
    private final ContentEntityObject entity;
    private String outputType = "display";
    private String outputDeviceType = "desktop";
    private String baseUrl;
    private String attachmentsPath;
    private final Map<Object, Object> params = new HashMap<>();

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getOutputDeviceType() {
        return outputDeviceType;
    }

    public void setOutputDeviceType(String outputDeviceType) {
        this.outputDeviceType = outputDeviceType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAttachmentsPath() {
        return attachmentsPath;
    }

    public void setAttachmentsPath(String attachmentsPath) {
        this.attachmentsPath = attachmentsPath;
    }

    public Map<Object, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "PageContext{entity=" + entity + ", outputType=" + outputType + "}";
    }

    public PageContext() {
        this(null);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    public Object getParam(Object key) {
        return params.get(key);
    }
}
