/*
 * Keeps lists of loaded form entries per key in a named host cache, with a time-to-live checked on
 * read. The cache is fetched and emptied in afterPropertiesSet. Before that, reads give null and
 * writes and removals do nothing. Each stored list is wrapped with the time it was stored.
 */
package com.calnetor.confluence.plugins.confiforms.service.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * In-memory cache of the loaded entries of the forms across requests, in a named host cache.
 */
@Component
public class ConfiFormsRegEntriesCacheManager implements InitializingBean {
    private Cache<String, CachedEntries> cache = null;

    @ComponentImport
    private CacheManager cacheManager;

    @Autowired
    public ConfiFormsRegEntriesCacheManager(@ComponentImport CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void afterPropertiesSet() {
        this.cache = cacheManager.getCache("com.calnetor.confluence.plugins.confiforms.entries.cache");
        this.cache.removeAll();
    }

    /**
     * The entries kept under the key, or null. Entries older than cacheTTLMinutes are dropped; a
     * negative TTL keeps them for ever.
     */
    public List<RegEntry> getContents(String key, int cacheTTLMinutes) {
        CachedEntries cached = cache == null ? null : cache.get(key);
        if (cached == null) {
            return null;
        }
        // Works in milliseconds, widened to long. With TTL 5, an entry stored at t and read at t +
        // 360000 is older than t + 60000, so it is removed. TTL 0 drops anything stored before the
        // current millisecond.
        if (cacheTTLMinutes >= 0 && cached.added < System.currentTimeMillis() - cacheTTLMinutes * 60L * 1000L) {
            cache.remove(key);
            return null;
        }
        return cached.entries;
    }

    public void addToCache(String key, List<RegEntry> entries) {
        if (cache != null) {
            cache.put(key, new CachedEntries(entries));
        }
    }

    public void invalidateCache(String key) {
        if (cache != null) {
            cache.remove(key);
        }
    }

    private static final class CachedEntries implements Serializable {
        /**
         * Set when the wrapper is made, that is when addToCache runs.
         */
        private final long added = System.currentTimeMillis();
        private final List<RegEntry> entries;

        private CachedEntries(List<RegEntry> entries) {
            this.entries = entries;
        }
    }
}
