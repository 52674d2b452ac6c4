/*
 * Loads form entries for a page and form name through StorageManager, with two cache layers in
 * front of it. The first is a shared cache manager keyed "cf_entries:<pageId>:<form>". The second
 * is a map held in a request attribute, keyed "confiforms_<pageId>_<form>" for whole forms, with
 * "_<entryId>" appended for single entries. findAll checks the shared cache and then calls
 * findEntries, which checks the request map and then storage. findById either scans findAll's
 * result, uses a per-entry record in the request map, or goes straight to storage and merges the
 * fresh entry into the cached form list.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class ResultCacheableStorageManager {
    private final StorageManager storageManager;
    private final ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;
    /**
     * The context's cache manager may be null, in which case only the request-bound map caches
     * anything.
     */
    public ResultCacheableStorageManager(UserServiceContext userServiceContext) {
        this.storageManager = userServiceContext.getStorageManager();
        this.confiFormsRegEntriesCacheManager = userServiceContext.getConfiFormsRegEntriesCacheManager();

    }
    public ResultCacheableStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
        this.confiFormsRegEntriesCacheManager = storageManager.getConfiFormsRegEntriesCacheManager();
    }

    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return findAll(contentObject, formName, true);
    }

    public FormStorage findAll(ContentEntityObject contentObject, String formName, boolean useCache) {
        if (contentObject == null) {
            return FormStorage.createEmpty(formName);
        }
        if (useCache && confiFormsRegEntriesCacheManager != null) {
            List<RegEntry> loadedFromCache = confiFormsRegEntriesCacheManager.getContents(getCacheKey(contentObject, formName), 20);
            // A null or empty cached list counts as a miss. A hit is copied entry by entry so that
            // callers can modify entries without changing the cached ones.
            if (loadedFromCache != null && !loadedFromCache.isEmpty()) {
                List<RegEntry> entries = new ArrayList<>(loadedFromCache);
                entries.replaceAll(RegEntry::createCopy);
                return new FormStorage(formName, contentObject.getId(), entries, 0L, new StopWatch());
            }
        }
        FormStorage formStorage = findEntries(contentObject, formName);
        // Only non-empty results enter the shared cache, and they are stored as copies. Forms with
        // no entries are read from storage again on every call.
        if (useCache && formStorage != null && confiFormsRegEntriesCacheManager != null && !formStorage.isEmpty()) {
            List<RegEntry> entries = new ArrayList<>(formStorage.getEntries());
            entries.replaceAll(RegEntry::createCopy);
            confiFormsRegEntriesCacheManager.addToCache(getCacheKey(contentObject, formName), entries);
        } else if (formStorage != null) {
            List<RegEntry> entries = new ArrayList<>(formStorage.getEntries());
            entries.replaceAll(RegEntry::createCopy);
        }
        return formStorage;
    }

    private static String getCacheKey(ContentEntityObject contentObject, String formName) {
        return getCacheKey(contentObject.getId(), formName);
    }

    /**
     * Example: page 123 and form "f" give "cf_entries:123:f".
     */
    public static String getCacheKey(long pageId, String formName) {
        return "cf_entries:" + pageId + ":" + formName;
    }

    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId, boolean direct) {
        // The non-direct path first scans the possibly cached full list. If nothing matches, it
        // continues to the per-entry lookup below.
        if (!direct) {
            List<RegEntry> entries = findAll(contentObject, formName).getEntries();
            for (RegEntry entry : entries) {
                if (entry.getId().equals(entryId)) {
                    return entry;
                }
            }
        }
        // With a null content object, the scan above sees the empty storage from findAll and finds
        // nothing, so this returns null.
        if (contentObject == null || StringUtils.isBlank(entryId)) {
            return null;
        }
        String key = "confiforms_" + contentObject.getId() + "_" + formName + "_" + entryId;
        Map<String, FormStorage> innerCache = getOrInitCache();
        // A recorded miss (an empty list stored under the per-entry key) also returns null here
        // without querying storage again. Direct lookups skip this check and always read storage.
        if (!direct && innerCache.containsKey(key)) {
            List<RegEntry> entries = innerCache.get(key).getEntries();
            if (!entries.isEmpty()) {
                for (RegEntry entry : entries) {
                    if (entry.getId().equals(entryId)) {
                        return entry;
                    }
                }
            }
            return null;
        }
        RegEntry byId = storageManager.findById(contentObject, formName, entryId);
        if (byId != null) {
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.nCopies(1, byId), 0, new StopWatch()));
            String allEntriesKey = "confiforms_" + contentObject.getId() + "_" + formName;
            Map<String, FormStorage> cache = getOrInitCache();
            // If this request already holds the whole form, the fresh entry replaces the entry
            // with the same id in that list, or is appended to it. Later reads in the same request
            // then see the stored state.
            FormStorage formStorage = cache.get(allEntriesKey);
            List<RegEntry> entries = formStorage == null ? null : formStorage.getEntries();
            boolean replaced = false;
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entryId.equals(entries.get(i).getId())) {
                        entries.set(i, byId);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    entries.add(byId);
                }
            }
        } else {
            // Records the miss so that later non-direct lookups for this id in the same request
            // return null without calling storage.
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.emptyList(), 0, new StopWatch()));
        }
        return byId;
    }

    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        // A null or unsaved entry counts as the user's own. A saved entry is re-read directly, so
        // ownership is checked against the stored record rather than the caller's copy.
        if (regEntry != null && !regEntry.isUnsaved()) {
            RegEntry byId = findById(contentObject, formName, regEntry.getId(), true);

            return byId != null && byId.isOwnedBy(username);
        }
        return true;
    }

    // don't use this method directly
    private FormStorage findEntries(ContentEntityObject contentObject, String formName) {
        if (contentObject == null) {
            return FormStorage.createEmpty(formName);
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        String key = "confiforms_" + contentObject.getId() + "_" + formName;
        Map<String, FormStorage> cache = getOrInitCache();

        FormStorage formStorage = cache.get(key);

        // The request map is used only when it holds a non-empty storage for the form. A non-empty
        // result loaded from storage is cached and returned as a plain copy before the stopwatch
        // is stopped. An empty result is returned with timing attached.
        if (formStorage == null || formStorage.isEmpty()) {
            formStorage = storageManager.findAll(contentObject, formName);
            if (!formStorage.isEmpty()) {
                cache.put(key, formStorage);
                return formStorage.createCopy();
            }
        }
        stopWatch.stop();
        return formStorage.createCopyWithStopWatch(stopWatch);
    }

    @SuppressWarnings("unchecked")
    private Map<String, FormStorage> getOrInitCache() {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            // Every instance shares the same attribute name, so all instances see one map per
            // request.
            Map<String, FormStorage> requestBoundCache = (Map<String, FormStorage>) request.getAttribute("confiforms_request_cache");
            if (requestBoundCache == null) {
                requestBoundCache = new LinkedHashMap<>();
                request.setAttribute("confiforms_request_cache", requestBoundCache);
            }
            return requestBoundCache;
        } else { // no request bound, so nothing is cached
            // The new map is discarded after the call, so puts made without a request have no
            // effect on later calls.
            return new HashMap<>();
        }
    }

    public void clearCacheFor(ContentEntityObject contentObject, String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null && contentObject != null) {
            String key = "confiforms_" + contentObject.getId() + "_" + formName;

            // Only the whole-form key is removed. Per-entry keys with the entryId suffix stay in
            // the request map.
            request.removeAttribute(key);
            // the entries are held in the request bound cache map
            getOrInitCache().remove(key);
        }
        // The shared cache is invalidated even when no request is bound.
        if (confiFormsRegEntriesCacheManager != null && contentObject != null) {
            confiFormsRegEntriesCacheManager.invalidateCache(getCacheKey(contentObject, formName));
        }
    }
}
