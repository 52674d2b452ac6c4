// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which users may download which temporary files (by download path). */
public class GateKeeper {
    private final Map<String, Set<String>> keys = new ConcurrentHashMap<>();

    public void addKey(String path, User user) {
        keys.computeIfAbsent(path, p -> ConcurrentHashMap.newKeySet()).add(user == null ? "" : user.getName());
    }

    public boolean isAccessPermitted(String path, User user) {
        return keys.containsKey(path) && keys.get(path).contains(user == null ? "" : user.getName());
    }
}
