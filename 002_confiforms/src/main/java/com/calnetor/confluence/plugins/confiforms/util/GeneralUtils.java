package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.web.context.StaticHttpContext;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Static helpers shared by the three parts: the current request, context dumps and field names.
 */
public class GeneralUtils {

    /**
     * The request of the current action, else the host's active request, else null.
     */
    public static HttpServletRequest getRequest() {
        try {
            HttpServletRequest request = AppActionContext.getRequest();
            return request != null ? request : new StaticHttpContext().getActiveRequest();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Space key, entity, output type and page-context parameters of a conversion context, for logs.
     */
    public static String dumpContextDetails(ConversionContext conversionContext) {
        if (conversionContext == null) {
            return "";
        }
        return "spaceKey: " + conversionContext.getSpaceKey() + ", entity: " + conversionContext.getEntity() +
                ", outputType: " + conversionContext.getOutputType() +
                (conversionContext.getPageContext() != null ? ", params: " + conversionContext.getPageContext().getParams() : "");
    }

    /**
     * A field name made safe for a CSS class or an attribute: every character other than a letter,
     * digit, '_' or '-' becomes '_'.
     */
    public static String prepareCfField(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
