// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's application links, in the order they were added. */
public class ApplicationLinkService {
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }

    public Iterable<ApplicationLink> getApplicationLinks() {
        return new ArrayList<>(links);
    }

    public ApplicationLink getApplicationLink(ApplicationId id) {
        for (ApplicationLink link : links) {
            if (link.getId().equals(id)) {
                return link;
            }
        }
        return null;
    }

    /** The links whose type is of the given kind. */
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        List<ApplicationLink> result = new ArrayList<>();
        for (ApplicationLink link : links) {
            if (type.isInstance(link.getType())) {
                result.add(link);
            }
        }
        return result;
    }

    /** The first link of the given kind. */
    public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
        for (ApplicationLink link : getApplicationLinks(type)) {
            return link;
        }
        return null;
    }
}
