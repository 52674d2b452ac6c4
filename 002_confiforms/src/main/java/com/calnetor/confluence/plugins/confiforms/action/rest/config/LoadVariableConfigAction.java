/*
 * Renders the edit form for a stored variable config into HTML that the view reads through
 * getReadyHtml. Only an administrator with a non-blank id gets the stored config. Everyone else
 * gets a blank VarConfig, which the same template shows as a new variable. For a secret variable,
 * the stored value is decrypted before rendering, so the form shows the readable value.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.struts.xsrf.XsrfProtectionRequired;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.CryptoTools;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Rest service for editing variables
 */
public class LoadVariableConfigAction extends BaseUrlAwareConfluenceActionSupport {
    static final String TEMPLATE_VARS_CONFIG_EDIT =
            ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/varconfigEdit.vm";
    protected StorageManager storageManager;
    protected PageManager pageManager;
    protected String id;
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

    public String getReadyHtml() {
        return readyHtml;
    }

    @XsrfProtectionRequired
    public String execute() throws Exception {
        VarConfig config = null;

        // The admin check here also means non-administrators never trigger a storage lookup.
        if (StringUtils.isNotBlank(id) && isAdmin()) {
            config = storageManager.loadVarConfig(id, true);
        }

        // A missing config, or a caller without administrative access, is replaced by a new empty
        // VarConfig.
        if (config == null) {
            config = new VarConfig();
        } else if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            config = new VarConfig();
        } else if (config.isSecret()) {
            config.setVariableValue(CryptoTools.decrypt(config.getVariableValue()));
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);

        // The template path is built like TEMPLATE_VARS_CONFIG_EDIT above: the package of
        // ConfiFormMacro as a path plus /config/varconfigEdit.vm.
        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_VARS_CONFIG_EDIT, context);

        return SUCCESS;
    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }
}
