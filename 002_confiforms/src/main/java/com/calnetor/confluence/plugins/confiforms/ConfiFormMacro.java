package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import jakarta.servlet.http.HttpSession;

/**
 * The "confiform" macro: it holds the definition of a form (its field definitions, field rules
 * and IFTTT rules are macros in its body, found by name in the page storage) and shows its body
 * inside an HTML form that posts the entry to trysave.action.
 */
public class ConfiFormMacro implements Macro {
    public static final String MACRO_NAME = "confiform";

    @ComponentImport
    protected XhtmlContent xhtmlUtils;

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String formName = params == null ? null : params.get("formName");
        ConfiLogger.log("Form definition rendering: " + formName + ", " + GeneralUtils.dumpContextDetails(conversionContext));
        try {
            String rendered = body == null || body.isEmpty() ? "" : xhtmlUtils.convertStorageToView(body, conversionContext);
            String pageId = conversionContext.getEntity() == null ? "" : String.valueOf(conversionContext.getEntity().getId());
            return "<form class=\"confiform\" method=\"post\" enctype=\"multipart/form-data\" action=\"" + GeneralUtils.getBaseUrl() + "/plugins/confiforms/trysave.action\">"
                    + hidden("pageId", pageId) + hidden("storagePageId", pageId) + hidden("registrationFormName", formName)
                    // each field's preview comes in a form of its own: forms do not nest, so only their contents stay
                    + "<div class=\"confiform-definition\" data-form-name=\"" + GeneralUtils.escapeXml(formName) + "\">" + rendered.replaceAll("</?form\\b[^>]*>", "") + "</div>"
                    + "<input type=\"submit\" value=\"" + GeneralUtils.escapeXml(ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.form.submit")) + "\"/></form>" + keptScripts(formName);
        } catch (Exception e) {
            throw new MacroExecutionException("Could not render the form '" + formName + "': " + e.getMessage(), e);
        }
    }

    /** The scripts that this form's rules kept for its next view, each in a script element; they leave the session. */
    private static String keptScripts(String formName) {
        HttpSession session = GeneralUtils.getRequest() == null ? null : GeneralUtils.getRequest().getSession(false);
        StringBuilder scripts = new StringBuilder();
        for (String name : session == null ? Collections.<String>emptyList() : Collections.list(session.getAttributeNames())) {
            if (name.startsWith(BaseAction.SESSION_JS + GeneralUtils.unnullify(formName) + "_") && session.getAttribute(name) instanceof List) {
                for (Object script : (List<?>) session.getAttribute(name)) {
                    scripts.append("<script>").append(script).append("</script>");
                }
                session.removeAttribute(name);
            }
        }
        return scripts.toString();
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "\"/>";
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
