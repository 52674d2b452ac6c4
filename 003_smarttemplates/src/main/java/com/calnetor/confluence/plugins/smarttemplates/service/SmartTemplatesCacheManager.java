/*
 * Keeps transformed template output in a cache built over the host CacheManager: strings go in
 * through addToCache and come back through getContents, which applies a caller-given TTL when the
 * entry is read. The cache is only created in afterPropertiesSet, so that callback must run before
 * any other method is used.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache Manager to run in memory cache for transformed templates
 *
 */
@Component
public class SmartTemplatesCacheManager implements InitializingBean {
    public static final int DEFAULT_TTL = 20;
    private LocalCache cache = null;
    @ComponentImport
    private CacheManager cacheManager;

    @Autowired
    public SmartTemplatesCacheManager(@ComponentImport CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void afterPropertiesSet(){
            this.cache = new LocalCache(cacheManager,"com.calnetor.confluence.plugins.smarttemplates");
    }

    /**
     * Returns null on a miss and on an entry that is null or expired for the given TTL; in the
     * expired case the entry is also removed, so the next call is a plain miss.
     */
    public String getContents(String key, int cacheTTLMinutes)  {
        
        if (cache.containsKey(key)) {
            CacheEntry cacheEntry = cache.get(key);            
            if (cacheEntry != null && !cacheEntry.isExpired(cacheTTLMinutes)) {
                return cacheEntry.getContent();            
            } else {
                cache.remove(key);
            }
        }

        return null;
    }

    public void addToCache(String entryId, String contents) {
        cache.put(entryId, contents);
    }

    public void invalidateCache(String entryId) {
        if (cache.containsKey(entryId)) {
            cache.remove(entryId);
        }
    }
}
