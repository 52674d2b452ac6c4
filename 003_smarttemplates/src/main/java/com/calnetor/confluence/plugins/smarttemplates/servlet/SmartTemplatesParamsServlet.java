/*
 * Builds the editor's parameter panel for a smart template macro as an HTML fragment from a
 * Velocity template. doGet fills a context map from the type, content, pageId and excerpt request
 * parameters: a label and title for the chosen page or template, and the excerpt definitions with
 * the requested one marked selected. resolveTitle takes the title from either the page or the
 * template manager, depending on type. POST is handled as GET.
 */
package com.calnetor.confluence.plugins.smarttemplates.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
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

public class SmartTemplatesParamsServlet extends HttpServlet {

    final static String TEMPLATE_MACRO_PARAMS = "/calnetor-st-templates/editor-params.vm";

    private final PageManager pageManager;
    private final PageTemplateManager pageTemplateManager;

    private final SmartTemplateSourceManager smartTemplateSourceManager;

    TemplateRenderer renderer;

    public SmartTemplatesParamsServlet(
            @ComponentImport TemplateRenderer renderer,
            PageManager pageManager,
            PageTemplateManager pageTemplateManager,
            SmartTemplateSourceManager smartTemplateSourceManager) {

        this.renderer = renderer;
        this.pageManager = pageManager;
        this.pageTemplateManager = pageTemplateManager;
        this.smartTemplateSourceManager = smartTemplateSourceManager;
    }

    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        return new HashMap<String, Object>();
    }

    private String getParameterValue(HttpServletRequest req, String key) {
        return req.getParameter(key);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final String type = req.getParameter("type");
        final String contentId = getParameterValue(req, "content");
        final String pageId = req.getParameter("pageId");
        final String excerptId = getParameterValue(req, "excerpt");
        final Map<String, Object> context = initVelocityContext(resp);
        // A blank type turns rendering off through the render flag and skips every lookup.
        if (StringUtils.isBlank(type)) {
            context.put("render", false);
        } else {
            context.put("render", true);
            // Only the exact string Page counts as a page; any other non-blank type, such as
            // Template, is treated as a page template both here and in resolveTitle.
            context.put("labelTitle", "Page".equals(type) ? "Page Title" : "Template Name");
            // The context key pageId carries the content parameter, not the pageId parameter, so
            // the panel shows the chosen source's id.
            context.put("pageId", contentId);
            context.put("pageTitle", StringUtils.isNotBlank(contentId) ? resolveTitle(contentId, type) : "");

            SmartTemplateSourceManager.TemplateExcerptSource excerptType = smartTemplateSourceManager.asSource(type);

            if (StringUtils.isNotBlank(contentId)) {
                try {

                    // pageId only supplies the conversion context. If it or content fails to
                    // parse, or the lookup throws, defs is left out of the context and the panel
                    // renders without choices.
                    DefaultConversionContext dcc = new DefaultConversionContext(new PageContext(pageManager.getAbstractPage(Long.parseLong(pageId))));
                    List<ExcerptDef> defs = smartTemplateSourceManager.findExcerptDefs(Long.parseLong(contentId), excerptType, dcc);
                    if (StringUtils.isNotBlank(excerptId)) {
                        // At most one definition is selected, because the loop stops at the first
                        // id equal to excerpt: excerpt=intro marks only the first def whose id is
                        // intro.
                        for(ExcerptDef def : defs) {
                            if (excerptId.equals(def.getId())) {
                                def.setSelected(true);
                                break;
                            }
                        }
                    }
                    context.put("defs", defs);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        PrintWriter writer = resp.getWriter();
        this.renderer.render(TEMPLATE_MACRO_PARAMS, context, writer);
        writer.close();
    }

    private String resolveTitle(String contentId, String type) {
        try {
            // Any failure, such as a non-numeric id or a missing page or template that makes the
            // getter call throw, falls through to an empty title.
            return "Page".equals(type) ? pageManager.getAbstractPage(Long.parseLong(contentId)).getDisplayTitle() : pageTemplateManager.getPageTemplate(Long.parseLong(contentId)).getTitle();
        } catch (Exception e) {
            // ignore
        }
        return "";
    }
}
