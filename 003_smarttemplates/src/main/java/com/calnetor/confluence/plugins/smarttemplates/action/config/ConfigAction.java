/*
 * Builds the HTML for the configuration view. doDefault loads the supported excerpt definition
 * types from the injected manager, sorts them and renders them through a Velocity template. The
 * result is kept for the view to read through getConfigHtml, and subclasses reuse the manager
 * field.
 */
package com.calnetor.confluence.plugins.smarttemplates.action.config;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDefType;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplateSourceManager;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConfigAction extends ConfluenceActionSupport {
    static final String TEMPLATE_QUICK_START_CONTENT = "/calnetor-st-templates/st-config/configView.vm";

    /**
     * Injected through the setter. doDefault here and in the subclasses uses it without a null
     * check, so it must be set before any action runs.
     */
    protected SmartTemplateSourceManager smartTemplateSourceManager;
    private String configHtml;

    public ConfigAction() {
    }

    public String getConfigHtml() {
        return configHtml;
    }

    public void setSmartTemplateSourceManager(SmartTemplateSourceManager smartTemplateSourceManager) {
        this.smartTemplateSourceManager = smartTemplateSourceManager;
    }

    @Override
    public String doDefault() throws Exception {
        Map<String, Object> context = MacroUtils.createDefaultVelocityContext();

        List<ExcerptDefType> defTypes = smartTemplateSourceManager.loadSupportedTypes();
        // Sorts the returned list in place by the natural order of ExcerptDefType, so the list
        // must be modifiable.
        Collections.sort(defTypes);
        context.put("types", defTypes);

        configHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_QUICK_START_CONTENT, context);
        return super.doDefault();
    }
}
