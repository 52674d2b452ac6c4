// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static String getUsername() {
        return USER.get() == null ? null : USER.get().getName();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static ConfluenceUser getUser() {
        return USER.get();
    }

    public static boolean isAnonymousUser() {
        return USER.get() == null;
    }
}
