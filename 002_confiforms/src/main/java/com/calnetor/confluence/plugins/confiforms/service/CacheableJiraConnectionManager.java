/*
 * Wraps a JiraConnectionManager with short-lived entries in the shared map from
 * ConfiLocalCache.getCache(), so repeated lookups of Jira issues, issue counts and Insight objects
 * skip the remote call while an entry lives. Every cache key joins the unnullified app link name,
 * a tag string and the lookup argument, so the same key or JQL under two app links is cached
 * apart. Each read uses an entry only if it exists, is not expired and holds the expected type.
 * Otherwise it calls the wrapped manager and stores the result with a lifetime argument of 60000.
 * preloadIssues fills the same issue entries that getIssue reads, and app link lookups pass
 * straight through.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state besides the wrapped manager; all cached data lives in the map shared through
 * ConfiLocalCache.
 */
public class CacheableJiraConnectionManager {
    /**
     * Tag strings placed between the app link name and the lookup argument when cache keys are
     * built.
     */
    public static final String ISSUES_CACHE_ATTRIBUTENAME = "issuesCache";
    public static final String IO_CACHE_ATTRIBUTENAME = "ioCache";
    public static final String IO_CACHE_BYSCHEMA_ATTRIBUTENAME = "ioCache";
    public static final String ISSUES_COUNT_CACHE_ATTRIBUTENAME = "issuesCountCache";

    private final JiraConnectionManager jiraConnectionManager;;
    
    public CacheableJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }
    
    /**
     * Delegates to lookupIssue, which catches storage failures itself, so this path returns a
     * placeholder issue instead of throwing.
     */
    public JiraIssue getIssue(String appLinkName, String key, Set<String> fields) throws JiraConnectionManager.JiraStorageException {
        return lookupIssue(appLinkName, key, fields);
    }

    /**
     * Example: app link "JIRA" and key "ABC-1" give the cache key "JIRAissuesCacheABC-1". The key
     * is used as given, not upper-cased.
     */
    private JiraIssue lookupIssue(String appLinkName, String key, Set<String> fields) {
        final Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
        final String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + key;
        final CachedEntry cachedEntry = localCache.get(cacheKey);
        
        final JiraIssue cachedIssue = cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof JiraIssue ? (JiraIssue)cachedEntry.get() : null;
        if(cachedIssue != null) {
            ConfiLogger.log("Retrieved Issue, by key = " + key + " from local cache");
            return cachedIssue;
        }
        
        ConfiLogger.log("Loading Jira issue directly, not using cache. Key = "  + key);
        JiraIssue issue = null;
        try {
            issue = jiraConnectionManager.getIssue(appLinkName, key, fields);
            
            ConfiLogger.log("Loaded Jira issue by key = " + key);
            
            // A null result is not cached, so the next call asks Jira again.
            if(issue != null) {                
                localCache.put(cacheKey, CachedEntry.create(issue, 60000));
            }
        } catch(JiraConnectionManager.JiraStorageException e) {
            ConfiLogger.logWarn("Failed to load issue by key = " + key, e);
            // On failure a placeholder built from the key alone is cached for the same lifetime,
            // so a failing key is not requested again until that entry expires.
            issue = JiraIssue.create(key);
            localCache.put(cacheKey, CachedEntry.create(issue, 60000));
        }
        
        return issue;
    }
    
    /**
     * Fetches every issue not yet cached in one JQL query and stores each result where lookupIssue
     * looks for it.
     */
    public void preloadIssues(String appLinkName, Set<String> keys, Set<String> fields) throws JiraConnectionManager.JiraStorageException {
        if(keys == null || keys.isEmpty()) return;
        try { 
            // Edits the caller's own set, which must therefore be mutable: "ABC-1" stays, while
            // "ABC" is dropped because it has no hyphen.
            keys.removeIf(key -> !key.contains("-"));
            
            // The upper-cased copy drives both the cache check and the query, leaving the caller's
            // keys in their own case.
            final List<String> keyCopyUpper = new ArrayList<>();
            for(String key : keys) {
                keyCopyUpper.add(key.toUpperCase());
            }

            final Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
            Iterator<String> iterator = keyCopyUpper.iterator();
            
            while(iterator.hasNext()) {
                String issueKey = iterator.next();
                final String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + issueKey;
                
                // Any present entry counts, even an expired one. Removing through the iterator
                // avoids a ConcurrentModificationException.
                if(localCache.containsKey(cacheKey)) {
                    iterator.remove();
                }
            }
            
            if(!keyCopyUpper.isEmpty()) {
                
                ConfiLogger.log("Pre-loading the Jira issues... Keys count = " + keyCopyUpper.size());
                // Example: keys "ABC-1" and "def-2" produce the JQL "key IN (ABC-1,DEF-2)".
                List<JiraIssue> issues = jiraConnectionManager.getIssues(appLinkName, "key IN (" + StringUtils.join(keyCopyUpper.iterator(), ",") + ")", fields, true);
                
                for(JiraIssue issue : issues) {
                    if(issue != null) {                
                        // Results are stored under the key Jira returns, not under the requested
                        // text.
                        final String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + issue.getKey();
                        localCache.put(cacheKey, CachedEntry.create(issue, 60000));
                    }
                } 
                ConfiLogger.log("Jira issues were pre-loaded. Count = " + issues.size() +  " Keys = " + keyCopyUpper);
            }
        } catch(JiraConnectionManager.JiraStorageException e) {
            // Unlike lookupIssue, a failure here is logged and rethrown to the caller.
            ConfiLogger.log("Jira issues pre-loading has failed. ", e);
            throw e;
        }
    }
    
    public Iterable<ApplicationLink> lookupJiraAppLinks() {
        return jiraConnectionManager.lookupJiraAppLinks();
    }
    
    /**
     * Counts are cached as Integer under the raw JQL text, so queries that differ only in spacing
     * get separate entries.
     */
    public JiraIssues countIssues(String appLinkName, String jql) throws JiraConnectionManager.JiraStorageException {
        int issuesCount = 0;
        try {
            final Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
            final String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_COUNT_CACHE_ATTRIBUTENAME + jql;
            final CachedEntry cachedCountEntry = localCache.get(cacheKey);
            
            if(cachedCountEntry != null && !cachedCountEntry.isExpired() && cachedCountEntry.get() instanceof Integer) {
                issuesCount = Integer.parseInt(cachedCountEntry.get().toString());
            } else {
                issuesCount = jiraConnectionManager.getIssuesCount(appLinkName, jql);
                localCache.put(cacheKey, CachedEntry.create(Integer.valueOf(issuesCount), 60000));
            }
        } catch(Exception e) {
            // Any exception from the cache handling or from the first count leads to one more
            // direct count, which is not cached. An exception from this second call reaches the
            // caller.
            issuesCount = jiraConnectionManager.getIssuesCount(appLinkName, jql);
        }
        return JiraIssues.create(jql, issuesCount);
    }

    public ApplicationLink findAppLink(String appLinkName) {
        return jiraConnectionManager.lookupAppLink(appLinkName);
    }

    /**
     * Follows the same pattern as lookupIssue but without a placeholder: a JiraStorageException
     * propagates, and nothing is cached for a failed or null result.
     */
    public InsightObject getInsightObject(String appLinkName, String id) throws JiraConnectionManager.JiraStorageException {
        final Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
        final String cacheKey = GeneralUtils.unnullify(appLinkName) + IO_CACHE_ATTRIBUTENAME + id;
        final CachedEntry cachedEntry = localCache.get(cacheKey);
        
        final InsightObject cachedIssue = cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof InsightObject ? (InsightObject)cachedEntry.get() : null;
        if(cachedIssue != null) {
            ConfiLogger.log("Retrieved Insight object, by id = " + id + " from local cache");
            return cachedIssue;
        }
        
        ConfiLogger.log("Loading Insight object, id = "  + id);        
        InsightObject io = jiraConnectionManager.getInsightObject(appLinkName, id);
        
        ConfiLogger.log("Loaded Insight object by id = " + id);
        if(io != null) {                
            localCache.put(cacheKey, CachedEntry.create(io, 60000));
        }
        
        return io;
    }

    public List<InsightObject> getInsightObjects(String appLinkName, String objectType) throws JiraConnectionManager.JiraStorageException {
        final Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
        final String cacheKey = GeneralUtils.unnullify(appLinkName) + IO_CACHE_ATTRIBUTENAME + objectType;
        final CachedEntry cachedEntry = localCache.get(cacheKey);
        
        // Only the List type is checked, not its elements. The key uses the same ioCache tag as
        // single objects, with the object type in place of an id.
        final List<InsightObject> cachedIos = cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof List ? (List<InsightObject>)cachedEntry.get() : null;
        if(cachedIos != null) {
            ConfiLogger.log("Retrieved Insight objects, by schema = " + objectType + " from local cache");
            return cachedIos;
        }
        
        ConfiLogger.log("Loading Insight objects, by schema = "  + objectType);        
        List<InsightObject> ios = jiraConnectionManager.getInsightObjectsByObjectType(appLinkName, objectType);
        
        ConfiLogger.log("Loaded Insight objects, by schema = " + objectType + ", count = " + (ios == null ? 0 : ios.size()));
        if(ios != null) {                
            localCache.put(cacheKey, CachedEntry.create(ios, 60000));
        }
        
        return ios;
    }
}
