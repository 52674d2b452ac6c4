/*
 * Renders a named excerpt macro from storage format. execute first rejects a name that another
 * excerpt of this macro on the same page also uses. It then returns empty output when hidden, and
 * otherwise converts the body to view HTML and wraps it, with an optional divId, in a Velocity
 * template. Parameters and elapsed time are logged around each call.
 */
package com.calnetor.confluence.plugins.smarttemplates.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfiSmartExcerptMacro implements Macro {

    public static final String MACRO_NAME = "calnetor-smart-excerpt";
    static final String EXCERPT_TEMPLATE = "/calnetor-st-templates/excerpt-contents.vm";

    @ComponentImport
    protected XhtmlContent xhtmlUtils;

    public ConfiSmartExcerptMacro() {
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        long started = System.currentTimeMillis();
        ConfiLogger.log("ConfiTemplate (excerpt) rendering has started... Context: " + MacroUtils.dumpContextDetails(conversionContext) + ", " + MacroUtils.dumpParameters(params) + ", Macro body = '" + body + "'");
        try {
            String excerptName = params.get("name");
            // Collects every excerpt of this macro type from the page's stored body, so the
            // uniqueness check sees all of them.
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
                    MACRO_NAME, conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, conversionContext, null);
            // The count is skipped when there is no name or only one excerpt on the page. Example:
            // with excerpts named a, a and b, rendering one named a counts 2 and throws, while
            // rendering b counts 1 and passes.
            if (excerptName != null && macroDefinitions.size() > 1) {
                int count = 0;
                for (MacroDefinition macroDefinition : macroDefinitions) {
                    if (excerptName.equals(MacroUtils.getParameter(macroDefinition, "name"))) {
                        count++;
                    }
                }
                // The current excerpt counts itself, so only a count above one means a duplicate.
                // This check runs before the hidden test, so hidden duplicates fail too.
                if (count > 1) {
                    throw new MacroExecutionException("Excerpt must have a unique name within a page");
                }
            }
            // parseBoolean yields true only for 'true' in any letter case; a missing parameter
            // gives false.
            boolean hidden = Boolean.parseBoolean(params.get("hidden"));
            if (hidden) {
                return "";
            }

            String rendered = xhtmlUtils.convertStorageToView(body, conversionContext);
            Map<String, Object> context = MacroUtils.createDefaultVelocityContext();
            String divId = params.get("divId");
            // divId goes into the context only when it is non-blank; otherwise the template sees
            // it as absent.
            if (StringUtils.isNotBlank(divId)) {
                context.put("divId", divId);
            }
            context.put("renderedHtml", rendered);
            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(EXCERPT_TEMPLATE, context);
        } catch (Exception e) {
            // Every failure, including the duplicate-name exception above, is wrapped again in a
            // MacroExecutionException carrying the same message.
            throw new MacroExecutionException(e.getMessage(), e);
        } finally {
            // Runs after success, after failure and after the hidden early return, so the elapsed
            // time is logged in each case.
            ConfiLogger.log("ConfiTemplate (excerpt) has been rendered in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
