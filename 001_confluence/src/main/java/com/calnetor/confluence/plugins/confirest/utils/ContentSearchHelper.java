/*
 * Builds a ContentSearch sorted by modification date, newest first, by calling one of two
 * ContentSearch constructors through reflection. The constructor is chosen from the Confluence
 * version number, so one build works with either constructor form.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.util.GeneralUtil;

import org.apache.commons.lang.reflect.ConstructorUtils;

/**
 * Helper class to set compatibility for different ContentSearch constructors
 */
public class ContentSearchHelper {
    /**
     * Get ContentSearch with right parameters depends on Confluence version
     *
     * @return ISearch
     */
    public static ISearch get(final SearchQuery searchQuery, final int startIndex, final int maxResults) {
        try {
            // Confluence 8.x and later, and 7.20.x versions take no search filter parameter
            final int majorVersion = Integer.parseInt(GeneralUtil.getVersionNumber().split("\\.")[0].trim());
            // For example, "8.1.0" and "7.20.3" use the four-argument form, while "7.19.2" uses
            // the five-argument form.
            if (majorVersion >= 8 || GeneralUtil.getVersionNumber().startsWith("7.20.")) {
                return (ISearch)ConstructorUtils.invokeConstructor(ContentSearch.class, new Object[]{
                        searchQuery,
                        new ModifiedSort(SearchSort.Order.DESCENDING),
                        startIndex,
                        maxResults});
            } else {
                // On older versions the permissions filter class is loaded by name through the
                // query's class loader, and its static getInstance result is passed as the third
                // argument. The class therefore has to be present only on those versions.
                return (ISearch)ConstructorUtils.invokeConstructor(ContentSearch.class, new Object[]{
                        searchQuery,
                        new ModifiedSort(SearchSort.Order.DESCENDING),
                        searchQuery.getClass().getClassLoader()
                                .loadClass("com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter")
                                .getMethod("getInstance")
                                .invoke(null),
                        startIndex,
                        maxResults});
            }
        }catch (Throwable e) {
            // Any failure, such as a non-numeric version, a missing class or no matching
            // constructor, becomes IllegalStateException with the cause attached.
            throw new IllegalStateException("Cannot create content search parameter. ", e);
        }
    }
}
