/*
 * Runs the inherited save as a real save and returns the outcome as JSON text. The JSON holds
 * action errors, fields, fields with errors, field errors when reportFieldErrors is set, executed
 * rules, warnings and the record id. Session-held errors are cleared after reporting, and warnings
 * are cleared only when errors exist. The finally block logs the end of processing even when
 * saving throws.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TrySaveAction extends SaveAction {

    /**
     * Overwrites Content-Type and Content-Disposition whether or not they are already set.
     */
    protected void setHeaders() {
        final HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "text/plain");
            response.setHeader("Content-Disposition", "inline");
        }
    }
    
    private String getRegEntryId(){
        // An empty string when no record is available, so "id" is always present in the JSON.
        return getRegEntry() == null ? "" : getRegEntry().getId();
    }
    
    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'trysave.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername()+" is validate only?: "+getValidateOnly());
        try {
            super.execute();
            List<IFTTTRule> executedRules = new ArrayList<>();
            // savedEvent may be null; executedRules then stays an empty list.
            if(savedEvent!=null){
            	executedRules.addAll(savedEvent.getExecutedRules());
            }
            
            readyHtml = new JSONObject()
                .put("errors", validationAwareSupport.getActionErrors())
                .put("fields", fields)
                .put("fieldsWithError", fieldsWithError)
                .put("fieldErrors", (reportFieldErrors ? validationAwareSupport.getFieldErrors() : Collections.emptyMap()))
                .put("executedRules", executedRules)
                .put("warnings", getWarnings())
                .put("id", getRegEntryId()).toString();
            
            // Warnings are dropped from the session only on error, while action errors are always
            // cleared.
            if (hasErrors()) clearActionWarningsInSession();
            clearActionErrorsInSession();
            setHeaders();
            return "success";
        } finally {
            ConfiLogger.log("Finished processing 'trysave.action'");
        }
    }
    
    @Override
    protected boolean getValidateOnly() {
        return false;
    }
}
