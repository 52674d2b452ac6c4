/*
 * Drops the cached output of one smart template macro on a page. doGet finds the page's
 * calnetor-smart-template macros. For each whose identifier equals the macroId parameter, it
 * rebuilds the cache key from the macro's parameters, body, contentId and the remaining request
 * parameters, then passes that key to SmartTemplatesCacheManager.invalidateCache. POST behaves
 * like GET; errors produce a fixed text and the writer is always closed.
 */
package com.calnetor.confluence.plugins.smarttemplates.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplatesCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

public class CacheInvalidationServlet extends HttpServlet {

    private final XhtmlContent xhtmlUtils;
    private final PageManager pageManager;

    private final SmartTemplatesCacheManager smartTemplatesCacheManager;

    public CacheInvalidationServlet(XhtmlContent xhtmlUtils, PageManager pageManager, SmartTemplatesCacheManager smartTemplatesCacheManager) {
        this.xhtmlUtils = xhtmlUtils;
        this.pageManager = pageManager;
        this.smartTemplatesCacheManager = smartTemplatesCacheManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final String contentId = req.getParameter("contentId");
        final String macroId = req.getParameter("macroId");
        final PrintWriter writer = resp.getWriter();

        try {

            // A missing or non-numeric contentId throws here and is answered with the error text;
            // an unknown page yields an empty response.
            final AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(contentId));
            final DefaultConversionContext dcc = new DefaultConversionContext(new PageContext(abstractPage));

            if (abstractPage != null) {
                final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("calnetor-smart-template", abstractPage.getBodyAsString(), xhtmlUtils, dcc, null);
                // Every macro with a matching identifier is processed, so duplicates each
                // invalidate their own key and each add the confirmation text; with no match the
                // response stays empty.
                for(MacroDefinition macroDef : macroDefinitions) {

                    final String id = getMacroId(macroDef);
                    if (id.equals(macroId)) {

                        // The key is four pieces joined in a fixed order. If the order or any
                        // piece differs from the key the entry was stored under, invalidateCache
                        // finds nothing to remove.
                        String macroHash = MacroUtils.signature(macroDef.getParameters()) + MacroUtils.signature(macroDef.getBodyText()) + contentId + getRequestParametersSignature(req);
                        smartTemplatesCacheManager.invalidateCache(macroHash);

                        writer.print("Macro found, cache has been invalidated");
                    }
                }
            }
        } catch (Exception e) {
            writer.print("Could not render...");
            ConfiLogger.log("Could not render... " + e.toString(), e);

        }
        writer.close();
    }

    // The macro keys its cache entry with the rendering request's parameters too; they are passed
    // here beside contentId and macroId, and hashed the same way.
    private String getRequestParametersSignature(HttpServletRequest req) {
        // Appends each name and then all of its values, skipping contentId and macroId: region=eu
        // plus tag=a&tag=b gives regioneutagab before hashing. The string follows the order in
        // which getParameterNames yields the names, and an empty remainder still goes through
        // signature.
        StringBuilder sb = new StringBuilder();
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            if (!"contentId".equals(paramName) && !"macroId".equals(paramName)) {
                sb.append(paramName);
                for (String parameterValue : req.getParameterValues(paramName)) {
                    sb.append(parameterValue);
                }
            }
        }
        return MacroUtils.signature(sb.toString());
    }

    /**
     * An empty string stands in for a missing or unreadable identifier, so an absent macroId
     * parameter never matches.
     */
    private  String getMacroId(MacroDefinition macroDef) {
        try {
            return macroDef.getMacroIdentifier().isPresent() ? macroDef.getMacroIdentifier().get().getId() : "";
        } catch(Exception ignore) {
            return "";
        }
    }

}
