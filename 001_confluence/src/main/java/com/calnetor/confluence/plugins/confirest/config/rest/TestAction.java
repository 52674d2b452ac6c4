/*
 * Tries a configuration built from the submitted form against its data source without saving it,
 * for administrators. It reuses SaveAction's bound fields and asConfig, and passes configParams to
 * the data factory's getExcerpt. Success, or any exception, becomes a JSON message or error list
 * in excerptHtml. The outbound whitelist is handed to the data factory first, before the access
 * check.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocException;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import org.json.JSONObject;

import java.net.UnknownHostException;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestAction extends SaveAction {
    Logger LOG = LoggerFactory.getLogger(TestAction.class);

    private String configParams;
    private ConfiDocDataFactory dataFactory;
    OutboundWhitelist outboundWhitelist;

    public void setDataFactory(ConfiDocDataFactory dataFactory) {
        this.dataFactory = dataFactory;
    }

    public String getConfigParams() {
        return configParams;
    }

    @StrutsParameter
    public void setConfigParams(String configParams) {
        this.configParams = configParams;
    }

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
        this.outboundWhitelist = outboundWhitelist;
    }

    @Override
    public String doDefault() throws Exception {
        return execute();
    }

    @Override
    public String execute() throws Exception {
        if (outboundWhitelist != null) {
            dataFactory.setOutboundWhitelist(outboundWhitelist);
        }

        if (!isHasAdministrativeAccess()) {
            addActionError("No access. You have to be Confluence system administrator to configure ConfiREST plugin");
            excerptHtml = new JSONObject().put("errors", getActionErrors()).toString();
            return "error";
        }

        ConfiDocConfig config = asConfig();

        // Without a URL no request is attempted and an error is reported, yet the result is still
        // "success".
        if (config != null && config.isUrlSet()) {
            try {
                // For an existing config, the form may carry back the stored encoded password.
                // When the submitted password equals it, loadedConfig.getPassword() is used for
                // the test instead.
                if (!config.isNew()) {
                    ConfiDocConfig loadedConfig = confiDocConfigManager.load(config.getId());
                    if (loadedConfig != null && config.getPassword().equals(loadedConfig.getPasswordEncoded())) {
                        config.setPassword(loadedConfig.getPassword());
                    }
                }
                // Only whether getExcerpt throws matters here; its return value is discarded.
                dataFactory.getExcerpt(config, configParams, null, false);
                addActionMessage("Test was successful");
                excerptHtml = new JSONObject().put("message", getActionMessages()).toString();
            } catch (Exception e) {
                // Unknown hosts are prefixed with "Unknown host: ", ConfiDocException contributes
                // its original message, and any other exception contributes its own message.
                String msg = (e instanceof UnknownHostException) ? ("Unknown host: " + e.getMessage()) : ((e instanceof ConfiDocException) ? ((ConfiDocException) e).getOriginalMessage() : e.getMessage());
                addActionError("Communication error. " + msg);
                // Only this path escapes the error list as XML before wrapping it in JSON, since
                // its messages come from exceptions.
                excerptHtml = new JSONObject().put("errors", GeneralUtils.escapeXml(getActionErrors())).toString();
                LOG.error("Could not complete request:" + e.getMessage(), e);
            }
        } else {
            addActionError("Communication error. No connection URL has been set");
            excerptHtml = new JSONObject().put("errors", getActionErrors()).toString();
        }

        return "success";
    }


}
