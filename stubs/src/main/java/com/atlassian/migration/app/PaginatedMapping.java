// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The id mappings (server id to cloud id) of one namespace, page by page: each next() moves to the following page. */
public class PaginatedMapping {
    private final List<Map.Entry<String, String>> all;
    private final int pageSize;
    private int from = -1;

    public PaginatedMapping(Map<String, String> all, int pageSize) {
        this.all = new ArrayList<>(new LinkedHashMap<>(all).entrySet());
        this.pageSize = Math.max(1, pageSize);
    }

    /** False when there is no further page. */
    public boolean next() {
        from = from < 0 ? 0 : from + pageSize;
        return from < all.size();
    }

    public Map<String, String> getMapping() {
        Map<String, String> page = new LinkedHashMap<>();
        for (int i = Math.max(0, from); from >= 0 && i < Math.min(all.size(), from + pageSize); i++) {
            page.put(all.get(i).getKey(), all.get(i).getValue());
        }
        return page;
    }
}
