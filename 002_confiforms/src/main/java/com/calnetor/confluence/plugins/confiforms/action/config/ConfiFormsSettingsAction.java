/*
 * Handles a request that changes one plugin setting. After checking the request token and the
 * caller's administrative access, it stores the named parameter's new value through the settings
 * manager. When that parameter is the parallel-loading or physical-deletion switch, it passes the
 * re-read value on to the storage manager. Both managers arrive through their setters, so they
 * must be set before execute runs.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

public class ConfiFormsSettingsAction extends BaseUrlAwareConfluenceActionSupport {

    ConfiFormsSettingsManager confiFormsSettingsManager;
    StorageManager storageManager;
    private String parameter;
    private String paramState;


    @ParameterSafe
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @ParameterSafe
    public void setParamState(String paramState) {
        this.paramState = paramState;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * @see #execute()
     */
    @Override
    public String doDefault() throws Exception {

        return execute();
    }

    /**
     * Saves a single known setting for administrators and applies parallel loading and physical
     * deletion changes to the storage manager.
     *
     * @return a status code indicating the result
     */
    @Override
    public String execute() throws Exception {

        // A bad token ends the request here, before the permission check, so nothing is saved and
        // no new token is generated.
        if (!GeneralUtils.isAtlTokenValid()) return ERROR;

        // All three conditions must hold. Otherwise the action still returns SUCCESS without
        // saving, so a blank or unknown parameter name is ignored without any error.
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) && StringUtils.isNotBlank(parameter) && confiFormsSettingsManager.isKnownParameter(parameter)) {
            // The literal text "null" sent for the state is stored as an empty string instead.
            if ("null".equals(paramState)) {
                paramState = "";
            }
            confiFormsSettingsManager.saveSettings(parameter, paramState);
            // The short parameter name is turned into its full form before the comparison. The
            // storage manager then gets the state read back from the settings manager, not the raw
            // paramState, so both hold the value as the settings manager reads it.
            if (ConfiFormsSettingsManager.parallelLoadingEnabled.equals(ConfiFormsSettingsManager.toFullParameter(parameter))) {
                storageManager.setParallelLoadingState(confiFormsSettingsManager.isParallelLoadingEnabled());
            }
            if (ConfiFormsSettingsManager.actualDeleteSupportEnabled.equals(ConfiFormsSettingsManager.toFullParameter(parameter))) {
                storageManager.setPhysicalDeletionsEnabled(confiFormsSettingsManager.isActualDeleteSupportEnabled());
            }
            // A fresh token is generated only after a successful save.
            GeneralUtils.generateAtlToken();
        }
        return SUCCESS;
    }

}
