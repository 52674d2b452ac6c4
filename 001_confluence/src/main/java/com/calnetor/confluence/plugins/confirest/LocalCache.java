/*
 * Wraps a named Atlassian cache of FileWrapper results keyed by ConfiDocConfig, filling misses
 * through a CacheLoader supplied by the caller. Entries expire 30 minutes after being written, and
 * at most 20 are kept. The cache name gets a ".cache" suffix, and get wraps each result in a
 * CacheEntry.
 */
package com.calnetor.confluence.plugins.confirest;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class LocalCache implements Serializable
{
    public interface CacheLoader
    {
        FileWrapper load(ConfiDocConfig config);
    }

    private final Cache<ConfiDocConfig, FileWrapper> cache;

    LocalCache(CacheManager cacheManager, String cacheName, CacheLoader cacheLoader)
    {
        this.cache = cacheManager.getCache(
                cacheName + ".cache",
                new ConfiDocContentCacheLoader(cacheLoader),
                new CacheSettingsBuilder().expireAfterWrite(30, TimeUnit.MINUTES).maxEntries(20).build()
        );
    }

    public CacheEntry get(ConfiDocConfig config)
    {
        // On a miss the cache calls the loader; keys are matched by ConfiDocConfig's equals and
        // hashCode.
        return new CacheEntry((Serializable) cache.get(config));
    }

    /**
     * Adapts the plugin's one-method loader to the Atlassian CacheLoader interface that getCache
     * requires.
     */
    private static class ConfiDocContentCacheLoader implements com.atlassian.cache.CacheLoader<ConfiDocConfig, FileWrapper> {
        private final CacheLoader cacheLoader;

        ConfiDocContentCacheLoader(CacheLoader cacheLoader)
        {
            this.cacheLoader = cacheLoader;
        }

        @Override
        public FileWrapper load(@Nonnull ConfiDocConfig config)
        {
            return cacheLoader.load(config);
        }
    }
}
