/*
 * Returns one stored configuration as JSON in excerptHtml for administrators. Non-administrators
 * get a JSON error list and the "error" result.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.config.ConfigAction;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditAction extends ConfigAction {
    private String configId;

    @StrutsParameter
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    @Override
    public String doDefault() throws Exception {
        return execute();
    }

    @Override
    public String execute() throws Exception {
        if (!isHasAdministrativeAccess()) {
            addActionError("No access");
            excerptHtml = new JSONObject().put("errors", getActionErrors()).toString();
            return "error";
        }
        // With a blank configId, excerptHtml is left untouched, and headers are still set before
        // returning success.
        if (StringUtils.isNotBlank(configId)) {
            ConfiDocConfig config = confiDocConfigManager.load(configId);
            if (config == null) {
                addActionError("Configuration not found");
            }
            // A missing configuration still ends in "success", so the caller must look for the
            // errors key in the JSON rather than rely on the result name.
            excerptHtml = config == null ? new JSONObject().put("errors", getActionErrors()).toString() : config.toJSON().toString();
        }

        setHeaders();
        return "success";
    }

}
