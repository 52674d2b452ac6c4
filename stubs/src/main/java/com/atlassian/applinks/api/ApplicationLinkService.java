// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The application links of the host, in memory; the first of a type is its primary link. */
public class ApplicationLinkService {
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }

    public Iterable<ApplicationLink> getApplicationLinks() {
        return new ArrayList<>(links);
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        List<ApplicationLink> result = new ArrayList<>();
        for (ApplicationLink link : links) {
            if (type.equals(link.getType())) {
                result.add(link);
            }
        }
        return result;
    }

    public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
        for (ApplicationLink link : links) {
            if (type.equals(link.getType())) {
                return link;
            }
        }
        return null;
    }
}
