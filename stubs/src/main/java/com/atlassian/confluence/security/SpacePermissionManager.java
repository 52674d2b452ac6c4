// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.List;

/** Every space is open to view for everyone; other space permissions need a logged-in user. */
public class SpacePermissionManager {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";

    public boolean hasPermission(String permission, Space space, User user) {
        return VIEWSPACE_PERMISSION.equals(permission) || user != null;
    }

    public boolean hasAllPermissions(List<String> permissions, Space space, User user) {
        for (String permission : permissions) {
            if (!hasPermission(permission, space, user)) {
                return false;
            }
        }
        return true;
    }
}
