/*
 * Renders an HTML fragment listing the latest version of each attachment on one page. doGet reads
 * pageId, loads the page and checks that the current user has VIEW permission. It then puts the
 * attachments and the pageId into the map built by initVelocityContext and renders the attachments
 * template into the response writer. POST requests take the same path.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.macros.AbstractConfiDocMacro;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfiDocAttachmentsServlet extends HttpServlet {
    ConfiDocConfigManager confiDocConfigManager;
    AttachmentManager attachmentManager;
    PageManager pageManager;
    PermissionManager permissionManager;

    @ComponentImport
    TemplateRenderer renderer;

    public ConfiDocAttachmentsServlet(ConfiDocConfigManager confiDocConfigManager,
                                      final @ComponentImport TemplateRenderer renderer,
                                      final @ComponentImport AttachmentManager attachmentManager,
                                      final @ComponentImport PageManager pageManager,
                                      final @ComponentImport PermissionManager permissionManager) {
        this.confiDocConfigManager = confiDocConfigManager;
        this.renderer = renderer;
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Sets the HTML content type and charset on the response before any writer is obtained,
     * because a charset set after getWriter no longer affects the writer's encoding. It then
     * returns an empty, modifiable map for the template values.
     */
    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<String, Object>();
        return context;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pageId = req.getParameter("pageId");
        // A missing or blank pageId ends the request with an empty body and the default status,
        // not an error.
        if(StringUtils.isBlank(pageId)){
            return;
        }
        // A non-numeric pageId makes Long.parseLong throw NumberFormatException, which is not
        // caught here.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageId));
        // A page that does not exist and a page the user may not view both get the same 403
        // answer, so the caller cannot tell them apart.
        if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(page);
        Map<String, Object> context = initVelocityContext(resp);

        // The template reads these two values by the keys "attachments" and "pageId".
        context.put("attachments", attachments);
        context.put("pageId", pageId);
        PrintWriter writer = resp.getWriter();
        renderer.render(AbstractConfiDocMacro.ATTACHMENTS_TEMPLATE_NAME, context, writer);
        // Closing the writer finishes the response body.
        writer.close();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
