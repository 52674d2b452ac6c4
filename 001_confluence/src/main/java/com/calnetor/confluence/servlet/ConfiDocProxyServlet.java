/*
 * Streams the raw content of a ConfiDoc service back to the browser, with the service chosen by
 * "serviceId". The config is checked against its restrictions and then pointed at a source. Local
 * Confluence sources use the "params" location; other sources use the config's own URL, with a
 * resource override or user parameters applied. The data factory fetches the bytes, optionally
 * from its cache. An unknown or restricted service gets an empty response.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.FileWrapper;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.macros.AbstractConfiDocMacro;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfiDocProxyServlet extends HttpServlet {
    private ConfiDocDataFactory dataFactory;
    PageManager pageManager;
    UserAccessor userAccessor;

    PermissionManager permissionManager;

    public ConfiDocProxyServlet(@ComponentImport PermissionManager permissionManager,
                                @ComponentImport PageManager pageManager, ConfiDocDataFactory dataFactory,
                                @ComponentImport UserAccessor userAccessor,
                                @ComponentImport OutboundWhitelist outboundWhitelist) {
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.dataFactory = dataFactory;
        this.userAccessor = userAccessor;
        // The whitelist is optional; only a non-null one is passed to the data factory.
        if (outboundWhitelist != null) dataFactory.setOutboundWhitelist(outboundWhitelist);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String serviceId = req.getParameter("serviceId");
        String contentType = req.getParameter("contentType");
        String params = req.getParameter("params");
        String resource = req.getParameter("resource");
        // parseBoolean treats a missing value or anything other than "true" as false, so each
        // request must ask for the cache.
        boolean useCache = Boolean.parseBoolean(req.getParameter("useCache"));
        ConfiDocConfig config = dataFactory.getConfig(serviceId);
        // A null config or a failed restriction check writes nothing and sends no error status.
        if ((config != null) && !isRestricted(config)) {
            FileWrapper raw = null;
            if (config.isLocalConfluence() && !config.isDatabaseConnection()) {
                config.setUrl(params);
                raw = dataFactory.getRaw(config, params, useCache);
            } else {
                // A non-blank resource replaces the configured one and skips parameter
                // substitution. Otherwise the user's values are matched to the config's declared
                // parameter names and applied to its URL.
                if (StringUtils.isNotBlank(resource)) {
                    config.setResource(resource);
                } else {
                    config.applyUrlParams(AbstractConfiDocMacro.getUserParams(params, config.getParams()));
                }
                raw = dataFactory.getRaw(config, config.getUrl(), useCache);
            }
            ServletOutputStream os = null;
            try {
                os = resp.getOutputStream();
                byte[] contentAsRaw = raw.getContentAsRaw();
                // Length, type and headers are set before the body is written, because they cannot
                // change once the response is committed.
                resp.setContentLength(contentAsRaw.length);

                if (ConfiDocLogger.isDebugEnabled()) {
                    raw.getContentAsString();
                }
                // A caller-supplied content type wins; otherwise the fetched file's own type is
                // passed through.
                if (StringUtils.isNotBlank(contentType)) {
                    resp.setContentType(contentType);
                } else {
                    resp.setContentType(raw.getContentType());
                }
                // The sandbox policy makes browsers treat the content as a unique origin with
                // scripts and forms disabled, even though it is served from this host.
                resp.setHeader("Content-Security-Policy", "sandbox");
                os.write(contentAsRaw);
                os.flush();
            } finally {
                if (os != null) {
                    IOUtils.closeQuietly(os);
                }

            }
        }
    }

    /**
     * A user is restricted only when the config lists restrictions and the user is not an
     * administrator. Access is granted back if any comma-separated entry, after trimming, equals
     * the username or one of the user's groups. For example, "user1, devs" admits user1 and every
     * member of devs. Anonymous users stay restricted.
     */
    private boolean isRestricted(ConfiDocConfig config) {
        String username = AuthenticatedUserThreadLocal.getUsername();
        boolean restricted = false;
        if (config.hasRestrictions() && !isHasAdministrativeAccess()) {
            restricted = true;
            if (username != null) {
                String[] restrictions = config.getRestrictions().split(",");
                List<String> groups = userAccessor.getGroupNamesForUserName(username);
                for (String restriction : restrictions) {
                    if (restriction.trim().equals(username)) {
                        restricted = false;
                    }
                    for (String group : groups) {
                        if (restriction.trim().equals(group)) {
                            restricted = false;
                        }
                    }
                }
            }
        }
        return restricted;
    }

    private Map<String, String> getAsParamsMap(String params) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("values", params);
        return map;
    }

    /**
     * Protected, so a subclass can replace the check; the check itself is delegated to the shared
     * macro utility.
     */
    protected boolean isHasAdministrativeAccess() {
        return MacroUtils.isHasAdministrativeAccess(userAccessor, permissionManager);
    }


}
