/*
 * Holds several Jira issue keys from one application link. asHtml renders a select2 text input
 * whose value is the comma-joined keys. Its existing-data attribute carries a JSON array for those
 * issues, built by loadIssues and issueToJSONLookup. The view page renders each key through
 * JiraIssueRegEntryDef.renderIssueView. loadIssues batch-preloads keys through the cached
 * connection manager and then fetches them one by one. The fatalFailureOnLoad flag, once set,
 * makes every later key in this instance a placeholder built from the key instead of a remote
 * call.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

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

public class MultiJiraIssueRegEntryDef extends DynamicMultiLabelRegEntryDef implements JiraIssueLoadingDef {

    protected CacheableJiraConnectionManager jiraConnectionManager;

    protected String appLinkName;
    protected String fields;
    /**
     * Set by loadIssues when a load error counts as fatal. Only the setter clears it again.
     */
    private boolean fatalFailureOnLoad;

    public MultiJiraIssueRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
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

    protected String asHtml(String value) {
        value = value==null?"":value;
        List<String> issues = getAsLabels(value);
        // issues.toString() gives "[ABC-1, ABC-2]", and the substring strips the brackets to leave
        // "ABC-1, ABC-2".
        return " <input type=\"text\" class=\"text medium-field cf_select2\" data-target=\"#i_" + name + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + (!issues.isEmpty()?GeneralUtils.escapeXml(issues.toString().substring(1,issues.toString().length()-1), false):"") + "\"" +
                            " existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(value)) + "\" appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\"/>" +
                            "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>";
    }

    /**
     * A non-empty value gives a JSON array such as "[{...},{...}]", with a comma before every
     * entry after the first. An empty or null value gives an empty string, not "[]".
     */
    private String prepareExistingDataJSON(String storageValue) {
        if (storageValue != null && !storageValue.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            List<JiraIssue> jiraIssues = loadIssues(storageValue);
            for (JiraIssue jiraIssue : jiraIssues) {
                if (sb.length() > 0) sb.append(",");
                sb.append(issueToJSONLookup(jiraIssue.getKey(), jiraIssue));
            }
            return "[" + sb + "]";
        } else {
            return "";
        }
    }
    
    /**
     * An issue that was found gives its key, its summary (made OWASP-safe, then JSON-escaped) and
     * its issue-type icon URL. A null or not-found issue gives the supplied key with an empty
     * summary and image, for example {"key":"ABC-1", "summary":"", "img": ""}.
     */
    public static String issueToJSONLookup(String issueKey, JiraIssue jiraIssue) {
        StringBuilder sb = new StringBuilder();
        if (jiraIssue != null && !jiraIssue.isNotFound()) {
            sb.append("{\"key\":\"").append(escapeJson(jiraIssue.getKey())).append("\", \"summary\":\"").append(escapeJson(GeneralUtils.xssOWASPSafe(jiraIssue.getSummary()))).append("\", \"img\":\"").append(escapeJson(jiraIssue.getProperty("fields.issuetype.iconUrl"))).append("\"}");
        } else {
            sb.append("{\"key\":\"").append(escapeJson(issueKey)).append("\", \"summary\":\"").append("\", \"img\": \"\"}");
        }
        return sb.toString();
    }

    private static String escapeJson(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The outer span is always emitted, even for a null or empty list. Each entry is split again
     * on spaces, so "ABC-1 ABC-2" renders two issue views.
     */
    protected String getAsHtmlLabels(List<String> jiraKeys, String css) {
        StringBuilder r = new StringBuilder();
        r.append("<span ").append(getCssAsStyleAndClasses(css)).append(" id=\"i_sel_").append(name).append("\">");
        if (jiraKeys != null) {
            for(String jiraKey : jiraKeys) {
                if(StringUtils.isNotBlank(jiraKey)){
                    String[] keys = GeneralUtils.splitWithTrim(jiraKey.trim(), " ");
                    for(String key : keys){
                            r.append(JiraIssueRegEntryDef.renderIssueView(jiraConnectionManager, appLinkName, key, name, getLimitFields(), this));
                    }
                }
            }
        }
        r.append("</span> ");
        return r.toString();
    }

    @Override
    public List<String> getAsLabels(String storageValue) {
        List<String> asLabels = super.getAsLabels(storageValue);
        // Upper-cases in place, which relies on the parent returning a modifiable list.
        asLabels.replaceAll(String::toUpperCase);
        return asLabels;
    }

    @Override
    boolean trySplitBySpace() {
        return true;
    }

    @Override
    public boolean isValid(String jsonValue) {
        // Accepts any value without checking that the issues exist.
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Supplies a default message when none is configured.
        return StringUtils.isBlank(super.getValidationMessage())?"Could not find Jira issue by given key.":super.getValidationMessage();
    }

    public String getType() {
        return "multijira";
    }

    @Override
    public List<JiraIssue> loadIssues(String keys) {
        List<JiraIssue> jiraIssues = new ArrayList<>();
        if (StringUtils.isNotBlank(keys)) {
            List<String> jiraKeys = getAsLabels(keys);
            // Preloads only when there are two or more keys. The LinkedHashSet drops duplicates
            // and keeps their order. On failure it logs the error and, if the error is fatal, sets
            // the flag so the loop below makes no further calls.
            if (jiraKeys.size() > 1) {
                try {
                    ConfiLogger.log("About to preload issues by keys: " + StringUtils.join(jiraKeys.iterator(), ","));
                    jiraConnectionManager.preloadIssues(appLinkName, new LinkedHashSet<>(jiraKeys), getLimitFields());
                } catch (JiraConnectionManager.JiraStorageException jse) {
                    if (JiraIssueRegEntryDef.isFatalFailureOnIssueLoad(jse)) {
                        setFatalFailureOnLoad(true);
                    }
                    ConfiLogger.logWarn("Could not preload issues by keys: " + StringUtils.join(jiraKeys.iterator(), ",") +
                            (isFatalFailureOnLoad() ? "" : ". Will try one by one..."), jse);
                }
            }
            // The result has one entry per key, duplicates included, in input order.
            for (String jiraKey : jiraKeys) {
                if (isFatalFailureOnLoad()) {
                    jiraIssues.add(JiraIssue.create(jiraKey));
                } else {
                    try {
                        jiraIssues.add(jiraConnectionManager.getIssue(appLinkName, jiraKey, getLimitFields()));
                    } catch (JiraConnectionManager.JiraStorageException jse) {
                        // A failed key still yields a placeholder entry. A fatal error also
                        // switches all remaining keys to placeholders.
                        if (JiraIssueRegEntryDef.isFatalFailureOnIssueLoad(jse)) {
                            setFatalFailureOnLoad(true);
                        }
                        ConfiLogger.logWarn("Could not load issue by key: " + jiraKey + ". Skipped.", jse);
                        jiraIssues.add(JiraIssue.create(jiraKey));
                    }
                }
            }
        }
        return jiraIssues;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    @Override
    public Set<String> getLimitFields() {
        // Null gives an empty set. "summary,status" gives {summary, status} in order with
        // duplicates dropped. Parts are not trimmed, so "summary, status" keeps " status".
        return fields == null?Collections.emptySet():new LinkedHashSet<>(Arrays.asList(fields.split(",")));
    }

    public JiraIssueRegEntryDef toSingleJiraDef() {
        // Copies the shared settings, application link, fields and connection manager. The
        // fatal-failure flag is not passed on.
        JiraIssueRegEntryDef jiraIssueRegEntryDef = new JiraIssueRegEntryDef(name, title, description, placeholder, required, css, this.validation, this.validationMessage, this.strictValidation, restrictions);
        jiraIssueRegEntryDef.setAppLinkName(appLinkName);
        jiraIssueRegEntryDef.setFields(fields);
        jiraIssueRegEntryDef.setJiraConnectionManager(jiraConnectionManager);
        return jiraIssueRegEntryDef;
    }

    @Override
    public void setFatalFailureOnLoad(boolean fatalFailureOnLoad) {
        this.fatalFailureOnLoad = fatalFailureOnLoad;
    }

    @Override
    public boolean isFatalFailureOnLoad() {
        return fatalFailureOnLoad;
    }
}
