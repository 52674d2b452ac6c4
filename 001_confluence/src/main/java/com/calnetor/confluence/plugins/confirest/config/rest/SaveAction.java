/*
 * Collects a configuration's settings from request parameters, builds a ConfiDocConfig from them,
 * validates it and saves it for administrators, reporting the outcome as JSON in excerptHtml.
 * execute runs asConfig, then validate, and saves only if no action errors were added. Errors from
 * every check are gathered before reporting. asConfig is protected so subclasses can reuse the
 * same bound fields to build a config without saving it.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.user.Group;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.config.ConfigAction;
import org.json.JSONObject;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class SaveAction extends ConfigAction {


    private String configId;
    /**
     * Defaults to 60, and asConfig also replaces zero or negative values with 60.
     */
    private int configTimeout = 60;
    private String configName;
    private String appLinkId;
    /**
     * Protected so subclasses can read the bound URL directly.
     */
    protected String configUrl;
    private String configUsername;
    private String configPassword;
    private String configDomain;
    private String configDriver;
    private String configValidationQuery;
    /**
     * Comma-separated user or group names, each of which validate checks.
     */
    private String configRestrictions;
    private boolean passBasicAuth;
    private String configType;
    private String configHeaders;
    private String configMethod;

    public String getConfigId() {
        return configId;
    }

    @StrutsParameter
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    @StrutsParameter
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigPassword() {
        return configPassword;
    }

    @StrutsParameter
    public void setConfigPassword(String configPassword) {
        this.configPassword = configPassword;
    }

    public String getConfigRestrictions() {
        return configRestrictions;
    }

    @StrutsParameter
    public void setConfigRestrictions(String configRestrictions) {
        this.configRestrictions = configRestrictions;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    @StrutsParameter
    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getConfigUsername() {
        return configUsername;
    }

    @StrutsParameter
    public void setConfigUsername(String configUsername) {
        this.configUsername = configUsername;
    }

    public String getConfigDomain() {
        return configDomain;
    }

    @StrutsParameter
    public void setConfigDomain(String configDomain) {
        this.configDomain = configDomain;
    }

    public boolean isPassBasicAuth() {
        return passBasicAuth;
    }

    @StrutsParameter
    public void setPassBasicAuth(boolean passBasicAuth) {
        this.passBasicAuth = passBasicAuth;
    }

    public String getConfigType() {
        return configType;
    }

    @StrutsParameter
    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getAppLinkId() {
        return appLinkId;
    }

    @StrutsParameter
    public void setAppLinkId(String appLinkId) {
        this.appLinkId = appLinkId;
    }

    public String getConfigDriver() {
        return configDriver;
    }

    @StrutsParameter
    public void setConfigDriver(String configDriver) {
        this.configDriver = configDriver;
    }

    public String getConfigValidationQuery() {
        return configValidationQuery;
    }

    @StrutsParameter
    public void setConfigValidationQuery(String configValidationQuery) {
        this.configValidationQuery = configValidationQuery;
    }

    public String getConfigHeaders() {
        return configHeaders;
    }

    @StrutsParameter
    public void setConfigHeaders(String configHeaders) {
        this.configHeaders = configHeaders;
    }

    public int getConfigTimeout() {
        return configTimeout;
    }

    @StrutsParameter
    public void setConfigTimeout(int configTimeout) {
        this.configTimeout = configTimeout;
    }

    public String getConfigMethod() {
        return configMethod;
    }

    @StrutsParameter
    public void setConfigMethod(String configMethod) {
        this.configMethod = configMethod;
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

        ConfiDocConfig config = asConfig();
        validate(config);
        // hasErrors covers the errors added by validate. On success, the JSON carries the message
        // list and the id returned by save.
        if (!hasErrors()) {
            String configId = confiDocConfigManager.save(config);
            addActionMessage("Configuration was saved");
            excerptHtml = new JSONObject().put("message", getActionMessages()).put("id", configId).toString();
        } else {
            // Validation failure still returns "success", so the client tells the outcomes apart
            // by the errors or message key in the JSON.
            addActionError("Configuration is not valid. Correct the errors above and try again");
            excerptHtml = new JSONObject().put("errors", getActionErrors()).toString();
        }
        return "success";
    }

    /**
     * Adds one action error per failed check and never stops early, so the client sees all
     * problems at once.
     */
    private void validate(ConfiDocConfig config) {
        if (StringUtils.isBlank(config.getName())) {
            addActionError("Configuration name is a required parameter");
        }

        // Each entry must name an existing group or, failing that, an existing user. Entries are
        // used exactly as split, so "admins, bob" looks up " bob" with its leading space.
        String[] restrictionsSet = config.getRestrictionsSet();
        for (String restriction : restrictionsSet) {
            boolean valid = false;
            Group group = userAccessor.getGroup(restriction);
            if (group != null)
                valid = true;
            if (!valid && userAccessor.getUser(restriction) != null)
                valid = true;
            if (!valid) {
                addActionError("Restriction '" + restriction + "' is not valid (not user, not group)");
            }
        }

        // URL checks apply only when the config is neither local Confluence nor a local resource.
        // The string must be non-blank and parse as a java.net.URL, which rejects, for example,
        // "example" because it has no scheme.
        if (!config.isLocalConfluence() && !config.isLocalResource()) {
            if (StringUtils.isNotBlank(config.getUrl())) {
                try {
                    new URL(config.getUrl());
                } catch (Exception e) {
                    addActionError("Configuration url is not valid");
                }
            } else {
                addActionError("Configuration url is a required parameter");
            }
        }


        // Whether the name is unique is decided by the config manager from the whole config
        // object.
        if (!confiDocConfigManager.isValidConfigName(config)) {
            addActionError("Configuration with given name already exists");
        }
    }

    /**
     * Maps the bound fields onto a new ConfiDocConfig without validating them. Besides applying
     * the timeout default, it may rewrite configType from the application links and calls
     * resetCredentials when passBasicAuth is set.
     */
    protected ConfiDocConfig asConfig() {
        ConfiDocConfig config = new ConfiDocConfig();
        config.setId(configId);
        config.setName(configName);
        config.setTimeout(configTimeout <= 0 ? 60 : configTimeout);

        config.setUrl(configUrl);

        config.setUsername(configUsername);
        config.setPassword(configPassword);

        config.setDriver(configDriver);
        config.setConfigHeaders(configHeaders);
        config.setValidationQuery(configValidationQuery);
        config.setMethod(configMethod);


        if (StringUtils.isNotBlank(appLinkId) && "AL-".equals(configType) || "AL".equals(configType)) {
            // Each application link is compared by its id string to appLinkId. On a match,
            // configType becomes "AL-" plus that id; with no match, configType stays as submitted.
            Iterable<ApplicationLink> applicationLinks = appLinkService.getApplicationLinks();
            for (ApplicationLink applicationLink : applicationLinks) {
                if (applicationLink.getId().toString().equals(appLinkId)) {
                    // Writes the field itself, so getConfigType returns the rewritten value
                    // afterwards as well.
                    configType = "AL-" + applicationLink.getId();
                }
            }
        }


        config.setRestrictions(configRestrictions);
        config.setDomain(configDomain);
        config.setPassBasicAuth(passBasicAuth);
        config.setType(configType);

        // Runs last, after username and password were copied in, so resetCredentials acts on the
        // submitted values.
        if (passBasicAuth) {
            config.resetCredentials();
        }
        return config;
    }
}
