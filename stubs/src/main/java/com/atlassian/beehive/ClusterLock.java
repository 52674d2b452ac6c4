// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/** A named lock shared by the cluster's nodes (here: one node). */
public interface ClusterLock extends Lock {
}
