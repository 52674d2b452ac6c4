/*
 * Holds the Confluence services shared by the REST endpoints and offers helpers over them: content
 * lookup by id, request parameter reads that tolerate a null request, building a
 * UserServiceContext, an export permission check and a localized message bean for the current
 * user. Fields are set once in the constructor, and no method shown changes them.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;

public class APIServiceHelper {
    StorageManager storageManager;
    PageManager pageManager;
    XhtmlContent xhtmlUtils;
    FormatSettingsManager formatSettingsManager;
    JiraConnectionManager jiraConnectionManager;
    TimeZoneManager timeZoneManager;
    AttachmentManager attachmentManager;
    UserMacroLibraryManager userMacroLibraryManager;
    LocaleManager localeManager;
    I18NBeanFactory i18NBeanFactory;
    PermissionManager permissionManager;
    UserAccessor userAccessor;

    public APIServiceHelper(StorageManager storageManager,
                            PageManager pageManager,
                            XhtmlContent xhtmlUtils,
                            FormatSettingsManager formatSettingsManager,
                            JiraConnectionManager jiraConnectionManager,
                            TimeZoneManager timeZoneManager,
                            AttachmentManager attachmentManager,
                            UserMacroLibraryManager userMacroLibraryManager,
                            LocaleManager localeManager,
                            I18NBeanFactory i18NBeanFactory,
                            PermissionManager permissionManager,
                            UserAccessor userAccessor) {
        this.storageManager = storageManager;
        this.pageManager = pageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.timeZoneManager = timeZoneManager;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Tries the id as a page, then as a blog post; exceptions from either lookup are swallowed, so
     * the caller gets null when neither finds content.
     */
    protected AbstractPage getContentPage(long storagePageId) {
        AbstractPage page = null;
        // First try the item as if it is a standard page
        try {
            page = pageManager.getPage(storagePageId);
        } catch (Exception e) {
        }
        // If that didn't work, try as a blog post
        if (page == null){
            try {
                page = pageManager.getBlogPost(storagePageId);
            } catch (Exception e) {
            }
        }
        return page;
    }

    /**
     * With no request the result is an empty array; with a request, an absent parameter gives null
     * from the servlet API, so callers must handle both.
     */
    String[] getParameterValues(HttpServletRequest request, String parameterName) {
        return request != null
                ? request.getParameterValues(parameterName)
                : new String[0];
    }

    /**
     * Without a request this gives an empty string, while with one an absent parameter gives null,
     * so an empty result and a missing parameter look different here.
     */
    String getParameterValue(HttpServletRequest request, String parameterName) {
        return request != null
                ? request.getParameter(parameterName)
                : "";
    }

    /**
     * Checks only the key, so a parameter sent with an empty value still counts as present.
     */
    boolean hasParameterValue(HttpServletRequest request, String parameterName) {
        return request != null && request.getParameterMap().containsKey(parameterName);
    }

    /**
     * The context bundles the form page with the stored services; permissionManager and
     * userAccessor are not passed in.
     */
    UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(
                confiFormsPage,
                pageManager,
                storageManager,
                xhtmlUtils,
                formatSettingsManager,
                jiraConnectionManager,
                localeManager,
                timeZoneManager,
                i18NBeanFactory, attachmentManager,
                userMacroLibraryManager
        );
    }

    /**
     * Export is allowed only if every form in the list passes: a user with super rights on the
     * form passes directly, otherwise the form's confiform macro on its page must carry an export
     * parameter that parses as true. An empty list returns true.
     */
    boolean isExportAllowed(UserServiceContext userServiceContext, List<Form2Export> f2e) throws XhtmlException {
        for (Form2Export form2Export : f2e) {
            final ContentEntityObject page = form2Export.getPage();
            final String formName = form2Export.getFormName();

            // When this is true, the page body is never parsed for macros.
            final boolean admin = MacroUtils.isWithSuperRights(page, formName, userServiceContext);
            if (!admin) {
                final ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
                        "confiform",
                        page.getBodyAsString(),
                        xhtmlUtils,
                        conversionContext,
                        userMacroLibraryManager.getUserMacros(),
                        userServiceContext
                );
                final String exportParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export");

                // parseBoolean gives false for null or anything but a case-insensitive "true", so
                // a missing parameter denies export; e.g. "TRUE" allows, "yes" denies, and the
                // first denied form ends the loop.
                boolean exportAllowed = Boolean.parseBoolean(exportParam);
                if (!exportAllowed) {
                    return false;
                }
            }
        }
        return true;
    }

    public I18NBean getI18n() {
        // The bean is built on each call, with the locale of whoever is the current user at that moment.
        return i18NBeanFactory.getI18NBean(getLocale());
    }

    /**
     * Reads the user bound to the current thread, so the locale follows whoever the request runs
     * as.
     */
    private Locale getLocale() {
        return localeManager.getLocale(AuthenticatedUserThreadLocal.get());
    }
}
