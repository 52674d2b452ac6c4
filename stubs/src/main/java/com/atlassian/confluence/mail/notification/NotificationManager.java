// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The watchers of each content (by content id), in memory. */
public class NotificationManager {
    private final Map<Long, Set<String>> watchers = new ConcurrentHashMap<>();

    public void addContentNotification(User user, ContentEntityObject content) {
        watchers.computeIfAbsent(content.getId(), id -> ConcurrentHashMap.newKeySet()).add(user.getName());
    }

    public void removeContentNotification(User user, ContentEntityObject content) {
        Set<String> names = watchers.get(content.getId());
        if (names != null) {
            names.remove(user.getName());
        }
    }

    /** The host's side: whether the user watches the content. */
    public boolean isWatchingContent(User user, ContentEntityObject content) {
        return user != null && watchers.getOrDefault(content.getId(), Set.of()).contains(user.getName());
    }
}
