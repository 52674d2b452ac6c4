/*
 * Keeps a map of CachedEntry values for the current unit of work. When a servlet request is in
 * context, the map is stored as a request attribute; otherwise it is stored in a thread-local.
 * getCache picks the store and creates an empty map on first use, clearCache resets both stores,
 * and clearObsolete prunes expired entries from whichever map getCache returns.
 */
package com.calnetor.confluence.plugins.confirest.utils.cache;

import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfiLocalCache {
    private static final ThreadLocal<Map<String, CachedEntry>> storageLoadingThreadLocal = new ThreadLocal<>();
    public static final String CF_REQUEST_BOUNDED_CACHE = "cf_request_bounded_cache";

    @SuppressWarnings("unchecked")
    public static Map<String, CachedEntry> getCache() {
        Map<String, CachedEntry> cache = null;
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            // A non-empty thread-local map left over from work done without a request triggers
            // clearCache. That also removes the request attribute, so the request map below is
            // rebuilt empty.
            if(storageLoadingThreadLocal.get() != null && !storageLoadingThreadLocal.get().isEmpty())
                clearCache();
            cache = (Map<String, CachedEntry>) request.getAttribute(CF_REQUEST_BOUNDED_CACHE);
            if(cache == null){
                ConfiDocLogger.log("Initializing request based cache...");
                cache = new HashMap<String, CachedEntry>();
                request.setAttribute(CF_REQUEST_BOUNDED_CACHE, cache);
            }
        }else{
            // Without a request, the map lasts across calls on the same thread until clearCache
            // replaces it.
            cache = storageLoadingThreadLocal.get();
            if(cache == null) {
                ConfiDocLogger.log("Initializing thread local based cache " +
                        "(as there is no request in the context, we must be in content extractor)...");
                cache = new HashMap<String, CachedEntry>();
                storageLoadingThreadLocal.set(cache);
            }
        }
        return cache;
    }

    public static void clearCache(){
        // The thread-local is replaced with a new empty map rather than removed, so the next
        // getCache without a request reuses it instead of creating one.
        storageLoadingThreadLocal.set(new HashMap<String, CachedEntry>());
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute(CF_REQUEST_BOUNDED_CACHE);
        }
    }

    public static void clearObsolete() {
        Map<String, CachedEntry> cache = getCache();
        Set<String> keys = cache.keySet();
        // Entries are removed through the key-set iterator, which changes the map itself; calling
        // cache.remove inside this loop would raise ConcurrentModificationException.
        for(Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ){
            String key = iterator.next();
            CachedEntry cachedEntry = cache.get(key);
            // Null values are kept; only entries that report themselves expired are dropped.
            if(cachedEntry != null && cachedEntry.isExpired()){
                iterator.remove();
            }
        }
    }
}
