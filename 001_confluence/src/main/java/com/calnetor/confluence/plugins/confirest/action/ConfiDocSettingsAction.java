/*
 * Saves one plugin setting taken from the request. Struts fills parameter and paramState through
 * the annotated setters, and then execute stores the value through the config manager. It does so
 * only when the name is non-blank and the manager reports it as a known parameter. doDefault runs
 * the same path.
 */
package com.calnetor.confluence.plugins.confirest.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfiDocSettingsAction extends ConfluenceActionSupport {

    ConfiDocConfigManager confiDocConfigManager;

    private String parameter;

    private String paramState;

    @StrutsParameter
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @StrutsParameter
    public void setParamState(String paramState) {
        this.paramState = paramState;
    }

    public void setConfiDocConfigManager(ConfiDocConfigManager confiDocConfigManager) {
        this.confiDocConfigManager = confiDocConfigManager;
    }

    public String doDefault() throws Exception {
        return execute();
    }

    public String execute() throws Exception {// NOSONAR
        // A blank or unrecognised setting name is skipped without any error, and the action still
        // returns SUCCESS.
        if(StringUtils.isNotBlank(parameter) && confiDocConfigManager.isKnownParameter(parameter)) {
            // A request that sends the literal text "null" stores an empty string instead of that
            // text.
            if("null".equals(paramState)) {
                paramState = "";
            }
            confiDocConfigManager.saveSettings(parameter, paramState);
        }
        return SUCCESS;
    }

}
