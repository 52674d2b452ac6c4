/*
 * An immutable bundle of one form page and the host services, built in one call and read back
 * through getters that return the stored references. No constructor argument is checked, so a null
 * is kept; only the time zone, user macro and cache getters guard against a null service. The
 * export servlet builds a new context for each request from its injected services and passes it to
 * the MacroUtils, GeneralUtils and StorageManager calls.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;

import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

/**
 * What the forms' code needs while it works for a user on a form page: the form page and the
 * host services, handed around together.
 */
public class UserServiceContext {
    /**
     * The page and form the context serves; the export servlet sets it with
     * ConfiFormsPage.create(page, formName).
     */
    private final ConfiFormsPage confiFormsPage;
    private final PageManager pageManager;
    private final StorageManager storageManager;
    private final XhtmlContent xhtmlUtils;
    private final FormatSettingsManager formatSettingsManager;
    private final JiraConnectionManager jiraConnectionManager;
    private final LocaleManager localeManager;
    /**
     * May be null, in which case both time zone getters fall back to the JVM default zone.
     */
    private final TimeZoneManager timeZoneManager;
    private final I18NBeanFactory i18NBeanFactory;
    private final AttachmentManager attachmentManager;
    /**
     * May be null, in which case getUserMacroLibraryMacros gives an empty map rather than failing.
     */
    private final UserMacroLibraryManager userMacroLibraryManager;

    /**
     * Stores every argument as given, null included. Callers must pass one reference per service,
     * because the other getters return them unchecked.
     */
    public UserServiceContext(ConfiFormsPage confiFormsPage, PageManager pageManager, StorageManager storageManager,
                              XhtmlContent xhtmlUtils, FormatSettingsManager formatSettingsManager,
                              JiraConnectionManager jiraConnectionManager, LocaleManager localeManager,
                              TimeZoneManager timeZoneManager, I18NBeanFactory i18NBeanFactory,
                              AttachmentManager attachmentManager, UserMacroLibraryManager userMacroLibraryManager) {
        this.confiFormsPage = confiFormsPage;
        this.pageManager = pageManager;
        this.storageManager = storageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public ConfiFormsPage getConfiFormsPage() {
        return confiFormsPage;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public XhtmlContent getXhtmlUtils() {
        return xhtmlUtils;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public JiraConnectionManager getJiraConnectionManager() {
        return jiraConnectionManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    /** The user macros of the site, by name (empty without the library). */
    public Map<String, UserMacroConfig> getUserMacroLibraryMacros() {
        // Collections.emptyMap() is immutable, so a caller must not add to the map it gets when
        // the library is absent.
        return userMacroLibraryManager == null ? Collections.emptyMap() : userMacroLibraryManager.getUserMacros();
    }

    /** The time zone of the current user, else the server's. */
    public TimeZone getUserTimeZone() {
        // With no TimeZoneManager, the user zone and the server zone are both
        // TimeZone.getDefault(), so the two getters agree.
        return timeZoneManager == null ? TimeZone.getDefault() : timeZoneManager.getUserTimeZone();
    }

    public TimeZone getServerTimeZone() {
        return timeZoneManager == null ? TimeZone.getDefault() : timeZoneManager.getDefaultTimeZone();
    }

    /**
     * Derived through getUserTimeZone, so it falls back the same way; with no manager on a JVM set
     * to UTC both id getters give "UTC".
     */
    public String getUserTimeZoneId() {
        return getUserTimeZone().getID();
    }

    /** The id of the server's time zone. */
    public String getTimeZoneId() {
        // Despite its general name, this gives the server zone's id; code that needs the user's
        // zone must call getUserTimeZoneId.
        return getServerTimeZone().getID();
    }

    public com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager getConfiFormsRegEntriesCacheManager() {
        // Gives null when the context was built without a StorageManager, so callers must check
        // the result before using it.
        return storageManager == null ? null : storageManager.getConfiFormsRegEntriesCacheManager();
    }
}
