/*
 * Renders the card view: it reuses ConfiDocTableMacro's flow but supplies the card template, the
 * card row template and the "card" view type, and turns JSON parsing failures into a hint to use
 * the excerpt macro.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import org.json.JSONException;

import java.util.Map;

public class ConfiDocCardMacro extends ConfiDocTableMacro {
    static final String TEMPLATE_NAME_CARD = ConfiDocCardMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/view-card.vm";
    public static final String MACRO_NAME = "confidoc-card";

    @Override
    protected String renderTemplate(Map<String, Object> context) {
        // Produces the whole card markup as a String from the card template and the context built
        // by the inherited flow.
        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_CARD, context);
    }

    @Override
    protected String getViewType() {
        return "card";
    }

    @Override
    protected void handleException(Map<String, Object> context, String serviceId, ConfiDocConfig config, Throwable e) throws MacroExecutionException {
        ConfiDocLogger.log("Error rendering the view. " + e.getMessage(), e);
        if (e instanceof JSONException) {
            handleMacroExceptions(context, serviceId, config, new IllegalStateException("Looks like you are trying to show un-structured data with CardView macro. Please use ConfiDoc Excerpt macro for showing un-stuctured content", e));
        }
    }

    @Override
    String getRowRenderingTemplateName() {
        // Built from ConfiDocTableMacro's package, which is this package, so the row template
        // lives in the same directory as TEMPLATE_NAME_CARD.
        return ConfiDocTableMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/render-card-row.vm";
    }
}
