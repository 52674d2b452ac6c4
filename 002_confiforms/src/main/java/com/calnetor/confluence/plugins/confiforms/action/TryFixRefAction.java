/*
 * Replaces an old reference value with a new one in a page, pages or file field of one form
 * record. Checks run in a fixed order: formName, pageId, entryId, read-only mode, page existence,
 * admin rights, record, field definition and field type. The first failure puts a plain-text
 * message in readyHtml, still with result "success". Only when every check passes is
 * storageManager.fixValueRef called, and a JSON message naming the field and both values is
 * returned.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TryFixRefAction extends ExportAction {

    /**
     * May be null; the read-only check below is then skipped.
     */
    AccessModeCompatService accessModeCompatService;

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
		this.accessModeCompatService = accessModeCompatService;
	}
    
    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'tryfixref.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        
        final String formName = getParameterValue("formName");
        final String entryId = getParameterValue("entryId");
        // A missing or non-numeric pageId becomes 0 and is rejected by the next-but-one check.
        final long pageId = NumberUtils.toLong(getParameterValue("pageId"), 0);
        final String field = getParameterValue("field");
        final String oldVal = getParameterValue("oldVal");
        final String newVal = getParameterValue("newVal");
        
        if (StringUtils.isBlank(formName)) {
            readyHtml = "'formName' parameter is missing, but required";
            // Errors are reported in the body as plain text through the inherited two-argument
            // setHeaders; the action result stays "success".
            setHeaders("text", null);
            return "success";
        }
        
        if (pageId <= 0) {
        	readyHtml = "'pageId' parameter is missing or incorrect";
        	setHeaders("text", null);
            return "success";
        }
        
        if (StringUtils.isBlank(entryId)) {
            readyHtml = "'entryId' parameter is missing";
            setHeaders("text", null);
            return "success";
        }
        
        // Writes are refused while Confluence is read-only, unless the ConfiForms settings allow
        // bypassing read-only mode.
        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
			readyHtml = "ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ";
			setHeaders("text", null);
			return "success";
		}
		
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null) {
        	readyHtml = "Page could not be found by given id '" + pageId + "'";
        	setHeaders("text", null);
        	return "success";
        }
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
        // Either form super rights or space admin rights on the storage page suffice; a user with
        // neither is refused.
        if (!isWithSuperRights(page, formName, userServiceContext) && !isSpaceAdmin(page, formName, userServiceContext)) {
            readyHtml = "You have to be form admin to use this service";
            setHeaders("text", null);
            return "success";
        }
        
        RegEntry regEntry = storageManager.findById(page, formName, entryId);
        if (regEntry == null) {
            readyHtml = "Record by given id could not be found in the form's dataset";
            setHeaders("text", null);
            return "success";
        }
        
        final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, true);
        // An unknown field name ends here with a message that quotes it.
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, field);
        if (def == null) {
        	readyHtml = "Could not find field definition for the field '" + field + "' in the form";
            setHeaders("text", null);
            return "success";
        }
        
        // Only PageRegEntryDef, MultiPageRegEntryDef and FileRegEntryDef fields are accepted,
        // since these hold page or file references.
        if (!(def instanceof PageRegEntryDef) && !(def instanceof MultiPageRegEntryDef) && !(def instanceof FileRegEntryDef)) {
        	readyHtml = "Unsupported field type - this API works only with page(s) and file(s) referencing field types";
            setHeaders("text", null);
            return "success";
        }

        // oldVal and newVal are passed exactly as received; neither is checked for blankness.
        storageManager.fixValueRef(page, formName, regEntry, def, oldVal, newVal);
        
        // The success body has the same errors and fieldsWithError keys as the save responses,
        // both empty, alongside the message.
        readyHtml = new JSONObject().put("message", "Reference updated for '" + field + "' from old value '" + oldVal + "' to new value '" + newVal + "'").put("fieldsWithError", new JSONArray()).put("errors", new JSONArray()).toString();
        // Unlike the error paths, this no-argument overload sets JSON headers, and only if no
        // Content-Type is present yet.
        setHeaders();
        return "success";
    }
    
    protected void setHeaders() {
        final HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && !response.containsHeader("Content-Type")) {
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Content-Disposition", "inline");
        }
    }

}
