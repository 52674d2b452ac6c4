// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;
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

    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }
}
