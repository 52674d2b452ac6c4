/*
 * Returns as JSON, under the key "configs", the ConfiDoc configurations the current user may see,
 * sorted by name ignoring case. doGet loads the list, filter removes restricted entries in place,
 * and then the list is sorted and each entry is serialized with toJSON. POST is handled exactly
 * like GET.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Group;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import org.json.JSONObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfiDocConfigServlet extends HttpServlet {
    ConfiDocConfigManager confiDocConfigManager;
    PageManager pageManager;
    UserAccessor userAccessor;

    public ConfiDocConfigServlet(final @ComponentImport PageManager pageManager,
                                 ConfiDocConfigManager confiDocConfigManager,
                                 final @ComponentImport UserAccessor userAccessor) {
        this.pageManager = pageManager;
        this.confiDocConfigManager = confiDocConfigManager;
        this.userAccessor = userAccessor;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The returned list is changed in place by filter and sort, so it must be modifiable.
        List<ConfiDocConfig> configurations = confiDocConfigManager.load(true);

        filter(configurations, AuthenticatedUserThreadLocal.getUsername());

        // The sort runs after filtering, so only visible entries are ordered. For example, "beta",
        // "Alpha" and "gamma" come out as Alpha, beta, gamma.
        configurations.sort((confiDocConfig, confiDocConfig2) -> confiDocConfig.getName().compareToIgnoreCase(confiDocConfig2.getName()));

        List<JSONObject> configs = new ArrayList<>();
        for (ConfiDocConfig configuration : configurations) {
            configs.add(configuration.toJSON());
        }
        PrintWriter writer = resp.getWriter();
        JSONObject JSONObject = new JSONObject();
        JSONObject.put("configs", configs).write(writer);
        writer.flush();
        writer.close();
    }

    /**
     * Configurations without restrictions are always kept. A restricted one is dropped for an
     * anonymous (blank) username. Otherwise the user is allowed if any restriction entry names an
     * existing group the user belongs to, or exactly equals the username when no group has that
     * name. For example, with restrictions {"devs","alice"} and alice not in devs, "devs" fails on
     * membership and "alice" matches by name, so alice keeps it.
     */
    private void filter(List<ConfiDocConfig> configurations, String username) {
        for (Iterator<ConfiDocConfig> iterator = configurations.iterator(); iterator.hasNext(); ) {
            ConfiDocConfig config = iterator.next();
            if (config.hasRestrictions()) {
                if (StringUtils.isBlank(username)) {
                    iterator.remove();
                } else {
                    String restrictions[] = config.getRestrictionsSet();
                    boolean allowed = false;
                    for (String restriction : restrictions) {
                        // An entry that resolves to a group is checked only by membership, never
                        // compared with the username, so a user named like a group is matched only
                        // through that group.
                        Group group = userAccessor.getGroup(restriction);
                        if (group == null) {
                            if (restriction.equals(username)) {
                                allowed = true;
                                break;
                            }
                        } else {
                            if (userAccessor.hasMembership(group.getName(), username)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                    // Removal goes through the iterator to avoid ConcurrentModificationException
                    // while looping.
                    if (!allowed) {
                        iterator.remove();
                    }
                }
            }
        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
