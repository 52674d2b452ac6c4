/*
 * Runs the inherited save in validate-only mode with no lock and returns JSON holding the action
 * errors and the record id. Session-held errors are cleared afterwards, and JSON headers replace
 * any existing ones.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ValidateAction extends SaveAction {
    
    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'validate.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        // Set before super.execute so that it applies to this run.
        super.setNoLock();
        super.execute();
        // The id is an empty string when no record is available.
        readyHtml = new JSONObject().put("errors", validationAwareSupport.getActionErrors()).put("id", getRegEntryId()).toString();
        clearActionErrorsInSession();
        setHeaders(true);
        return "success";
    }
    
    private String getRegEntryId(){
        return getRegEntry() == null ? "" : getRegEntry().getId();
    }
    
    protected void setHeaders(boolean force) {
        final HttpServletResponse response = AppActionContext.getResponse();
        // With force true, any existing Content-Type is overwritten.
        if (response != null && (force || !response.containsHeader("Content-Type"))) {
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Content-Disposition", "inline");
        }
    }

    @Override
    protected boolean getValidateOnly() {
        return true;
    }
}
