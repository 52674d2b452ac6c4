// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The spaces of the host; a space is created on first use of its key. */
public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public Space getOrCreateSpace(String key) {
        return spaces.computeIfAbsent(key, k -> new Space(k, k));
    }

    public java.util.List<Space> getAllSpaces() {
        return new java.util.ArrayList<>(spaces.values());
    }

    private final Map<String, java.util.List<com.atlassian.user.User>> spaceAdmins = new ConcurrentHashMap<>();

    /** The host's side: makes the user an administrator of the space. */
    public void addSpaceAdmin(Space space, com.atlassian.user.User user) {
        spaceAdmins.computeIfAbsent(space.getKey(), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(user);
    }

    public java.util.List<com.atlassian.user.User> getSpaceAdmins(Space space) {
        return new java.util.ArrayList<>(space == null ? java.util.List.of() : spaceAdmins.getOrDefault(space.getKey(), java.util.List.of()));
    }
}
