package com.calnetor.confluence.plugins.confiforms.service.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.calnetor.confluence.plugins.smarttemplates.service.CacheEntry;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * In-memory cache of string contents of the forms (web service responses, the time a data
 * source was last used), in a named host cache.
 */
@Component
public class ConfiFormsCacheManager implements InitializingBean {
    private Cache<String, CacheEntry> cache = null;

    @ComponentImport
    private CacheManager cacheManager;

    @Autowired
    public ConfiFormsCacheManager(@ComponentImport CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void afterPropertiesSet() {
        this.cache = cacheManager.getCache("com.calnetor.confluence.plugins.confiforms.cache");
        this.cache.removeAll();
    }

    /**
     * The contents kept under the id, or null. An entry older than cacheTTLMinutes is dropped; a
     * negative TTL keeps entries for ever.
     */
    public String getContents(String entryId, int cacheTTLMinutes) {
        CacheEntry cacheEntry = cache.get(entryId);
        if (cacheEntry == null) {
            return null;
        }
        if (cacheTTLMinutes >= 0 && cacheEntry.isExpired(cacheTTLMinutes)) {
            cache.remove(entryId);
            return null;
        }
        return cacheEntry.getContent();
    }

    public void addToCache(String entryId, String contents) {
        cache.put(entryId, new CacheEntry(contents));
    }

    public void invalidateCache(String entryId) {
        cache.remove(entryId);
    }
}
