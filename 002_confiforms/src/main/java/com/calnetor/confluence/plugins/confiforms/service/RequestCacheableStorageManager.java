package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

/**
 * Request cacheable wrapper around {@link StorageManager} implementation.
 * Stores already loaded entities in attribute HttpServletRequest with name
 * confiforms_request_cache
 *
 * @see StorageManager
 */
public class RequestCacheableStorageManager {

    private final StorageManager storageManager;

    /**
     * Wraps passed instance of {@link StorageManager} into {@link
     * RequestCacheableStorageManager}
     * @param storageManager underlying StorageManager
     */
    public RequestCacheableStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Loads the stored entries matching form name. If they are already present
     * in request-wide cache, the already loaded entries are returned.
     * The returned instance is a copy of the cached one with a reset stop watch.
     * @param contentObject what content object must be searched
     * @param formName what form name should be searched
     * @return FormStorage holding the entries matched by the query.
     * @see StorageManager#findAll(com.atlassian.confluence.core.ContentEntityObject,
     * java.lang.String)
     */
    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return findEntries(contentObject, formName);
    }

    /**
     * Loads an entry by id. If form entry is not yet present in request cache,
     * the entry is loaded from delegated manager and stored into cache
     * @param contentObject what content object must be searched
     * @param formName what form name should be searched
     * @param entryId id of the form entry
     * @param direct if true, then it forces a fetch from the delegated manager
     * without using the request cache
     * @return found instance of RegEntry or null if no entry is matched
     * @see StorageManager#findById(com.atlassian.confluence.core.ContentEntityObject,
     * java.lang.String, java.lang.String)
     */
    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId, boolean direct) {
        if (!direct) {
            List<RegEntry> entries = findEntries(contentObject, formName).getEntries();
            for (RegEntry entry : entries) {
                if (entry.getId().equals(entryId)) {
                    return entry;
                }
            }
        }

        if (contentObject == null || StringUtils.isBlank(entryId)) {
            return null;
        }
        // Per-entry key; it extends the all-entries key with "_" and the id, so the two kinds of
        // entry share one map without clashing.
        final String key = "confiforms_" + contentObject.getId() + "_" + formName + "_" + entryId;
        final Map<String, FormStorage> innerCache = getOrInitCache();
        // A cached per-entry storage answers the lookup even when it is empty, so an id already
        // known to be missing returns null without another call to the delegated manager.
        if (!direct && innerCache.containsKey(key)) {
            final List<RegEntry> entries = innerCache.get(key).getEntries();
            if (!entries.isEmpty()) {
                for (RegEntry entry : entries) {
                    if (entry.getId().equals(entryId)) {
                        return entry;
                    }
                }
            }
            return null;
        }

        final RegEntry formEntry = storageManager.findById(contentObject, formName, entryId);
        if (formEntry != null) {
            // Holds the found entry as a one-element list.
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.nCopies(1, formEntry), 0L, new StopWatch()));
            // Keeps the all-entries storage of this request in step with the fresh entry: the
            // entry with the same id is replaced, or the entry is appended if none matches.
            final String allEntriesKey = "confiforms_" + contentObject.getId() + "_" + formName;
            final Map<String, FormStorage> cache = getOrInitCache();
            final FormStorage formStorage = cache.get(allEntriesKey);
            final List<RegEntry> entries = formStorage == null ? null : formStorage.getEntries();
            boolean replaced = false;
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entryId.equals(entries.get(i).getId())) {
                        entries.set(i, formEntry);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    entries.add(formEntry);
                }
                return formEntry;
            }
        } else {
            // Records the miss as an empty storage so that later non-direct lookups of this id
            // stop at the cached check above.
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.emptyList(), 0L, new StopWatch()));
        }

        return formEntry;
    }

    /**
     * returns flag whether regEntry belongs to user with specified username
     * @param contentObject what content object must be searched
     * @param formName form name of the entry
     * @param regEntry entry to check against
     * @param username username of the expected owner
     * @return true if regEntry is null, unsaved or owned by user with specified
     * username, false otherwise
     */
    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        // A missing or not yet saved entry has no stored owner, so it counts as the user's own.
        if (regEntry == null || regEntry.isUnsaved()) {
            return true;
        }
        // Direct fetch, so ownership is read from the delegated manager rather than from a copy
        // cached earlier in this request.
        final RegEntry browserEntry = findById(contentObject, formName, regEntry.getId(), true);

        return browserEntry != null && browserEntry.isOwnedBy(username);
    }

    private FormStorage findEntries(ContentEntityObject contentObject, String formName) {
        if (contentObject == null) {
            // Nothing is cached for a null content object.
            return FormStorage.createEmpty(formName);
        }

        final String key = "confiforms_" + contentObject.getId() + "_" + formName;
        final Map<String, FormStorage> cache = getOrInitCache();
        FormStorage formStorage = cache.get(key);
        if (formStorage == null) {
            formStorage = storageManager.findAll(contentObject, formName);
            cache.put(key, formStorage);
        }
        // Callers get a copy with its own stop watch, so their timing does not touch the cached
        // instance.
        return formStorage.createCopyWithResetStopWatch();
    }

    @SuppressWarnings("unchecked")
    private Map<String, FormStorage> getOrInitCache() {
        final HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            Map<String, FormStorage> requestBoundCache = (Map<String, FormStorage>) request.getAttribute("confiforms_request_cache");
            if (requestBoundCache == null) {
                // Insertion order is kept, so entries iterate in the order they were cached.
                requestBoundCache = new LinkedHashMap<String, FormStorage>();
                request.setAttribute("confiforms_request_cache", requestBoundCache);
            }
            return requestBoundCache;
        }
        // Outside a request each call gets a new map, so nothing is shared between calls and every
        // lookup reaches the delegated manager.
        return new HashMap<String, FormStorage>();
    }

    void clearCacheFor(ContentEntityObject contentObject, String formName) {
        final HttpServletRequest request = GeneralUtils.getRequest();

        if (request != null && contentObject != null) {
            // The all-entries key is removed together with the per-entry keys ending in "_" and
            // an id.
            String key = "confiforms_" + contentObject.getId() + "_" + formName;

            // cached form storages live in the request-bound cache map, not as separate attributes
            getOrInitCache().keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "_"));
        }
    }
}
