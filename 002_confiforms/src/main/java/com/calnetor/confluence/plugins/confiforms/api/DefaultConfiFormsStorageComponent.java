/*
 * Implements the storage API as an exported service. Read calls check the content object and form
 * name, then delegate straight to StorageManager, while updateField builds a parameter map and
 * runs a freshly created UpdateAction with it. The collaborators arrive through setters and are
 * kept in fields mainly so they can be handed on to that action. Each public method calls
 * validateParams before anything else, so bad input fails with IllegalArgumentException before
 * storage is touched.
 */
package com.calnetor.confluence.plugins.confiforms.api;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.action.rest.UpdateAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

/**
 * Registered under this bean name and exported as the ConfiFormsStorageComponent interface, so
 * other code obtains it through that interface.
 */
@Named("confiFormsStorageComponent")
@ExportAsService(ConfiFormsStorageComponent.class)
public class DefaultConfiFormsStorageComponent implements ConfiFormsStorageComponent {

    /**
     * The only collaborator the read methods use; every other field below is used only to
     * configure the UpdateAction in updateField.
     */
    private StorageManager storageManager;

    AccessModeCompatService accessModeCompatService;

    PageManager pageManager;

    PermissionManager permissionManager;

    UserAccessor userAccessor;

    XhtmlContent xhtmlUtils;

    UserMacroLibraryManager userMacroLibraryManager;

    FormatSettingsManager formatSettingsManager;

    JiraConnectionManager jiraConnectionManager;

    LocaleManager localeManager;

    TimeZoneManager timeZoneManager;

    I18NBeanFactory i18NBeanFactory;

    AttachmentManager attachmentManager;

    com.atlassian.upm.api.license.PluginLicenseManager licenseManager;

    /**
     * Setters like this one are the injection points; a field stays null until its setter runs,
     * and updateField passes whatever is set, null included, on to the action.
     */
    public void setLicenseManager(com.atlassian.upm.api.license.PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    @Override
    public RegEntry findById(ContentEntityObject contentEntityObject, String formName, String id) {
        validateParams(contentEntityObject, formName);

        return storageManager.findById(contentEntityObject, formName, id);
    }

    @Override
    public String findFieldValueById(ContentEntityObject contentEntityObject, String formName, String id, String fieldName) {
        validateParams(contentEntityObject, formName);

        RegEntry byId = storageManager.findById(contentEntityObject, formName, id);

        // Returns an empty string, not null, when no record matches or fieldName is null; e.g. a
        // missing id gives "", while an existing record and field "status" gives that record's
        // getFieldValue("status").
        return byId == null ? "" : fieldName == null ? "" : byId.getFieldValue(fieldName);
    }

    @Override
    public List<RegEntry> findByAll(ContentEntityObject contentEntityObject, String formName) {
        validateParams(contentEntityObject, formName);

        // Unwraps the entry list from the container object that findAll returns.
        return storageManager.findAll(contentEntityObject, formName).getEntries();
    }

    @Override
    public List<RegEntry> findRecordsByCurrentUser(ContentEntityObject contentEntityObject, String formName) {
        validateParams(contentEntityObject, formName);

        // The username comes from the user bound to the current thread, so the result depends on
        // who is making the call.
        return storageManager.findRecordsByUser(contentEntityObject, formName, AuthenticatedUserThreadLocal.getUsername());
    }

    @Override
    public List<RegEntry> findRecordsByUser(ContentEntityObject contentEntityObject, String formName, String username) {
        validateParams(contentEntityObject, formName);

        return storageManager.findRecordsByUser(contentEntityObject, formName, username);
    }

    @Override
    public void updateField(ContentEntityObject contentEntityObject, String formName, String query, String field, String value) throws Exception {
        validateParams(contentEntityObject, formName);

        // Only the field name must be non-blank; a null or empty value is still allowed through.
        if (StringUtils.isBlank(field)) {
            throw new IllegalArgumentException("Field parameter could not be empty");
        }

        // Mirrors request parameters, with each value a one-element String array: f is the form,
        // pageId the content object's id as text, q the query (the id argument of the interface),
        // and fv joins field and value with a colon, so field "status" and value "done" give
        // "status:done". The query and value go through GeneralUtils.unnullify before being
        // stored.
        Map parameters = new HashMap();
        parameters.put("f", new String[]{formName});
        parameters.put("pageId", new String[]{String.valueOf(contentEntityObject.getId())});
        parameters.put("q", new String[]{GeneralUtils.unnullify(query)});
        parameters.put("fv", new String[]{field + ":" + GeneralUtils.unnullify(value)});

        // The anonymous subclass overrides getParameters so the action reads its input from this
        // map; the map is effectively final, which lets the inner class capture it.
        UpdateAction updateAction = new UpdateAction() {
            @Override
            public Map getParameters() {
                return parameters;
            }
        };
        // The action is created with new, not by the container, so every collaborator must be set
        // here before execute runs.
        updateAction.setAccessModeCompatService(accessModeCompatService);
        updateAction.setStorageManager(storageManager);
        updateAction.setPageManager(pageManager);
        updateAction.setPermissionManager(permissionManager);
        updateAction.setUserAccessor(userAccessor);
        updateAction.setUserMacroLibraryManager(userMacroLibraryManager);
        updateAction.setXhtmlUtils(xhtmlUtils);
        updateAction.setFormatSettingsManager(formatSettingsManager);
        updateAction.setJiraConnectionManager(jiraConnectionManager);
        updateAction.setLocaleManager(localeManager);
        updateAction.setTimeZoneManager(timeZoneManager);
        updateAction.setI18NBeanFactory(i18NBeanFactory);
        updateAction.setAttachmentManager(attachmentManager);
        updateAction.setLicenseManager(licenseManager);
        updateAction.setUserMacroLibraryManager(userMacroLibraryManager);

        // Any exception from the action propagates to the caller through the throws clause.
        updateAction.execute();
    }

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only names alike, so "  " is rejected
     * just as null is.
     */
    private void validateParams(ContentEntityObject contentEntityObject, String formName) {
        if (contentEntityObject == null) {
            throw new IllegalArgumentException("Content entity object could not be empty");
        }
        if (StringUtils.isBlank(formName)) {
            throw new IllegalArgumentException("Form name could not be empty");
        }
    }

}
