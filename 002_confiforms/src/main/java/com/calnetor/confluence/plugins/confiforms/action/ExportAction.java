/*
 * Answers an export request for one form's records. It reads the form name, page and export type
 * from the request, and rejects bad input or users without the needed rights. It then resolves the
 * form's field definitions from the page body, narrows them for the current user, and hands them
 * to the storage manager with the filter, chosen fields, sort and flatten flag. The bytes that
 * come back are written straight to the response for xls, or decoded as UTF-8 into readyHtml
 * otherwise. setHeaders picks the content type from the same TYPES table used to accept the type.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Exports the records of a form ("f" on the page "pageId") as csv, xls or json ("t"), limited to
 * the "fields" asked and the records matching "filter". Only form admins, or viewers of a form
 * whose "export" parameter is true, get the data.
 */
public class ExportAction extends BaseAction {
    /**
     * Maps each accepted export type to its content type; a "t" value that is not a key here, such
     * as "pdf", makes execute return ERROR, while an empty "t" becomes "csv".
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("csv", "text/csv");
        TYPES.put("xls", "application/vnd.ms-excel");
        TYPES.put("json", "application/json");
        TYPES.put("text", "text/plain");
    }

    /**
     * Text body of the response: the export for every type except an xls written directly,
     * "Permission denied" when rights fail, and "" when the input is rejected.
     */
    protected String readyHtml = "";

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {
        String formName = getParameterValue("f");
        String type = StringUtils.defaultIfEmpty(getParameterValue("t"), "csv");
        AbstractPage page = getContentPage(getParameterValue("pageId"));
        // Any missing piece ends the request before rights or data are looked up; headers are then
        // plain text with no file name.
        if (StringUtils.isBlank(formName) || page == null || !TYPES.containsKey(type)) {
            setHeaders("text", null);
            return ERROR;
        }
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
        // A one-element list, so the export and permission code that takes lists of forms serves
        // this single form.
        List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, page));
        // Form admins pass at once; anyone else needs both the form's export flag and view rights,
        // and view rights are only checked once export is allowed.
        if (!isWithSuperRights(page, formName, userServiceContext) && !(isExportAllowed(f2e) && isWithViewRights(page, formName, userServiceContext))) {
            readyHtml = "Permission denied";
            setHeaders("text", null);
            return ERROR;
        }
        List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, false);
        // Both the filter and the requested field names below are resolved against this narrowed
        // list.
        MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername());
        byte[] export = storageManager.export(f2e, defs, type,
                StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(getParameterValue("filter"), defs, page.getId(), userServiceContext, null)),
                ConfiFormsDataExportServlet.getFieldNamesToExport(getParameterValue("fields"), defs),
                Boolean.parseBoolean(getParameterValue("flatten")), userServiceContext, getParameterValue("sort"), 0, 1, false, null, true);
        setHeaders(type, formName);
        HttpServletResponse response = AppActionContext.getResponse();
        // With no response object an xls export is still decoded as UTF-8 into readyHtml instead
        // of being written.
        if ("xls".equals(type) && response != null) {
            // binary: written as it is, not through the text result
            response.getOutputStream().write(export);
            // NONE means no result is rendered, since the bytes are already in the response.
            return NONE;
        } else {
            readyHtml = new String(export, StandardCharsets.UTF_8);
        }
        return SUCCESS;
    }

    /** Every form listed allows export: form admins always, others when its "export" parameter is true. */
    protected boolean isExportAllowed(List<Form2Export> f2e) throws XhtmlException {
        // Returns false at the first form where the user is not an admin and export is not true;
        // an empty list gives true. Each form gets its own user context built from its page alone.
        for (Form2Export form : f2e) {
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(form.getPage(), form.getFormName()));
            if (!isWithSuperRights(form.getPage(), form.getFormName(), userServiceContext)) {
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", form.getPage().getBodyAsString(), xhtmlUtils,
                        new DefaultConversionContext(form.getPage().toPageContext()), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
                if (!Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, form.getFormName(), "export"))) {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean isWithViewRights(AbstractPage page, String formName, UserServiceContext userServiceContext) {
        return MacroUtils.isWithViewRights(page, formName, userServiceContext);
    }

    /** The content type of the export type; with a form name the body is sent as a file of that name. */
    protected void setHeaders(String type, String formName) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            // A type missing from TYPES falls back to text/plain; e.g. setHeaders("csv", "orders")
            // sends "text/csv; charset=UTF-8" and "attachment;filename=orders.csv", while a blank
            // form name sends no Content-Disposition.
            response.setHeader("Content-Type", StringUtils.defaultIfEmpty(TYPES.get(type), "text/plain") + "; charset=UTF-8");
            if (StringUtils.isNotBlank(formName)) {
                response.setHeader("Content-Disposition", "attachment;filename=" + formName + "." + type);
            }
        }
    }
}
