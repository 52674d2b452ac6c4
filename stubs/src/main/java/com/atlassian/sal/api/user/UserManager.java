// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.List;

/** The users and groups of the host, as SAL shows them: read from the host's user accessor. */
public class UserManager {
    private final UserAccessor userAccessor;

    public UserManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** The names of the groups starting with the prefix, sorted, from startIndex on, at most maxResults. */
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        List<String> names = new ArrayList<>();
        for (String name : userAccessor.getAllGroupNames()) {
            if (name.startsWith(prefix == null ? "" : prefix)) {
                names.add(name);
            }
        }
        return names.subList(Math.min(startIndex, names.size()), (int) Math.min((long) startIndex + maxResults, names.size()));
    }
}
