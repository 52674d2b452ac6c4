/*
 * Saves or updates an excerpt definition type from two request parameters, configName and
 * configMacroName. It reports success whether or not anything was stored.
 */
package com.calnetor.confluence.plugins.smarttemplates.action.config;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfigUpdateAction extends ConfigAction {

    private String configName;
    private String configMacroName;

    public ConfigUpdateAction() {
    }

    public String getConfigName() {
        return configName;
    }

    @StrutsParameter
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigMacroName() {
        return configMacroName;
    }

    @StrutsParameter
    public void setConfigMacroName(String configMacroName) {
        this.configMacroName = configMacroName;
    }

    @Override
    public String doDefault() throws Exception {
        // Both parameters must be non-blank, and the name may contain neither '#' nor a space.
        // Otherwise the call is skipped silently: for example, configName 'my type' stores
        // nothing.
        if (StringUtils.isNotBlank(configName) && StringUtils.isNotBlank(configMacroName)) {
            if (!configName.contains("#") && !configName.contains(" ")) {
                smartTemplateSourceManager.saveOrUpdateType(configName, configMacroName);
            }
        }
        return "success";
    }
}
