// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.beehive;

/** One node, so the cluster's named locks are plain in-process locks. */
public class ClusterLockService {
    private final java.util.Map<String, ClusterLock> locks = new java.util.concurrent.ConcurrentHashMap<>();

    /** The lock of that name (the same lock for the same name). */
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new Named());
    }

    private static class Named extends java.util.concurrent.locks.ReentrantLock implements ClusterLock {
    }
}
