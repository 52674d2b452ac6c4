/*
 * Serves one GET per export. It reads the form name, the type and the page, and answers 404 when
 * the page or the form name is missing. It then builds a UserServiceContext and checks the
 * caller's rights against the form's macro parameters. Next it narrows the field definitions to
 * those asked for and that the current user may see. StorageManager then renders the matching
 * records into bytes, which are written with a content type and a file name taken from the type.
 * Any exception after the context is built becomes a 500 carrying the exception message.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports the records of a form ("f" on the page "pageId") as csv, json or xls ("t"), only the
 * fields asked ("limitFields", "fields") of the records matching "filter". Form admins, or viewers
 * of a form whose "export" parameter is true, get the data.
 */
public class ConfiFormsDataExportServlet extends HttpServlet {
    /**
     * The injected host services are held only so that each request can build a UserServiceContext
     * from them.
     */
    private final PageManager pageManager;
    private final StorageManager storageManager;
    private final XhtmlContent xhtmlUtils;
    private final FormatSettingsManager formatSettingsManager;
    private final JiraConnectionManager jiraConnectionManager;
    private final LocaleManager localeManager;
    private final TimeZoneManager timeZoneManager;
    private final I18NBeanFactory i18NBeanFactory;
    private final AttachmentManager attachmentManager;
    private final UserMacroLibraryManager userMacroLibraryManager;

    public ConfiFormsDataExportServlet(PageManager pageManager, StorageManager storageManager, XhtmlContent xhtmlUtils, FormatSettingsManager formatSettingsManager,
                                       JiraConnectionManager jiraConnectionManager, LocaleManager localeManager, TimeZoneManager timeZoneManager,
                                       I18NBeanFactory i18NBeanFactory, AttachmentManager attachmentManager, UserMacroLibraryManager userMacroLibraryManager) {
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

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The form name is required; a blank or absent "f" leads to the 404 below.
        String formName = req.getParameter("f");
        // Blank or absent "t" means csv. Any other value is passed to the export unchanged and
        // also becomes the file extension.
        String type = StringUtils.defaultIfBlank(req.getParameter("t"), "csv");
        // StringUtils.isNumeric is false for null, empty or non-digit text, so "pageId=abc" or no
        // pageId gives a null page and so a 404 without a lookup.
        AbstractPage page = StringUtils.isNumeric(req.getParameter("pageId")) ? pageManager.getAbstractPage(Long.parseLong(req.getParameter("pageId"))) : null;
        if (page == null || StringUtils.isBlank(formName)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Form or page not found");
            return;
        }
        // The context is built per request, because the form page differs between requests.
        UserServiceContext userServiceContext = new UserServiceContext(ConfiFormsPage.create(page, formName), pageManager, storageManager, xhtmlUtils,
                formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
        // Every failure from here on, including a permission lookup that throws, ends in the 500
        // response below.
        try {
            DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
            // The "export" parameter of the confiform macro is read from the page body.
            // Boolean.parseBoolean treats null or any text other than "true" (any case) as false,
            // so a form without the parameter never allows export to plain viewers.
            boolean exportAllowed = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils,
                    conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext), formName, "export"));
            // Super rights alone are enough. Without them the caller needs both export=true and
            // view rights; for example, a viewer of a form without the export parameter gets 403.
            if (!MacroUtils.isWithSuperRights(page, formName, userServiceContext) && !(exportAllowed && MacroUtils.isWithViewRights(page, formName, userServiceContext))) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Permission denied");
                return;
            }
            // Field definitions come from the same page body the permission check read.
            List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, false);
            // Unasked fields are removed before the restrictions are applied, so restrictions only
            // act on fields that will be exported.
            removeUnaskedFields(defs, req.getParameter("limitFields"));
            // Restrictions are judged for the user bound to the current request thread.
            MacroUtils.applyRestrictionsOnFields(defs, storageManager.getPermissionManager(), storageManager.getUserAccessor(), AuthenticatedUserThreadLocal.getUsername());
            // Exports the single form with the filter from "filter", prepared against the
            // remaining field definitions. The field list, "flatten" (false unless "true") and
            // "sort" are passed through.
            byte[] export = storageManager.export(Collections.singletonList(new Form2Export(formName, page)), defs, type,
                    StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(req.getParameter("filter"), defs, page.getId(), userServiceContext, null)),
                    getFieldNamesToExport(req.getParameter("fields"), defs), Boolean.parseBoolean(req.getParameter("flatten")), userServiceContext,
                    req.getParameter("sort"), 0, 1, false, null, true);
            // Only "json" and "xls" get their own content type; csv and any other type are sent as
            // text/csv. For example, t=pdf gives text/csv with a .pdf file name.
            resp.setContentType(("json".equals(type) ? "application/json" : "xls".equals(type) ? "application/vnd.ms-excel" : "text/csv") + ";charset=UTF-8");
            // The file name is the form name plus the type, for example f=orders and t=json give
            // orders.json.
            resp.setHeader("Content-Disposition", "attachment;filename=" + formName + "." + type);
            resp.getOutputStream().write(export);
        } catch (Exception e) {
            // Replies 500 with the exception's message after "Export failed: ".
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Export failed: " + e.getMessage());
        }
    }

    /** Keeps only the fields named in the comma-separated list (a blank list keeps all). */
    public static void removeUnaskedFields(List<RegEntryDef> defs, String limitFields) {
        // A blank list leaves the definitions untouched.
        if (StringUtils.isNotBlank(limitFields)) {
            List<String> asked = Arrays.asList(GeneralUtils.splitWithTrim(limitFields, ","));
            // Names must equal a definition's name exactly. The list is changed in place, so defs
            // must support removal.
            defs.removeIf(def -> !asked.contains(def.getName()));
        }
    }

    /** The field names to export, from the comma-separated list (blank: none named, so all fields). */
    public static String[] getFieldNamesToExport(String fields, List<RegEntryDef> defs) {
        // A blank list gives an empty array, never null, so the export call always receives an
        // array.
        return StringUtils.isBlank(fields) ? new String[0] : GeneralUtils.splitWithTrim(fields, ",");
    }
}
