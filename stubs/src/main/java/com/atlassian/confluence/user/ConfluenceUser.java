// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class ConfluenceUser implements User {
    private final String name;
    private String fullName;
    private String email;

    /**
     * Full name and email are derived from the name here, where the host stores them per user.
     */
    public ConfluenceUser(String name) {
        this.name = name;
        this.fullName = name;
        this.email = name + "@localhost";
    }

    public String getName() {
        return name;
    }

    public com.atlassian.sal.api.user.UserKey getKey() {
        return new com.atlassian.sal.api.user.UserKey(name);
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }
}
