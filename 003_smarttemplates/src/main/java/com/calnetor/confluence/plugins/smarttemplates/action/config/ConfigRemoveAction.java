/*
 * Deletes the excerpt definition type named by the inherited configMacroName parameter. A blank
 * name does nothing, and the result is success either way.
 */
package com.calnetor.confluence.plugins.smarttemplates.action.config;

import org.apache.commons.lang.StringUtils;

public class ConfigRemoveAction extends ConfigUpdateAction {

    @Override
    public String doDefault() throws Exception {
        String macroName = getConfigMacroName();
        if (StringUtils.isNotBlank(macroName)) {
            smartTemplateSourceManager.removeType(macroName);
        }
        return "success";
    }
}
