package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A user named in an entry (owner, creator, a user field), with the details shown and searched.
 */
public class UserFromEntry {
    private final String username;
    private final String userKey;
    private final String fullName;
    private final String email;

    public UserFromEntry(String username, String userKey, String fullName, String email) {
        this.username = username;
        this.userKey = userKey;
        this.fullName = fullName;
        this.email = email;
    }

    public static UserFromEntry create(ConfluenceUser user) {
        return user == null ? null : new UserFromEntry(user.getName(), user.getKey().getStringValue(), user.getFullName(), user.getEmail());
    }

    public String getUsername() {
        return username;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    /** Name, full name and email together, so a filter matches any of them. */
    public String toDetailedString() {
        return username + " " + fullName + " " + email;
    }

    @Override
    public String toString() {
        return username;
    }
}
