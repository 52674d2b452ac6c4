/*
 * Imports web-service connection configs from XML text that an administrator submits, in the
 * format ExportWsConfigsAction produces. The input must pass a format check, the ws-config tags
 * are renamed back to the class name, and the text is parsed by StorageManager. The result is then
 * either saved in place of the stored configs or merged with them by id. The outcome is reported
 * as a small HTML message through getReadyHtml.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Import ConfiForms internal WebService configs
 */
public class ImportWsConfigsAction extends BaseUrlAwareConfluenceActionSupport {
    protected StorageManager storageManager;
    private String readyHtml;

    private String config;
    private boolean replace;

    @StrutsParameter
    public void setConfig(String config) {
        this.config = config;
    }

    @StrutsParameter
    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public String execute() throws Exception {
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            // The text must be non-blank, must be XML according to GeneralUtils.isXml, and must
            // contain ws-config somewhere. Input that fails this check skips parsing and ends in
            // the red message below with SUCCESS, not ERROR.
            if (StringUtils.isNotBlank(config) && GeneralUtils.isXml(config) && config.contains("ws-config")) {
                // This reverses the renaming done on export, so the parser sees elements named
                // after the WSConfig class.
                config = StringUtils.replace(config, "<ws-config>", "<" + WSConfig.class.getName() + ">");
                config = StringUtils.replace(config, "</ws-config>", "</" + WSConfig.class.getName() + ">");
                try {
                    List<WSConfig> wsConfigs = storageManager.transformConfigsFromXml(config);
                    // When replace is true, the imported list is saved on its own, so stored
                    // configs that are absent from the import are no longer kept.
                    if (replace) {
                        storageManager.saveWsConfigs(wsConfigs);
                    } else {
                        List<WSConfig> existingConfigs = storageManager.loadWsConfigs(false);
                        // Because the map is a LinkedHashMap, stored configs keep their order,
                        // imported configs with a matching id overwrite them in place, and new ids
                        // are added at the end. For example, stored A,B plus imported B',C are
                        // saved as A,B',C.
                        Map<String, WSConfig> configMap = new LinkedHashMap<String, WSConfig>();
                        for (WSConfig wsConfig : existingConfigs) {
                            configMap.put(wsConfig.getId(), wsConfig);
                        }

                        for (WSConfig wsConfig : wsConfigs) {
                            configMap.put(wsConfig.getId(), wsConfig);
                        }

                        storageManager.saveWsConfigs(new ArrayList<WSConfig>(configMap.values()));
                    }

                    readyHtml = "<div><h2 style=\"color:green;\">Imported successfully</h2></div>";
                } catch (Throwable e) {
                    ConfiLogger.logWarn("Config import failed", e);
                    readyHtml = "<div><h2 style=\"color:red;\">"
                            + "Import failed. Please make sure the contents is a valid XML that defines ConfiForms web-service connection configurations"
                            + "</h2></div>";
                    return ERROR;
                }
            } else {
                readyHtml = "<div><h2 style=\"color:red;\">Nothing to import or contents is in incorrect format</h2></div>";
            }
        } else {
            readyHtml = "<div><h2 style=\"color:red;\">No permissions to perform this operation</h2></div>";
            return ERROR;
        }

        return SUCCESS;
    }

    public String getReadyHtml() {
        return readyHtml;
    }
}
