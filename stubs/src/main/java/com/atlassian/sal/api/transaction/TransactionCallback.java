// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.transaction;

/** Work to run in a transaction. */
@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
