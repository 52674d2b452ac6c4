/*
 * Lists global variables (ConfiDocGlobals) as JSON under the key "globals". For POST requests by
 * administrators, it first saves or removes one variable. doGet runs that optional change, loads
 * the globals, removes those the user is not permitted to see, and sorts the rest by name ignoring
 * case. It can narrow the list to the single name given in "vars". For administrators with no
 * "vars" parameter, it adds a leading "*" entry. doPost forwards to doGet.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import org.json.JSONObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfiDocGlobalsServlet extends HttpServlet {
    ConfiDocConfigManager confiDocConfigManager;
    PageManager pageManager;
    UserAccessor userAccessor;
    PermissionManager permissionManager;

    public ConfiDocGlobalsServlet(final @ComponentImport PageManager pageManager,
                                  ConfiDocConfigManager confiDocConfigManager,
                                  final @ComponentImport UserAccessor userAccessor,
                                  final @ComponentImport PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.confiDocConfigManager = confiDocConfigManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getMethod still reports "POST" after doPost forwards here, so only real POST requests
        // from administrators can change data. Both handlers are called, but each acts only when
        // subAction matches its own value.
        if ("POST".equalsIgnoreCase(req.getMethod()) && MacroUtils.isHasAdministrativeAccess(userAccessor, permissionManager)) {
            tryToHandleSave(req);
            tryToHandleRemove(req);
        }
        // Globals are loaded after any save or remove, so the response reflects the change.
        List<ConfiDocGlobals> globals = confiDocConfigManager.loadGlobals();
        filter(globals, AuthenticatedUserThreadLocal.getUsername());
        Collections.sort(globals, new Comparator<ConfiDocGlobals>() {
            @Override
            public int compare(ConfiDocGlobals g, ConfiDocGlobals g2) {
                return g.getName().compareToIgnoreCase(g2.getName());
            }
        });
        String paramName = req.getParameter("vars");
        List<JSONObject> jsoned = new ArrayList<>();
        // The wildcard entry comes first and appears only for administrators when no "vars" name
        // is requested.
        if (MacroUtils.isHasAdministrativeAccess(userAccessor, permissionManager) && StringUtils.isBlank(paramName)) {
            jsoned.add(new JSONObject().put("name", "*").put("value", "*"));
        }
        for (ConfiDocGlobals g : globals) {
            // When "vars" is given, only the global whose name equals it exactly is returned,
            // matching case. For example, vars=Foo skips "foo".
            if (!StringUtils.isBlank(paramName) && !paramName.equals(g.getName())) {
                continue;
            }
            jsoned.add(g.toJSON());
        }
        PrintWriter writer = resp.getWriter();
        JSONObject JSONObject = new JSONObject();
        JSONObject.put("globals", jsoned).write(writer);
        writer.flush();
        writer.close();
    }

    private void tryToHandleSave(HttpServletRequest req) throws ServletException {
        if ("save".equals(req.getParameter("subAction"))) {
            String name = req.getParameter("name");
            String value = req.getParameter("value");
            String restrictions = req.getParameter("restrictions");

            // The name must be non-blank and made only of letters or digits, so "my_var" is
            // rejected. The ServletException aborts the request before any listing. value and
            // restrictions are passed on without checks and may be null.
            if (!StringUtils.isNotBlank(name) || !StringUtils.isAlphanumeric(name)) {
                throw new ServletException("Parameter value should be given and must be alphanumeric");
            }
            confiDocConfigManager.saveGlobals(name, value, restrictions);
        }
    }


    /**
     * A blank name is ignored silently, unlike save, which throws.
     */
    private void tryToHandleRemove(HttpServletRequest req) {
        if ("remove".equals(req.getParameter("subAction"))) {
            String name = req.getParameter("name");
            if (StringUtils.isNotBlank(name)) {
                confiDocConfigManager.deleteGlobals(name);
            }
        }
    }

    /**
     * Removes, in place and through the iterator, every global that MacroUtils.isPermitted rejects
     * for this username.
     */
    private void filter(List<ConfiDocGlobals> globals, String username) {
        for (Iterator<ConfiDocGlobals> iterator = globals.iterator(); iterator.hasNext(); ) {
            ConfiDocGlobals g = iterator.next();
            if (!MacroUtils.isPermitted(g, userAccessor, username)) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
