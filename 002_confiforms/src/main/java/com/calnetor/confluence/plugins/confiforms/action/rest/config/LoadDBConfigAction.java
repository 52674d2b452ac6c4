/*
 * Renders the edit form for a DB connection config into HTML that the view reads through
 * getReadyHtml. A stored config is loaded only for an administrator with a non-blank id. Any other
 * caller gets a blank DBConfig, so the same template also serves as the create form. Its stored
 * query is normalised to a JSON array of named queries, and it can be turned into an unsaved clone
 * before rendering. ShowDBToRegEntryMapping extends this class and reuses its fields and isAdmin.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.struts.xsrf.XsrfProtectionRequired;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rest API for editing and viewing internal DB config
 */
public class LoadDBConfigAction extends BaseUrlAwareConfluenceActionSupport {
    /**
     * The template path is the package of ConfiFormMacro with dots turned into slashes, followed
     * by /config/dbconfigEdit.vm.
     */
    static final String TEMPLATE_DB_CONFIG_EDIT =
            ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/dbconfigEdit.vm";
    protected StorageManager storageManager;
    protected PageManager pageManager;
    protected String id;
    private boolean resetId;
    protected String readyHtml;

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @StrutsParameter
    public void setId(String id) {
        this.id = id;
    }

    @StrutsParameter
    public void setResetId(boolean resetId) {
        this.resetId = resetId;
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    @XsrfProtectionRequired
    public String execute() throws Exception {
        DBConfig config = null;

        // If the id is blank or the caller is not an administrator, no lookup happens and config
        // stays null.
        if (StringUtils.isNotBlank(id) && isAdmin()) {
            config = storageManager.loadDbConfig(id, true);
            String configQuery = config != null ? config.getQuery() : null;
            if (StringUtils.isNotBlank(configQuery)) {
                // A query that is already a JSON array is kept as it is. A plain SQL string is
                // wrapped as a single entry with name "Query 1", so "SELECT 1" becomes an array
                // with one object whose name is "Query 1" and whose query is "SELECT 1".
                if (GeneralUtils.isJSONArray(configQuery)) {
                    config.setQuery(configQuery);
                } else {
                    config.setQuery(new JSONArray().put(new JSONObject().put("name", "Query 1").put("query", configQuery)).toString());
                }
            }
        }

        // A missing config, or a caller without administrative access, gets an empty DBConfig, so
        // no stored values reach the template.
        if (config == null) {
            config = new DBConfig();
        } else if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            config = new DBConfig();
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);
        // This runs after the config is put into the context, and the template still sees the
        // change because the same object is mutated. Clearing id and password makes saving the
        // form create a new config. A name such as "Main" becomes "Main cloned", while a blank
        // name stays blank.
        if (resetId) {
            config.setId(null);
            config.setPassword(null);
            if (StringUtils.isNotBlank(config.getName())) {
                config.setName(GeneralUtils.unnullify(config.getName()) + " cloned");
            }
        }

        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_DB_CONFIG_EDIT, context);

        return SUCCESS;
    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }
}
