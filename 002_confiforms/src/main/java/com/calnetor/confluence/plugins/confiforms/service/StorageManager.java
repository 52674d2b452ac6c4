package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the forms' data: the entries of each form (in a content property of the form's storage
 * page), the data source, variable and web service configurations (in Bandana), and the host
 * services the forms use. The host sets the services by name.
 */
public class StorageManager {
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private PermissionManager permissionManager;
    private UserAccessor userAccessor;
    private LabelManager labelManager;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TransactionTemplate transactionTemplate;
    private ConfiFormsSettingsManager confiFormsSettingsManager;

    /** The spaces the current user may view, sorted by name. */
    public List<Space> findUserSpaces() {
        List<Space> spaces = new ArrayList<>();
        if (spaceManager != null) {
            for (Space space : spaceManager.getAllSpaces()) {
                if (permissionManager == null || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                    spaces.add(space);
                }
            }
            spaces.sort((s1, s2) -> String.valueOf(s1.getName()).compareToIgnoreCase(String.valueOf(s2.getName())));
        }
        return spaces;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public ConfiFormsSettingsManager getConfiFormsSettingsManager() {
        return confiFormsSettingsManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }
}
