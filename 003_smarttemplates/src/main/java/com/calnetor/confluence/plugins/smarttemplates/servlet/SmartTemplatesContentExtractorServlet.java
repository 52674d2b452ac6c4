/*
 * Serves the editor the list of excerpt definitions found in a chosen page or template, as an HTML
 * fragment rendered from a Velocity template. The type parameter selects the source kind through
 * SmartTemplateSourceManager.asSource, content gives the source id, and pageId gives the page
 * whose context the lookup runs in. POST is served the same way.
 */
package com.calnetor.confluence.plugins.smarttemplates.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDef;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplateSourceManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SmartTemplatesContentExtractorServlet extends HttpServlet {

    final static String TEMPLATE_MACRO_EXCERPTS = "/calnetor-st-templates/editor-excerpt-defs.vm";

    XhtmlContent xhtmlUtils;
    SmartTemplateSourceManager smartTemplateSourceManager;
    PageManager pageManager;
    TemplateRenderer renderer;

    public SmartTemplatesContentExtractorServlet(
            XhtmlContent xhtmlUtils,
            SmartTemplateSourceManager smartTemplateSourceManager,
            PageManager pageManager,
            @ComponentImport TemplateRenderer renderer) {

        this.xhtmlUtils = xhtmlUtils;
        this.smartTemplateSourceManager = smartTemplateSourceManager;
        this.pageManager = pageManager;
        this.renderer = renderer;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        // Content type and charset are set here, before doGet asks for the writer, because the
        // servlet API ignores a charset set after getWriter.
        resp.setContentType("text/html;charset=utf-8");
        return new HashMap<String, Object>();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final String type = req.getParameter("type");
        final String contentId = req.getParameter("content");
        final String pageId = req.getParameter("pageId");

        SmartTemplateSourceManager.TemplateExcerptSource excerptType = smartTemplateSourceManager.asSource(type);

        final Map<String, Object> context = initVelocityContext(resp);
        // Without a content id the template is rendered with an empty context, so it gets no defs
        // entry.
        if (StringUtils.isNotBlank(contentId)) {
            try {
                // Both pageId and content must parse as longs; a blank pageId or any lookup
                // failure is swallowed by the catch, and the template again renders without defs.
                DefaultConversionContext dcc = new DefaultConversionContext(new PageContext(pageManager.getAbstractPage(Long.parseLong(pageId))));
                List<ExcerptDef> defs = smartTemplateSourceManager.findExcerptDefs(Long.parseLong(contentId), excerptType, dcc);

                context.put("defs", defs);

            } catch (Exception e) {
                // ignore
            }
        }

        PrintWriter writer = resp.getWriter();
        // Rendering happens on every path, so the editor always receives a fragment even when the
        // lookup failed.
        this.renderer.render(TEMPLATE_MACRO_EXCERPTS, context, writer);
        writer.close();
    }
}
