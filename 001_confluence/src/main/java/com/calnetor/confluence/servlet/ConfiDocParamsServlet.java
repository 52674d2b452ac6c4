/*
 * Builds the HTML form fragment for editing a ConfiDoc service's parameters, with the service
 * chosen by the "type" request parameter. A config that reads the local Confluence instance
 * without a database connection gets local-connection templates, plus an attachment picker when
 * files are enabled. Any other config, or a missing one, gets the generic parameter template
 * filled from the "params" string. A page id is shown as a title, and its attachments are listed,
 * only when the current user may view that page.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.macros.AbstractConfiDocMacro;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfiDocParamsServlet extends HttpServlet {
    ConfiDocConfigManager confiDocConfigManager;
    @ComponentImport
    TemplateRenderer renderer;
    PageManager pageManager;

    AttachmentManager attachmentManager;
    PermissionManager permissionManager;

    public ConfiDocParamsServlet(ConfiDocConfigManager confiDocConfigManager, @ComponentImport TemplateRenderer renderer,
                                 @ComponentImport PageManager pageManager,
                                 @ComponentImport AttachmentManager attachmentManager,
                                 @ComponentImport PermissionManager permissionManager) {
        this.confiDocConfigManager = confiDocConfigManager;
        this.renderer = renderer;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Sets the HTML content type before any writer is obtained, because the container fixes the
     * response charset when getWriter is first called; each request gets a fresh, empty context.
     */
    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<>();
        return context;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = initVelocityContext(resp);
        String params = req.getParameter("params");
        String serviceId = req.getParameter("type");
        // Without a service type nothing is written, so the client gets an empty body.
        if (StringUtils.isBlank(serviceId)) return;
        ConfiDocConfig config = confiDocConfigManager.load(serviceId);
        // A null config skips this branch and falls through to the generic form, which then has no
        // fields.
        if ((config != null) && config.isLocalConfluence() && !config.isDatabaseConnection()) {
            PrintWriter writer = resp.getWriter();
            try {
                context.put("withAttachments", config.isLocalFiles());
                if (StringUtils.isNotBlank(params)) {
                    String pageAsString;
                    // "params" holds "pageId" or "pageId:attachmentId": "12345:678" gives page
                    // "12345" and attachment "678", while "12345" alone makes the attachment id
                    // default to "0" below.
                    String[] pageIdAndAttachmentId = params.split(":");
                    // In search mode the whole string, colons included, is the query and is not
                    // treated as ids.
                    if (config.isLocalSearch()) {
                        context.put("paramTitle", "Search query");
                        context.put("search", Boolean.TRUE);
                        context.put("page", params);
                        renderer.render(AbstractConfiDocMacro.LOCAL_CONN_TEMPLATE_NAME, context, writer);
                    } else {
                        context.put("paramTitle", "Page");
                        pageAsString = pageIdAndAttachmentId[0];
                        try {
                            // NumberUtils.toLong yields 0 for text that is not a number, so a bad
                            // id looks up page 0 instead of throwing.
                            Page pageLoaded = pageManager.getPage(NumberUtils.toLong(pageAsString));
                            // The title is shown only for an existing page the user may view;
                            // otherwise the typed id is echoed back, so a hidden page's title is
                            // never shown.
                            context.put("page", pageLoaded == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, pageLoaded) ? pageAsString : pageLoaded.getDisplayTitle());
                        } catch (Throwable e) {
                            context.put("page", pageAsString);
                        }
                        renderer.render(AbstractConfiDocMacro.LOCAL_CONN_TEMPLATE_NAME, context, writer);
                        // The attachment picker is appended to the same response after the page
                        // field, and only when files are enabled and a page id was given.
                        if (config.isLocalFiles() && StringUtils.isNotBlank(pageAsString)) {
                            AbstractPage page = pageManager.getAbstractPage(NumberUtils.toLong(pageIdAndAttachmentId[0]));
                            // A missing or unviewable page gives an empty list rather than an
                            // error, which matches the title check above.
                            List<Attachment> attachments = (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) ?
                                    Collections.emptyList() :
                                    attachmentManager.getLatestVersionsOfAttachments(page);
                            context.put("attachments", attachments);
                            context.put("pageId", page == null ? "" : pageAsString);
                            context.put("attachmentId", (pageIdAndAttachmentId.length > 1) ?
                                    pageIdAndAttachmentId[1] :
                                    "0");

                            renderer.render(AbstractConfiDocMacro.ATTACHMENTS_TEMPLATE_NAME, context, writer);
                        }
                    }
                } else {
                    // With no saved params, one blank field is rendered for each enabled mode, in
                    // the order pages, search, files. Each render sets paramTitle and search in
                    // the shared context before it runs.
                    if (config.isLocalPages()) {
                        context.put("paramTitle", "Page/Blog");
                        context.put("search", Boolean.FALSE);
                        renderer.render(AbstractConfiDocMacro.LOCAL_CONN_TEMPLATE_NAME, context, writer);
                    }
                    if (config.isLocalSearch()) {
                        context.put("paramTitle", "Search query");
                        context.put("search", Boolean.TRUE);
                        renderer.render(AbstractConfiDocMacro.LOCAL_CONN_TEMPLATE_NAME, context, writer);
                    }
                    if (config.isLocalFiles()) {
                        context.put("paramTitle", "Page");
                        context.put("search", Boolean.FALSE);
                        renderer.render(AbstractConfiDocMacro.LOCAL_CONN_TEMPLATE_NAME, context, writer);
                    }
                }
            } finally {
                // The writer is closed after all templates, even when rendering throws.
                writer.close();
            }
        } else {
            String[] configParams = (config != null) ? config.getParams() : new String[0];
            List<ConfigParam> cps = new ArrayList<>();
            for (String configParam : configParams) {
                // Each declared parameter takes its current value from the same "params" string.
                cps.add(new ConfigParam(configParam, ConfigParam.extractValue(configParam, params), config != null && config.isDatabaseConnection()));
            }
            context.put("configParams", cps);
            renderTemplate(resp, context, AbstractConfiDocMacro.CONFIG_PARAMS_TEMPLATE_NAME);
        }
    }

    private void renderTemplate(HttpServletResponse response, Map<String, Object> context, String templateName) throws IOException {
        PrintWriter writer = response.getWriter();
        renderer.render(templateName, context, writer);
        writer.close();
    }

    /**
     * Form posts are answered exactly like GET requests.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

}
