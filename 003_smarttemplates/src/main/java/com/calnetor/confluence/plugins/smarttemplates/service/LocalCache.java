package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import java.io.Serializable;

/**
 * Generic local cache of string contents, backed by a named Atlassian cache.
 * The cache is cleared on creation; entries expire according to the ttl given to isExpired.
 */
public class LocalCache implements Serializable
{
    private final Cache<String, CacheEntry> cache;

    LocalCache(CacheManager cacheManager, String cacheName)
    {
        // ".cache" is appended to the name. removeAll empties whatever the named cache already
        // held.
        cache = cacheManager.getCache(cacheName + ".cache");
        cache.removeAll();
    }

    /**
     * Any error from the backing cache counts as a miss and returns null.
     */
    public CacheEntry get(String key)
    {
        try {
            return cache.get(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public CacheEntry put(String key, String contents)
    {
        CacheEntry cacheEntry = new CacheEntry(contents);
        cache.put(key, cacheEntry);
        return cacheEntry;
    }

    public boolean containsKey(String key)
    {
        // The key also has to be readable, so an entry whose get fails counts as absent.
        return cache.containsKey(key) && get(key) != null;
    }

    /**
     * Absent entries count as expired, so callers treat them as needing a reload.
     */
    public boolean isExpired(String key, int ttl)
    {
        if (! containsKey(key)) {
            return true;
        }

        CacheEntry entry = get(key);
        return entry == null || entry.isExpired(ttl);
    }

    public void remove(String key)
    {
        cache.remove(key);
    }


}
