// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search;

public interface ConfluenceIndexer {
    void reIndex(com.atlassian.confluence.core.ContentEntityObject content);
}
