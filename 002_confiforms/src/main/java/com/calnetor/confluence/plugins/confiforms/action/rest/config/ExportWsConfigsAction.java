/*
 * Builds a read-only export of the ConfiForms web-service connection configs for administrators.
 * The configs are loaded from StorageManager, turned into XML, and shown in an HTML textarea that
 * the view reads through getReadyHtml. Non-administrators get an empty string, and the action
 * still returns SUCCESS.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Just return as text enctoded ConfiForms internal WebService configs
 */
public class ExportWsConfigsAction extends BaseUrlAwareConfluenceActionSupport {
    protected StorageManager storageManager;
    private String readyHtml;

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public String execute() throws Exception {
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            List<WSConfig> wsConfigs = storageManager.loadWsConfigs(true);
            String xml = storageManager.transformConfigsToXml(wsConfigs);
            // The XML elements carry the fully qualified WSConfig class name, so both tags are
            // renamed to ws-config. ImportWsConfigsAction renames them back before it parses the
            // text.
            xml = StringUtils.replace(xml, "<" + WSConfig.class.getName() + ">", "<ws-config>");
            xml = StringUtils.replace(xml, "</" + WSConfig.class.getName() + ">", "</ws-config>");
            // The XML is passed through GeneralUtils.xssSafe so that its markup shows as text
            // inside the textarea.
            readyHtml = "<textarea style=\"width:100%\" rows=\"30\">" + GeneralUtils.xssSafe(xml) + "</textarea>";
        } else {
            readyHtml = "";
        }
        return SUCCESS;
    }

    public String getReadyHtml() {
        return readyHtml;
    }
}
