// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** String properties of content, in memory. */
public class ContentPropertyManager {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public String getStringProperty(ContentEntityObject content, String key) {
        return properties.get(content.getId() + "/" + key);
    }

    public void setStringProperty(ContentEntityObject content, String key, String value) {
        if (value == null) {
            removeProperty(content, key);
        } else {
            properties.put(content.getId() + "/" + key, value);
        }
    }

    public void removeProperty(ContentEntityObject content, String key) {
        properties.remove(content.getId() + "/" + key);
    }
}
