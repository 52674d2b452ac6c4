// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

/** By last change; the host's pages have no dates, so newer ids count as later changes. */
public class ModifiedSort implements SearchSort {
    private final Order order;

    public ModifiedSort(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
