/*
 * Runs the SQL of a DB-service config and returns the rows as JSON RegEntry records, so a user can
 * see which variables each column produces. The config is looked up by id, and access is granted
 * to administrators or to users who pass the config's restrictions. The SQL comes from the config,
 * picked by queryId, or from the sql parameter when the config has no query. Context variables are
 * substituted before the query runs. Every outcome, including failures, is written to readyHtml
 * with a matching Content-Type header, and the action always returns SUCCESS.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Service using which for given DB-service Query you can see mapping for variables that will be generated
 * based on the columns that will be queried from DB.
 */
public class ShowDBToRegEntryMapping extends LoadDBConfigAction {
    private String sql;
    private String queryId;

    @StrutsParameter
    public void setSql(String sql) {
        this.sql = sql;
    }

    @StrutsParameter
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public String execute() throws Exception {
        DBConfig config = null;

        try {
            if (StringUtils.isNotBlank(id)) {
                config = storageManager.loadDbConfig(id, true);

                if (config != null) {
                    // Java binds && tighter than ||, so an administrator always passes. Any other
                    // caller must not be anonymous and must match the edit restrictions when the
                    // config has them, or the view restrictions otherwise.
                    if (isAdmin() || (config.hasEditRestrictions() ?
                            BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) :
                            BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) && !AuthenticatedUserThreadLocal.isAnonymousUser()) {
                        // A config with a query overrides the sql request parameter. The query
                        // named by queryId is used if it resolves to non-blank SQL, and otherwise
                        // getQuerySQL is used. Only a config without a query leaves the sql
                        // parameter in effect.
                        if (config.hasQuery()) {
                            String querySQL = config.lookupQuery(queryId);
                            if (StringUtils.isBlank(querySQL)) {
                                sql = config.getQuerySQL();
                            } else {
                                sql = querySQL;
                            }
                        }
                        // SQL that contains entry references needs values from a real entry, which
                        // this service cannot supply, so it answers with a plain-text notice
                        // instead.
                        if (ValueFinder.hasEntryRef(sql)) {
                            readyHtml = "Showing mapping for proxy enabled configurations is not supported";
                            setHeaders("text");
                        } else {
                            UserServiceContext userServiceContext = getUserServiceContext();
                            // Context variables are substituted using an empty RegEntry and the
                            // current user, so the SQL can be run with no real entry behind it.
                            sql = ValueFinder.applyContextDataVars(
                                    sql, new RegEntry(), AuthenticatedUserThreadLocal.get(), Collections.emptyList(),
                                    false, false, userServiceContext, true);

                            int i = 0;

                            if (StringUtils.isNotBlank(sql)) {
                                List<RegEntry> entries = new ArrayList<RegEntry>();
                                List<DBResultRow> dbRows = storageManager.queryForRows(config.getId(), sql, true, userServiceContext, true);
                                for (DBResultRow dbRow : dbRows) {
                                    RegEntry entry = dbRow.asRegEntry();
                                    // Rows get consecutive record ids starting at 1 (first row 1,
                                    // second row 2) and all get the current time as their created
                                    // time, so the JSON looks like stored entries.
                                    entry.setRecordId(++i);
                                    entry.setCreated(System.currentTimeMillis());

                                    entries.add(entry);
                                }

                                // dumpToJSON returns bytes, which are decoded as UTF-8 to match
                                // the charset declared in the header.
                                readyHtml = new String(storageManager.dumpToJSON(entries), StandardCharsets.UTF_8);
                                setHeaders("application/json;charset=utf-8");
                            } else {
                                readyHtml = "SQL query parameter (sql) is missing";
                                setHeaders("text");
                            }
                        }
                    } else {
                        readyHtml = "You must have Confluence administrator permissions or have access to this configuration to use this service";
                        setHeaders("text");
                    }
                } else {
                    readyHtml = "Configuration was not found. Configuration id is incorrect";
                    setHeaders("text");
                }
            } else {
                readyHtml = "Configuration was not found";
                setHeaders("text");
            }

        } catch (Throwable e) {
            // When the exception has a blank message, the text goes straight from "error." to "
            // Please see...", and the full exception is written to the log.
            readyHtml = "Could not create DB mappings, as the request has resulted in an error. " +
                    (StringUtils.isBlank(e.getMessage()) ? "" : e.getMessage()) +
                    " Please see Confluence server logs for the detailed information";

            setHeaders("text");

            ConfiLogger.log("DB-service connection mappings creation has failed.", e);
        }

        return SUCCESS;
    }

    /**
     * Sets Content-Type and an inline Content-Disposition on the current response. When
     * AppActionContext has no response, nothing is set.
     */
    protected void setHeaders(String type) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", type);
            response.setHeader("Content-Disposition", "inline");
        }
    }

    /**
     * Each call creates a new UserServiceContext that carries only the page and storage managers,
     * with every other argument null.
     */
    public UserServiceContext getUserServiceContext() {
        return new UserServiceContext(null, pageManager, storageManager, null, null, null, null, null, null, null, null);
    }
}
