/*
 * Renders one smart template macro from a page on request, after the page itself has loaded. doGet
 * reads contentId, macrohash and hash, loads the page, checks VIEW permission for the current
 * user, collects the page's calnetor-smart-template macros and renders the first match through
 * renderMacro. POST is served the same way. Any exception writes a fixed error text instead, and
 * the writer is closed on every path.
 */
package com.calnetor.confluence.plugins.smarttemplates.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class AsyncLoaderServlet extends HttpServlet {

    private final XhtmlContent xhtmlUtils;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public AsyncLoaderServlet(XhtmlContent xhtmlUtils, PageManager pageManager, PermissionManager permissionManager) {
        this.xhtmlUtils = xhtmlUtils;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final String contentId = req.getParameter("contentId");
        final String hash = req.getParameter("hash");
        final String macroId = req.getParameter("macrohash");
        final PrintWriter writer = resp.getWriter();

        try {

            // A missing or non-numeric contentId makes parseLong throw, which lands in the catch
            // below and produces the error text.
            final AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(contentId));
            final DefaultConversionContext dcc = new DefaultConversionContext(new PageContext(abstractPage));
            boolean found = false;
            // When the page is absent or the user lacks VIEW permission, nothing is written and
            // the response body stays empty.
            if (abstractPage != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, abstractPage)) {
                final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("calnetor-smart-template", abstractPage.getBodyAsString(), xhtmlUtils, dcc, null);
                // first match by macro id, then fall back to the macro signature
                for(MacroDefinition macroDef : macroDefinitions) {

                    // The found flag stops output after the first hit, so at most one macro is
                    // written even if several share an identifier.
                    if (!found) {
                        final String id = getMacroId(macroDef);
                        if (id.equals(macroId)) {
                            renderMacro(req, resp, writer, dcc, macroDef);
                            found = true;
                        }
                    }
                }

                // This pass only acts when no identifier matched. The hash parameter must equal
                // the macro's signature with contentId appended: for contentId 123, a macro whose
                // signature is S matches only hash S123.
                for(MacroDefinition macroDef : macroDefinitions) {

                    if (!found) {
                        final String macroSignature = MacroUtils.signature(macroDef) + contentId;
                        if (macroSignature.equals(hash)) {
                            renderMacro(req, resp, writer, dcc, macroDef);
                            found = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            writer.print("Could not render...");
            ConfiLogger.log("Could not render... " + e.toString(), e);

        }
        writer.close();
    }

    private void renderMacro(HttpServletRequest req, HttpServletResponse resp, PrintWriter writer, DefaultConversionContext dcc, MacroDefinition macroDef) throws Exception {

        // The definition is changed in place before it is turned back into storage XHTML, so the
        // view conversion sees asyncLoading set to false.
        MacroUtils.setParameter(macroDef, "asyncLoading", "false");

        final String xhtml = MacroUtils.toMacroXhtml(macroDef);
        final String content = MacroUtils.convertStorageToView(xhtmlUtils, xhtml, dcc);

        writer.print(content);
    }

    /**
     * Returns an empty string when the macro has no identifier or reading it throws. An empty
     * macrohash therefore matches the first macro lacking one, while an absent parameter matches
     * none.
     */
    private  String getMacroId(MacroDefinition macroDef) {
        try {
            return macroDef.getMacroIdentifier().isPresent() ? macroDef.getMacroIdentifier().get().getId() : "";
        } catch(Exception ignore) {
            return "";
        }
    }

}
