// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.security;

import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.List;

/** The restrictions of one kind ("View" or "Edit") on a page: the users allowed; empty means none. */
public class ContentPermissionSet {
    private final List<UserKey> userKeys = new ArrayList<>();

    public boolean isEmpty() {
        return userKeys.isEmpty();
    }

    public List<UserKey> getUserKeys() {
        return new ArrayList<>(userKeys);
    }

    /** Lifts the restrictions of this kind: every user may again. */
    public void removeAll() {
        userKeys.clear();
    }

    /** The host's side: restricts the page to this user (among the others added). */
    public void addUserKey(UserKey userKey) {
        if (!userKeys.contains(userKey)) {
            userKeys.add(userKey);
        }
    }
}
