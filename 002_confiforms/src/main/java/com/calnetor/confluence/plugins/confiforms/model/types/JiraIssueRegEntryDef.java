/*
 * Stores one Jira issue key. The form renders a text input with the upper-cased key and an
 * existing-data attribute. That attribute holds a one-element JSON array built by
 * MultiJiraIssueRegEntryDef.issueToJSONLookup from loadIssue. The view calls renderIssueView. Both
 * paths fetch through jiraConnectionManager.getIssue with getLimitFields and share
 * fatalFailureOnLoad: once an access or set-up error is seen, later loads on the same instance
 * stop calling Jira and fall back to the key. getOriginalFieldValue returns the first loaded
 * issue.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.applinks.api.ApplicationLink;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * One Jira issue, by key, loaded through the application link. The view links to the issue and
 * shows its summary and status.
 */
public class JiraIssueRegEntryDef extends RegEntryDef implements JiraIssueLoadingDef {

    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    /**
     * Comma-separated issue field names; null means no limit. The parts are not trimmed, so
     * "summary, status" yields " status".
     */
    protected String fields;
    /**
     * Once true, loads on this instance stop calling Jira, because both loaders call getIssue only
     * while the flag is false.
     */
    private boolean fatalFailureOnLoad;

    public JiraIssueRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "jira";
    }

    @Override
    protected String asHtml(String value) {
        // Null becomes an empty key, which leaves existing-data empty and skips the lookup; for
        // example " abc-1 " becomes "ABC-1".
        String key = value == null ? "" : value.trim().toUpperCase();
        return " <input type=\"text\" " + getCssAsStyle(css) + " class=\"text medium-field cf_jira " + getCSSClasses(css) + "\" data-target=\"#i_" + name
                + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + GeneralUtils.escapeXml(key) + "\""
                + " existing-data=\"" + (key.isEmpty() ? "" : GeneralUtils.escapeXml("[" + MultiJiraIssueRegEntryDef.issueToJSONLookup(key, loadIssue(key)) + "]")) + "\""
                + " appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\"/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Passes this instance as the JiraIssueLoadingDef, so a fatal error met while rendering
        // also stops later calls to loadIssues.
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + renderIssueView(jiraConnectionManager, appLinkName, value.trim(), name, getLimitFields(), this) + "</span>";
    }

    /**
     * A link to the issue with its summary and status. Without a connection, or after a failure
     * that would repeat for every key (see isFatalFailureOnIssueLoad), only the key is shown.
     */
    public static String renderIssueView(CacheableJiraConnectionManager jiraConnectionManager, String appLinkName, String key, String name, Set<String> limitFields, JiraIssueLoadingDef def) {
        JiraIssue issue = null;
        // Skips Jira entirely when there is no manager or an earlier load already hit a fatal
        // error; the issue stays null.
        if (jiraConnectionManager != null && !def.isFatalFailureOnLoad()) {
            try {
                issue = jiraConnectionManager.getIssue(appLinkName, key, limitFields);
            } catch (JiraConnectionManager.JiraStorageException e) {
                // Only fatal errors raise the flag; any other failure is logged and the next key
                // is still tried.
                if (isFatalFailureOnIssueLoad(e)) {
                    def.setFatalFailureOnLoad(true);
                }
                ConfiLogger.logWarn("Could not load issue by key: " + key, e);
            }
        }
        // Failures and not-found issues look the same: a subtle lozenge with the key.
        if (issue == null || issue.isNotFound()) {
            return "<span class=\"aui-lozenge aui-lozenge-subtle cf_jira_notfound\" data-field=\"" + GeneralUtils.escapeXml(name) + "\">" + GeneralUtils.escapeXml(key) + "</span>";
        }
        // The manager is not null here, because an issue can only be non-null after a lookup
        // through it.
        ApplicationLink appLink = jiraConnectionManager.findAppLink(appLinkName);
        // Without an application link, href is empty; otherwise, for example, key ABC-1 gives the
        // display URL followed by /browse/ABC-1.
        String url = appLink == null ? "" : appLink.getDisplayUrl() + "/browse/" + GeneralUtils.urlEncode(issue.getKey());
        // The summary is filtered by the OWASP policy rather than escaped, so markup in a summary
        // is rendered.
        return "<a class=\"cf_jira_issue\" data-field=\"" + GeneralUtils.escapeXml(name) + "\" target=\"_blank\" href=\"" + GeneralUtils.sanitizeUrl(url) + "\">"
                + GeneralUtils.escapeXml(issue.getKey()) + "</a> " + GeneralUtils.xssOWASPSafe(GeneralUtils.unnullify(issue.getSummary()))
                + (StringUtils.isBlank(issue.getStatus()) ? "" : " <span class=\"aui-lozenge\">" + GeneralUtils.escapeXml(issue.getStatus()) + "</span>");
    }

    /**
     * Failures of access or set-up: asking again for the next key would fail the same way.
     */
    public static boolean isFatalFailureOnIssueLoad(JiraConnectionManager.JiraStorageException e) {
        // Every other exception type returns false, so that error affects only its own key.
        return e.isCredentialsRequired() || e.isUnauthorized() || e.isForbidden()
                || JiraConnectionManager.JiraStorageException.Type.UNTRUSTED.equals(e.getType())
                || JiraConnectionManager.JiraStorageException.Type.MALFORMED_URL.equals(e.getType());
    }

    private JiraIssue loadIssue(String key) {
        // keys may hold several space-separated keys; only the first loaded issue is used, and
        // null comes back when no non-blank key was given.
        List<JiraIssue> issues = loadIssues(key);
        return issues.isEmpty() ? null : issues.get(0);
    }

    @Override
    public List<JiraIssue> loadIssues(String keys) {
        List<JiraIssue> issues = new ArrayList<>();
        // Upper-cased and then split on spaces, so "abc-1  abc-2" yields ABC-1 and ABC-2; blank
        // pieces are skipped.
        for (String key : GeneralUtils.splitWithTrim(GeneralUtils.unnullify(keys).toUpperCase(), " ")) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            JiraIssue issue = null;
            if (jiraConnectionManager != null && !isFatalFailureOnLoad()) {
                try {
                    issue = jiraConnectionManager.getIssue(appLinkName, key, getLimitFields());
                } catch (JiraConnectionManager.JiraStorageException e) {
                    // Assigns rather than only raising the flag; this branch runs only while it is
                    // false, so a non-fatal error leaves it false.
                    setFatalFailureOnLoad(isFatalFailureOnIssueLoad(e));
                    ConfiLogger.logWarn("Could not load issue by key: " + key, e);
                }
            }
            // Each non-blank key adds one entry, so the list is as long as the key count; a
            // JiraIssue built from the key alone is added when nothing was loaded.
            issues.add(issue == null ? JiraIssue.create(key) : issue);
        }
        return issues;
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Null for a blank value; otherwise the first issue, which may be one built from the key
        // only.
        return StringUtils.isBlank(value) ? null : loadIssue(value.trim());
    }

    @Override
    public Set<String> getLimitFields() {
        // A new set on each call, in insertion order and without duplicates, for example
        // "summary,status,summary" gives [summary, status].
        return fields == null ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(fields.split(",")));
    }

    @Override
    public void setFatalFailureOnLoad(boolean fatalFailureOnLoad) {
        this.fatalFailureOnLoad = fatalFailureOnLoad;
    }

    @Override
    public boolean isFatalFailureOnLoad() {
        return fatalFailureOnLoad;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }
}
