/*
 * Keeps Confluence content properties behind a small in-memory write-through cache keyed by the
 * content id followed directly by the property key. Writes update the cache and then the property
 * store; reads return a cached value younger than one second, otherwise drop the stale entry and
 * read from the store. Removal clears both the cache and the store. Once the cache holds more than
 * MAX_ENTRIES_IN_CACHE entries, the oldest-inserted one is dropped before each write.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiContentPropertyManager {
    /**
     * Eviction runs only when the size exceeds this value, so the cache can hold up to 21 entries:
     * a write at size 21 evicts one entry and then adds one.
     */
    public static final int MAX_ENTRIES_IN_CACHE = 20;

    ContentPropertyManager contentPropertyManager;
    ConfiFormsAppSettingsManager confiFormsAppSettingsManager;

    @Autowired
    public ConfiContentPropertyManager(@ComponentImport ContentPropertyManager contentPropertyManager,
                                       @Autowired ConfiFormsAppSettingsManager confiFormsAppSettingsManager) {
        this.contentPropertyManager = contentPropertyManager;
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    /**
     * Insertion order makes the first key the oldest one inserted, although re-putting an existing
     * key keeps its old position. setTextProperty also locks on this map so that the size check,
     * the eviction and the put happen as one step.
     */
    private final Map<String, CachedStorage> cache = Collections.synchronizedMap(new LinkedHashMap<>());

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    public void setConfiFormsAppSettingsManager(ConfiFormsAppSettingsManager confiFormsAppSettingsManager) {
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    public void setTextProperty(ContentEntityObject contentObject, String key, String value) {
        synchronized (cache) {
            if (cache.size() > MAX_ENTRIES_IN_CACHE) {
                String firstKey = cache.keySet().iterator().next();
                cache.remove(firstKey);
            }
            // Example: content id "42" and key "f" give cache key "42f".
            cache.put(contentObject.getIdAsString() + key, new CachedStorage(value));
        }
        // With no property manager only the cache is updated, so the value lasts for at most one
        // second.
        if (contentPropertyManager != null) {
            contentPropertyManager.setStringProperty(contentObject, key, value);
        }
    }

    public String getTextProperty(ContentEntityObject contentObject, String key) {
        CachedStorage value = cache.get(contentObject.getIdAsString() + key);
        // A value older than 1000 ms is treated as absent and falls through to the store.
        boolean obsolete = (value != null && value.isObsolete());
        if (value != null && !obsolete) {
            return value.getContent();
        } else {
            // remove this value if it's expired
            if (obsolete) {
                cache.remove(contentObject.getIdAsString() + key);
            }
            // With no property manager a cache miss yields an empty string, not null.
            return contentPropertyManager != null ? contentPropertyManager.getStringProperty(contentObject, key) : "";
        }
    }

    public void removeProperty(ContentEntityObject contentObject, String key) {
        cache.remove(contentObject.getIdAsString() + key);
        if (contentPropertyManager != null) {
            contentPropertyManager.removeProperty(contentObject, key);
        }
    }

    public boolean isExpired(String serverId) {
        return false;
    }

    private static class CachedStorage {
        private final long when = System.currentTimeMillis();
        private final String content;

        public CachedStorage(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        /**
         * Example: an entry created at t=5000 ms is still fresh at 6000 and obsolete at 6001.
         */
        public boolean isObsolete() {
            return (System.currentTimeMillis() - when) > 1000;
        }
    }
}
