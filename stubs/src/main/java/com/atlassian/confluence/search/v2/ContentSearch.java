// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

/** A search over content: a query, a sort and a page of results; also built with {@link #builder()}. */
public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SearchQuery getQuery() {
        return query;
    }

    public SearchSort getSort() {
        return sort;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }

    public static class Builder {
        private SearchQuery query;
        private int startOffset;
        private int limit = Integer.MAX_VALUE;

        public Builder query(SearchQuery query) {
            this.query = query;
            return this;
        }

        public Builder startOffset(int startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public ContentSearch build() {
            return new ContentSearch(query, null, startOffset, limit);
        }
    }
}
