// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.List;

/** The containers of a transfer, page by page: each next() moves to the following page. */
public class PaginatedContainers {
    private final List<ContainerV1> all;
    private final int pageSize;
    private int from = -1;

    public PaginatedContainers(List<ContainerV1> all, int pageSize) {
        this.all = new ArrayList<>(all);
        this.pageSize = Math.max(1, pageSize);
    }

    /** False when there is no further page. */
    public boolean next() {
        from = from < 0 ? 0 : from + pageSize;
        return from < all.size();
    }

    public List<ContainerV1> getContainers() {
        return from < 0 || from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }
}
