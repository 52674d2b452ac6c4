/*
 * Saves a database connection configuration submitted from the admin screen. The request's config*
 * parameters are bound to the fields through the @ParameterSafe setters. doDefault then checks the
 * security token and administrative access and copies those fields into a DBConfig. It also
 * gathers numbered query name/text pairs straight from the raw request map into a JSON array. The
 * config is then handed to storageManager, after evicting any DBConnectionFactory entry held under
 * an existing config's id.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;
import com.calnetor.confluence.plugins.confirest.DBConnectionFactory;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DbConfigUpdateAction extends ConfigAction {
    private String configId;
    private String configName;
    private String configConnectionUrl;
    private String configUsername;
    private String configPassword;
    private String configDriver;
    /**
     * Both restriction fields are passed through as raw strings; nothing in this action parses or
     * checks them.
     */
    private String configRestrictions;
    private String configEditRestrictions;
    private String configValidationQuery;

    public String getConfigId() {
        return configId;
    }

    @ParameterSafe
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    @ParameterSafe
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigConnectionUrl() {
        return configConnectionUrl;
    }

    @ParameterSafe
    public void setConfigConnectionUrl(String configConnectionUrl) {
        this.configConnectionUrl = configConnectionUrl;
    }

    public String getConfigUsername() {
        return configUsername;
    }

    @ParameterSafe
    public void setConfigUsername(String configUsername) {
        this.configUsername = configUsername;
    }

    public String getConfigPassword() {
        return configPassword;
    }

    @ParameterSafe
    public void setConfigPassword(String configPassword) {
        this.configPassword = configPassword;
    }

    public String getConfigDriver() {
        return configDriver;
    }

    @ParameterSafe
    public void setConfigDriver(String configDriver) {
        this.configDriver = configDriver;
    }

    public String getConfigRestrictions() {
        return configRestrictions;
    }

    @ParameterSafe
    public void setConfigRestrictions(String configRestrictions) {
        this.configRestrictions = configRestrictions;
    }

    public String getConfigValidationQuery() {
        return configValidationQuery;
    }

    @ParameterSafe
    public void setConfigValidationQuery(String configValidationQuery) {
        this.configValidationQuery = configValidationQuery;
    }

    public String getConfigEditRestrictions() {
        return configEditRestrictions;
    }

    @ParameterSafe
    public void setConfigEditRestrictions(String configEditRestrictions) {
        this.configEditRestrictions = configEditRestrictions;
    }

    /**
     * Runs the whole save; permissionManager, userAccessor and storageManager come from
     * ConfigAction, and every config* field must already be bound from the request before this is
     * called.
     */
    @Override
    @RequireSecurityToken(true)
    public String doDefault() {
        // The token check comes before any other work, so a request with an invalid token returns
        // ERROR and neither reads parameters nor touches storage.
        if (!GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        // Without administrative access the block is skipped, nothing is stored, and the method
        // still falls through to SUCCESS.
        if (MacroUtils.isHasAdministrativeAccess(this.permissionManager, this.userAccessor)) {
            DBConfig config = new DBConfig();
            config.setId(this.configId);
            config.setConnectionUrl(this.configConnectionUrl);
            config.setDriver(this.configDriver);
            config.setName(this.configName);
            config.setPassword(this.configPassword);
            config.setUsername(this.configUsername);
            config.setRestrictions(this.configRestrictions);
            config.setEditRestrictions(this.configEditRestrictions);
            config.setValidationQuery(this.configValidationQuery);

            // Query pairs are not bound fields; they are read from the request map because their
            // count varies, each pair sharing a numeric suffix.
            JSONArray queries = new JSONArray();
            ValuesHolder valuesHolder = ValuesHolder.create(AppActionContext.getRequest().getParameterMap());
            Set<String> queryConfigNames = valuesHolder.getFields("configQueryName");
            for (String queryFieldName : queryConfigNames) {
                String queryName = valuesHolder.getValue(queryFieldName);
                // The suffix after the prefix becomes the index, e.g. field configQueryName2 gives
                // index 2, so the text is read from configQuery2, and a blank name there becomes
                // "Query 3".
                int index = GeneralUtils.toNumber(queryFieldName.substring("configQueryName".length()));
                String query = valuesHolder.getValue("configQuery" + index);
                // A pair whose query text is blank is dropped entirely, even when it has a name.
                if (StringUtils.isNotBlank(query)) {
                    queries.put(new JSONObject()
                            .put("name", StringUtils.isBlank(queryName) ? "Query " + (index + 1) : queryName)
                            .put("query", query));
                }
            }
            // With no usable queries the stored query is an empty string rather than an empty JSON
            // array.
            if (!queries.isEmpty()) {
                config.setQuery(queries.toString());
            } else {
                config.setQuery("");
            }
            // For a config that is not new, the factory entry under its id is evicted before the
            // save, so nothing built from the old settings is kept under that id.
            if (!config.isNew()) {
                DBConnectionFactory.evict(config.getId());
            }
            storageManager.saveDbConfig(config);
            // A fresh token is generated only after a save; a rejected or non-admin request leaves
            // the token as it was.
            GeneralUtils.generateAtlToken();
        }
        return SUCCESS;
    }

}
