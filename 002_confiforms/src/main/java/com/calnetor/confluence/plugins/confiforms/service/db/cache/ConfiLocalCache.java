/*
 * Hands out a map of CachedEntry values that lives for the current servlet request when
 * GeneralUtils.getRequest returns one, and otherwise lives in a ThreadLocal for the current
 * thread. clearCache replaces the thread's map and drops the request's map, and getCache calls it
 * when a request is present while the thread map still holds entries. clearObsolete takes the map
 * from getCache and removes expired entries from it in place.
 */
package com.calnetor.confluence.plugins.confiforms.service.db.cache;

import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import jakarta.servlet.http.HttpServletRequest;

/**
 * This class is established for storing caches.
 */
public class ConfiLocalCache {
	
	/**
	 * Per-thread map used only when no request is present; clearCache leaves an empty map here
	 * rather than null.
	 */
	private static final ThreadLocal<Map<String, CachedEntry>> storageLoadingThreadLocal = new ThreadLocal<Map<String,CachedEntry>>();
	public static final String CF_REQUEST_BOUNDED_CACHE = "cf_request_bounded_cache";
	
	/**
	 * Returns a cache associated with the current thread or request (depending on whether ConfiForms is operating
	 * in user's request, created by browser request, or that is service generated)
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, CachedEntry> getCache() {
		Map<String, CachedEntry> cache = null;
		HttpServletRequest request = GeneralUtils.getRequest();
		if (request != null) {
			// Entries left in the thread map are discarded once a request is seen, and clearCache
			// also removes the request attribute, so the code below builds a fresh request map.
			if (storageLoadingThreadLocal.get() != null && !storageLoadingThreadLocal.get().isEmpty()) {
				clearCache();
			}
			// The attribute is expected to hold the map that this method stored under the same
			// name.
			cache = (Map<String, CachedEntry>) request.getAttribute(CF_REQUEST_BOUNDED_CACHE);
			if (cache == null) {
				ConfiLogger.log("Initializing request based cache...");
				cache = new HashMap<String, CachedEntry>();
				request.setAttribute(CF_REQUEST_BOUNDED_CACHE, cache);
			}
		} else {
			cache = storageLoadingThreadLocal.get();
			if (cache == null) {
				ConfiLogger.log("Initializing thread local based cache (as there is no request in the context, we must be in content extractor)...");
				cache = new HashMap<String, CachedEntry>();
				storageLoadingThreadLocal.set(cache);
			}
		}
		return cache;
	}
	
	public static void clearCache() {
		storageLoadingThreadLocal.remove();
		// An empty map rather than null keeps getCache's isEmpty check from clearing again on
		// every request.
		storageLoadingThreadLocal.set(new HashMap<String, CachedEntry>());
		HttpServletRequest request = GeneralUtils.getRequest();
		if (request != null) {
			request.removeAttribute(CF_REQUEST_BOUNDED_CACHE);
		}
	}
	
	public static void clearObsolete() {
		Map<String, CachedEntry> cache = getCache();
		Set<String> keys = cache.keySet();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Object cachedObject = cache.get(key);
			// The instanceof test also skips null values.
			if (cachedObject instanceof CachedEntry) {
				CachedEntry cachedEntry = (CachedEntry)cachedObject;
				if (cachedEntry != null && cachedEntry.isExpired()) {
					// Removing through the iterator avoids a ConcurrentModificationException from
					// the key set view.
					iterator.remove();
				}
			}
		}
	}
}
