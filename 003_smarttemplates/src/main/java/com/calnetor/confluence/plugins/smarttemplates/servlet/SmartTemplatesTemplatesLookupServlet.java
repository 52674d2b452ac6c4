/*
 * Answers template lookups with JSON. It gathers page templates from the requested space and from
 * the global list, filters them by title against the query, and writes the matches under a single
 * group. asJson shapes each template as an item with its id, title and a nested space object. POST
 * is answered like GET.
 */
package com.calnetor.confluence.plugins.smarttemplates.servlet;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmartTemplatesTemplatesLookupServlet extends HttpServlet {

    private PageTemplateManager pageTemplateManager;
    private SpaceManager spaceManager;
    private PermissionManager permissionManager;

    public SmartTemplatesTemplatesLookupServlet (PageTemplateManager pageTemplateManager, SpaceManager spaceManager, PermissionManager permissionManager) {
        this.pageTemplateManager = pageTemplateManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String query = req.getParameter("query");
        String spaceKey = req.getParameter("spaceKey");

        List<PageTemplate> allTemplates = new ArrayList<>();

        // Space templates are added only when spaceKey is given, names an existing space and the
        // current user may view it; otherwise only global templates are returned.
        if (StringUtils.isNotBlank(spaceKey)) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                allTemplates.addAll(pageTemplateManager.getPageTemplates(space));
            }
        }

        // include global
        allTemplates.addAll(pageTemplateManager.getGlobalPageTemplates());

        JSONObject result = new JSONObject();
        // Counts only the templates that pass the filter, and is reported as totalSize.
        int i=0;

        // all results are put into a single group named "template"
        JSONArray group = new JSONArray();
        result.put("group", group);

        JSONObject templateGroupInner = new JSONObject();
        group.put(templateGroupInner);
        templateGroupInner.put("name", "template");
        JSONArray templatesGroupResult = new JSONArray();
        templateGroupInner.put("result", templatesGroupResult);

        for (PageTemplate pageTemplate : allTemplates) {
            // Matching is a case-insensitive substring test on the title, so query meet matches
            // Team Meeting Notes; a blank or absent query keeps every template.
            if (StringUtils.isBlank(query) || pageTemplate.getTitle().toLowerCase().contains(query.toLowerCase())) {
                templatesGroupResult.put(asJson(pageTemplate));
                i++;
            }
        }
        // The response has the shape {group:[{name:template,result:[items]}], totalSize:n,
        // result:[]}. The matches live only inside the group, and the top-level result array is
        // always empty.
        result.put("totalSize", i);
        result.put("result", new JSONArray());

        // The JSON content type with utf-8 is set before getWriter, so the charset applies to the
        // written text.
        resp.setContentType("application/json;charset=utf-8");
        PrintWriter writer = resp.getWriter();
        writer.write(result.toString());
        writer.close();
    }

    private JSONObject asJson( PageTemplate template) {
        JSONObject item = new JSONObject();

        item.put("id", template.getId());
        item.put("type", "template");
        item.put("title", template.getTitle());

        JSONObject spaceObject = new JSONObject();
        Space space = template.getSpace();
        if (space != null) {
            spaceObject.put("key", space.getKey());
            spaceObject.put("name", space.getName());
            spaceObject.put("title", space.getName());
        } else {
            // Global templates have no space, so their space object carries only the [GLOBAL] key
            // and the space type, with no name or title.
            spaceObject.put("key", "[GLOBAL]");
        }
        spaceObject.put("type","space");

        item.put("space", spaceObject);

        return item;
    }
}
