/*
 * Wraps Confluence's ContentSearch builder in one static call that turns a query, a start offset
 * and a result limit into an ISearch ready to run.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;

public class ContentSearchHelper {

    public static ISearch get(SearchQuery query, int startIndex, int limit, boolean withPermissionsCheck) {
        return ContentSearch.builder()
                .query(query)
                .startOffset(startIndex)
                .limit(limit)
                .build();
    }
}
