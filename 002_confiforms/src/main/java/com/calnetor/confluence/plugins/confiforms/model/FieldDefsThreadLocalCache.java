/*
 * Caches parsed field-definition lists for a short time, keyed by the source body text and the
 * lazy flag. The cache map is kept as an attribute of the current HTTP request when one is
 * available, and otherwise in a per-thread map. Reads return fresh copies of each definition, so
 * callers may change them without touching the cached list. Every add first sweeps out expired
 * entries, and clearCache drops both the per-thread map and the request attribute.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

public class FieldDefsThreadLocalCache {
    private static final ThreadLocal<Map<String,CachedEntry>> fieldDefsThreadLocal = new ThreadLocal();

    /**
     * Expired or missing entries give null, so the caller must re-parse. Each hit builds a new
     * list of copy() results rather than returning the cached objects.
     */
    public static List<RegEntryDef> get(String body, boolean lazy) {
        Map<String,CachedEntry> cache = getOrInitCache();
        CachedEntry cachedEntry = cache.get(getKey(body, lazy));
        List<RegEntryDef> defs = cachedEntry != null && !cachedEntry.isExpired() ? (List)cachedEntry.get() : null;
        if (defs != null) {
            List<RegEntryDef> clonedDefs = new ArrayList();

            for (RegEntryDef def : defs) {
                clonedDefs.add(def.copy());
            }

            return clonedDefs;
        } else {
            return null;
        }
    }

    private static String getKey(String body, boolean lazy) {
        // A null body is keyed as the empty string. For example, body "x" with lazy true maps to
        // "x_true".
        return (body == null ? "" : body) + "_" + lazy;
    }

    public static void add(String body, boolean lazy, List<RegEntryDef> defs) {
        clearObsolete();
        if (defs != null) {
            // A null defs list is not stored. The expiry argument is handed to CachedEntry, which
            // decides when isExpired turns true.
            getOrInitCache().put(getKey(body, lazy), CachedEntry.create(defs, 60000));
        }

    }

    /**
     * The request attribute takes priority. The thread-local map is only used when
     * GeneralUtils.getRequest returns null, so the two caches never mix within one lookup.
     */
    private static Map<String,CachedEntry> getOrInitCache() {
        Map<String,CachedEntry> cache = null;
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            cache = (Map)request.getAttribute("field-defs-cache");
            if (cache == null) {
                cache = new HashMap();
                request.setAttribute("field-defs-cache", cache);
            }
        }

        if (cache == null) {
            cache = fieldDefsThreadLocal.get();
            if (cache == null) {
                cache = new HashMap();
                fieldDefsThreadLocal.set(cache);
            }
        }

        return cache;
    }

    public static void clearCache() {
        // Installs a fresh empty map for the thread. The request attribute is removed, so the next
        // getOrInitCache on that request creates a new map.
        fieldDefsThreadLocal.remove();
        fieldDefsThreadLocal.set(new HashMap());
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("field-defs-cache");
        }

    }

    public static void clearObsolete() {
        Map<String,CachedEntry> cache = getOrInitCache();
        Set<String> keys = cache.keySet();
        Iterator<String> iterator = keys.iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            CachedEntry cachedEntry = cache.get(key);
            if (cachedEntry != null && cachedEntry.isExpired()) {
                // Removing through the key-set iterator also removes the mapping from the map, and
                // it avoids a concurrent-modification error during the sweep.
                iterator.remove();
            }
        }

    }
}
