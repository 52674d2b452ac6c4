/*
 * Renders the edit form for one excerpt definition type, but only for administrators. doDefault
 * looks up the type named by macroName, falls back to an empty type, and renders it into
 * readyHtml. For other users nothing is rendered and readyHtml stays null, yet the result is still
 * success.
 */
package com.calnetor.confluence.plugins.smarttemplates.action.config;

import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDefType;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfigLoadAction extends ConfigAction {
    static final String TEMPLATE_DB_CONFIG_EDIT = "/calnetor-st-templates/st-config/configEdit.vm";

    protected String macroName;
    protected String readyHtml;

    @StrutsParameter
    public void setMacroName(String macroName) {
        this.macroName = macroName;
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String doDefault() throws Exception {
        if (isAdmin()) {
            ExcerptDefType defType = null;
            // A blank or absent macroName skips the lookup and goes straight to the empty type.
            if (StringUtils.isNotBlank(macroName)) {
                defType = smartTemplateSourceManager.loadType(macroName);
            }

            // Covers both a blank name and a lookup that returns null, for example for an unknown
            // macroName.
            if (defType == null) {
                defType = ExcerptDefType.createEmpty();
            }

            Map<String, Object> context = MacroUtils.createDefaultVelocityContext();
            context.put("type", defType);
            readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_DB_CONFIG_EDIT, context);
        }
        return "success";
    }

    /**
     * Checks access with the permission and user services inherited from the base action.
     */
    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }
}
