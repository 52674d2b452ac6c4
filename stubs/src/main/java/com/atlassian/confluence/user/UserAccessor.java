// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Users and groups of the host, in memory. */
public class UserAccessor {
    public static final String ADMINISTRATORS = "confluence-administrators";
    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    /**
     * Keys equal user names in this stub, but the host's user keys are separate ids.
     */
    public ConfluenceUser getUserByKey(com.atlassian.sal.api.user.UserKey key) {
        return key == null ? null : getUserByName(key.getStringValue());
    }

    public ConfluenceUser createUser(String name) {
        return users.computeIfAbsent(name, ConfluenceUser::new);
    }

    /**
     * Always false in this stub, where the host can answer true.
     */
    public boolean isSuperUser(User user) {
        return false;
    }

    /**
     * A group exists here only once a member is added, but the host also keeps empty groups.
     */
    public Group getGroup(String name) {
        return groups.containsKey(name) ? new Group(name) : null;
    }

    public void addMembership(String groupName, String userName) {
        groups.computeIfAbsent(groupName, g -> ConcurrentHashMap.newKeySet()).add(userName);
    }

    public boolean hasMembership(String groupName, String userName) {
        return groups.containsKey(groupName) && groups.get(groupName).contains(userName);
    }

    public List<String> getGroupNamesForUserName(String userName) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
            if (group.getValue().contains(userName)) {
                names.add(group.getKey());
            }
        }
        return names;
    }

    public ConfluenceUser getUser(String name) {
        return getUserByName(name);
    }

    public List<String> getGroupNames(User user) {
        return user == null ? new ArrayList<>() : getGroupNamesForUserName(user.getName());
    }

    /** The names of all groups, sorted. */
    public List<String> getAllGroupNames() {
        List<String> names = new ArrayList<>(groups.keySet());
        names.sort(null);
        return names;
    }
}
