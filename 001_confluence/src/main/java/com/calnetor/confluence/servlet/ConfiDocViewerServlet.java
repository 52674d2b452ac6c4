/*
 * Looks up a Confluence attachment by "attachmentId". If the current user may view the content
 * that holds it, the servlet returns either an HTML viewer page with its download URL
 * ("show=true") or a JSON description of it. A request without an attachment id gets an empty
 * response, and POST is handled like GET.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import org.json.JSONObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class ConfiDocViewerServlet extends HttpServlet {
    ConfiDocConfigManager confiDocConfigManager;
    AttachmentManager attachmentManager;
    PageManager pageManager;
    @ComponentImport
    TemplateRenderer renderer;
    SettingsManager settingsManager;
    PermissionManager permissionManager;


    public ConfiDocViewerServlet(ConfiDocConfigManager confiDocConfigManager, @ComponentImport TemplateRenderer renderer,
                                 @ComponentImport AttachmentManager attachmentManager, @ComponentImport PageManager pageManager,
                                 @ComponentImport SettingsManager settingsManager, @ComponentImport PermissionManager permissionManager) {
        this.confiDocConfigManager = confiDocConfigManager;
        this.renderer = renderer;
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
        this.permissionManager = permissionManager;
    }

    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<>();
        return context;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pageId = req.getParameter("pageId");
        String attachmentId = req.getParameter("attachmentId");
        if (StringUtils.isNotBlank(attachmentId)) {
            String show = req.getParameter("show");
            // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
            // propagates out of doGet.
            Attachment attachment = attachmentManager.getAttachment(Long.parseLong(attachmentId));
            // Permission is checked on the attachment's container, not on the attachment itself. A
            // missing attachment and one the user may not view both give 404, so callers cannot
            // tell them apart.
            if (attachment == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment.getContainer())) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The absolute URL joins the global base URL and the attachment's download path as
            // plain strings, with no separator added.
            URL url = new URL(settingsManager.getGlobalSettings().getBaseUrl() + attachment.getDownloadPath());
            // A missing show value, or anything other than "true", selects the JSON reply.
            if (Boolean.parseBoolean(show)) {
                Map<String, Object> context = initVelocityContext(resp);
                context.put("url", url);
                // The writer is obtained after initVelocityContext has set the HTML type, so the
                // UTF-8 charset applies to the page.
                renderer.render("com/calnetor/confluence/plugins/confirest/macros/viewer.vm", context, resp.getWriter());
            } else {
                // The JSON reply carries id, name, version and url. Its content type is set before
                // getWriter so that UTF-8 is used.
                resp.setContentType("application/json;charset=utf-8");
                resp.getWriter().print(asJSON(attachment).put("url", url.toString()));
            }
        }
    }

    /**
     * Builds only the three stored attachment fields; the caller adds the computed URL.
     */
    private JSONObject asJSON(Attachment attachment) {
        JSONObject jsonObject = new org.json.JSONObject();
        jsonObject.put("id", attachment.getId());
        jsonObject.put("name", attachment.getFileName());
        jsonObject.put("version", attachment.getVersion());
        return jsonObject;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
