// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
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

    protected com.atlassian.confluence.languages.LocaleManager localeManager;
    protected com.atlassian.confluence.util.i18n.I18NBeanFactory i18NBeanFactory;

    public void setLocaleManager(com.atlassian.confluence.languages.LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public com.atlassian.confluence.languages.LocaleManager getLocaleManager() {
        return localeManager;
    }

    public void setI18NBeanFactory(com.atlassian.confluence.util.i18n.I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    protected com.atlassian.confluence.setup.settings.SettingsManager settingsManager;

    public void setSettingsManager(com.atlassian.confluence.setup.settings.SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /** The text for the key (the key itself when there is none), {0}-style arguments filled. */
    @Override
    public String getText(String key) {
        return getTextStatic(key);
    }

    public String getText(String key, Object[] args) {
        return getTextStatic(key, args);
    }

    /** An action error of the text for the key, arguments filled. */
    public void addActionError(String key, Object... args) {
        addActionError(getText(key, args));
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    /** The host's text for a key (the key itself when it has none), {0}-style arguments filled. */
    public static String getTextStatic(String key, Object... arguments) {
        return new com.atlassian.confluence.util.i18n.I18NBeanFactory().getI18NBean().getText(key, arguments);
    }
}
