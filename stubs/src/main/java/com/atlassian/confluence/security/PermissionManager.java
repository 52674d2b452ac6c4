// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/**
 * Everyone may view; a logged-in user may edit; members of the administrators group may
 * administer.
 */
public class PermissionManager {
    private final UserAccessor userAccessor;

    public PermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        switch (permission) {
            case VIEW:
                return true;
            case EDIT:
                return user != null;
            default:
                return isConfluenceAdministrator(user);
        }
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && userAccessor.hasMembership(UserAccessor.ADMINISTRATORS, user.getName());
    }
}
