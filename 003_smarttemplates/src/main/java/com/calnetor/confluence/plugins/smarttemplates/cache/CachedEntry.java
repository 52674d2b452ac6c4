package com.calnetor.confluence.plugins.smarttemplates.cache;

import java.io.Serializable;

public class CachedEntry<E>  implements Serializable {
    public final static int INFINITE = -1;

    private final long created;
    private final long ttl;
    private final Object cacheObj;

    private CachedEntry(Object cacheObj, long ttl){
        this.cacheObj = cacheObj;
        this.ttl = ttl;
        this.created = System.currentTimeMillis();
    }

    /**
     * Creates new cache entry
     * @param objectToCache object that should be cached
     * @param ttl time to live
     * @return the wrapped cached object
     */
    public static CachedEntry<?> create(Object objectToCache, int ttl){
        return new CachedEntry<>(objectToCache, ttl);
    }

    /**
     * Creates new cache entry that never expires (the same semantics of case ttl == -1)
     * @param objectToCache object that should be cached
     * @return the wrapped cached object
     */
    public static CachedEntry<?> create(Object objectToCache){
        return new CachedEntry<>(objectToCache, CachedEntry.INFINITE);
    }

    public boolean isExpired(){
        if (ttl == INFINITE) {
            return false;
        }
        return created + ttl < System.currentTimeMillis();
    }

    public Object get(){
        return cacheObj;
    }
}
