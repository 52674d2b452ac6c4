/*
 * Supplies a string-keyed map of CachedEntry objects, scoped to the current HTTP request when
 * there is one and to the current thread otherwise. getCache picks the scope and creates the map
 * lazily. clearCache empties both scopes, and clearObsolete drops entries whose time to live has
 * passed. The map is a plain, unsynchronized HashMap.
 */
package com.calnetor.confluence.plugins.smarttemplates.cache;

import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfiLocalCache {
    /**
     * Fallback store for code running without a request. Once set on a thread, it stays until
     * clearCache replaces it.
     */
    private static final ThreadLocal<Map<String, CachedEntry>> storageLoadingThreadLocal = new ThreadLocal<>();
    public static final String SMARTTEMPLATES_REQUEST_BOUNDED_CACHE = "st_request_bounded_cache";

    @SuppressWarnings("unchecked")
    public static Map<String, CachedEntry> getCache() {
        Map<String, CachedEntry> cache = null;
        HttpServletRequest request = AppActionContext.getRequest();
        if (request != null) {
            if(storageLoadingThreadLocal.get() != null && !storageLoadingThreadLocal.get().isEmpty()) {
                // Leftover thread-local entries reset both caches before the request-bound one is used.
                ConfiLocalCache.clearCache();
            }
            // The map is stored as a request attribute, so it goes away with the request and is
            // shared by every getCache call made within it.
            cache = (Map<String, CachedEntry>) request.getAttribute(SMARTTEMPLATES_REQUEST_BOUNDED_CACHE);
            if (cache == null) {
                ConfiLogger.log("Initializing request based cache...");
                cache = new HashMap<>();
                request.setAttribute(SMARTTEMPLATES_REQUEST_BOUNDED_CACHE, cache);
            }
        } else {
            cache = storageLoadingThreadLocal.get();
            if (cache == null) {
                ConfiLogger.log("Initializing thread local based cache (as there is no request in the context, we must be in content extractor)...");
                cache = new HashMap<>();
                storageLoadingThreadLocal.set(cache);
            }
        }
        return cache;
    }

    public static void clearCache() {
        // Afterwards the thread-local holds an empty map rather than null. The non-empty check in
        // getCache stays false until something is cached outside a request.
        storageLoadingThreadLocal.remove();
        storageLoadingThreadLocal.set(new HashMap<>());
        HttpServletRequest request = AppActionContext.getRequest();
        if (request != null) {
            request.removeAttribute(SMARTTEMPLATES_REQUEST_BOUNDED_CACHE);
        }
    }

    public static void clearObsolete() {
        Map<String, CachedEntry> cache = getCache();
        CachedEntry cachedEntry;
        Set<String> keys = cache.keySet();
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // cache.remove inside the loop would raise.
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            cachedEntry = cache.get(key);
            if (cachedEntry != null && cachedEntry.isExpired())
                iterator.remove();
        }
    }
}
