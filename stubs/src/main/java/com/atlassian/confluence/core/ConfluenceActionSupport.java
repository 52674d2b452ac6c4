// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;

import org.apache.struts2.ActionSupport;

/** Base of the host's actions: the permission manager and user accessor are set by name. */
public class ConfluenceActionSupport extends ActionSupport {
    protected PermissionManager permissionManager;
    protected UserAccessor userAccessor;

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    /** The host's text for a key (the key itself when it has none), {0}-style arguments filled. */
    public static String getTextStatic(String key, Object... arguments) {
        return new com.atlassian.confluence.util.i18n.I18NBeanFactory().getI18NBean().getText(key, arguments);
    }
}
