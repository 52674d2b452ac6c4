/*
 * Exports the change log of one form on a given page. execute reads the form name (f), page id,
 * filter, output type (t) and field list, then checks export permission for that single form and
 * page. It resolves the form's field definitions restricted for the current user, has storage
 * produce the export bytes, and decodes them as UTF-8 into readyHtml. A blank form name or a
 * failed export falls back to text headers.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class ChangeLogExportAction extends ExportAction {
 
	@Override
	public String execute() throws Exception {
		String formName = getParameterValue("f");
		String pageId = getParameterValue("pageId");
		String filter = getParameterValue("filter");
		String type = getParameterValue("t");
		String fields = getParameterValue("fields");
		
		if (!StringUtils.isBlank(formName)) {
			try {
				AbstractPage page = getContentPage(pageId);
				// A missing page or a denied export still returns SUCCESS, with no headers set and
				// readyHtml left unchanged.
				if (page != null && isExportAllowed(Collections.nCopies(1, new Form2Export(formName, page)))) {
					setHeaders(type, formName);
					UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
					List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, false);
            		MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername());
					// The filter is prepared against the same restricted defs, and the fields
					// parameter is resolved against those defs as well.
					byte[] export = storageManager.exportChangeLog(formName, page, defs, type, GeneralUtils.prepareFilter(filter, defs, getPageId(), userServiceContext, null),
								ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs), userServiceContext);				
					readyHtml = new String(export, StandardCharsets.UTF_8);
				}
				return SUCCESS;
			} catch (Exception e) {
				ConfiLogger.logWarn("Change log export failed for form '" + formName + "'", e);
			}
		}
		
		setHeaders("text", null);
		return SUCCESS;
	}
	
	/**
	 * Sets a JSON content type with inline disposition, and the null check covers calls made
	 * without a current response.
	 */
	protected void setHeaders() {
    	HttpServletResponse response = AppActionContext.getResponse();
    	if (response != null) {
			response.setHeader("Content-Type", "application/json" + ";charset=utf-8"); //$NON-NLS-1$
			response.setHeader("Content-Disposition", "inline");
    	}
	}

}
