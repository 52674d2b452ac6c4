/*
 * Holds an Insight object key that is typed in as text. The form writes the trimmed key into a
 * text input tagged with the application link name. The view calls renderObjectView, which looks
 * the object up through the cached Jira connection manager. It falls back to the bare key in a
 * subtle lozenge when there is no manager, the lookup fails, or the lookup returns null.
 * getOriginalFieldValue does the same lookup and returns the object when it can.
 * InsightObjectSelectorRegEntryDef reuses the manager, link name and hideInsightKey.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;

import org.apache.commons.lang.StringUtils;

/**
 * One Insight object of the linked Jira, typed in by its key. The view shows "KEY - Name".
 */
public class InsightObjectRegEntryDef extends RegEntryDef {

    /**
     * May be null; renderObjectView and getOriginalFieldValue both check for that and fall back to
     * the key.
     */
    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    /**
     * This class has no setter for it; InsightObjectSelectorRegEntryDef provides
     * setHideInsightKey.
     */
    protected boolean hideInsightKey;

    public InsightObjectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "insight";
    }

    @Override
    protected String asHtml(String value) {
        // The key is trimmed before it is written, and a blank value leaves out the value
        // attribute.
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text medium-field cf_insight "
                + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\" appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\"" : "")
                + (isRequired() ? " aria-required=\"true\" required" : "")
                + (StringUtils.isBlank(value) ? "" : " value=\"" + GeneralUtils.escapeXml(value.trim()) + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The key is trimmed before the lookup, so surrounding spaces in the stored value do not
        // change which object is asked for.
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name
                + "\" class=\"aui-label\">" + renderObjectView(jiraConnectionManager, appLinkName, value.trim(), name, hideInsightKey) + "</span>";
    }

    /**
     * "KEY - Name", or the name alone when the key is hidden. An object that cannot be loaded is
     * shown by its key.
     */
    public static String renderObjectView(CacheableJiraConnectionManager jiraConnectionManager, String appLinkName, String key, String name, boolean hideInsightKey) {
        // Takes all its state as arguments, so it needs no instance; name is the field name
        // written into data-field.
        InsightObject object = null;
        try {
            // A failure is only logged at debug level and leads to the key fallback below, so
            // rendering does not throw when Jira cannot be reached.
            object = jiraConnectionManager == null ? null : jiraConnectionManager.getInsightObject(appLinkName, key);
        } catch (JiraConnectionManager.JiraStorageException e) {
            ConfiLogger.logWarnOnDebug("Could not load insight object by key = '" + key + "'", e);
        }
        if (object == null) {
            // Example: key "ABC-12" that cannot be loaded renders as a subtle lozenge with the
            // text ABC-12.
            return "<span class=\"aui-lozenge aui-lozenge-subtle\" data-field=\"" + GeneralUtils.escapeXml(name) + "\">" + GeneralUtils.escapeXml(key) + "</span>";
        }
        // Example: key ABC-12 with name "Laptop" renders "ABC-12 - Laptop", or just "Laptop" when
        // hideInsightKey is set; data-id carries the object's id.
        return "<span class=\"cf_insight_object\" data-field=\"" + GeneralUtils.escapeXml(name) + "\" data-id=\"" + GeneralUtils.escapeXml(object.getId()) + "\">"
                + (hideInsightKey ? "" : GeneralUtils.escapeXml(object.getObjectKey()) + " - ") + GeneralUtils.escapeXml(object.getName()) + "</span>";
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        try {
            // A blank value or a missing manager returns the input unchanged; otherwise the lookup
            // result is returned, which may be null.
            return StringUtils.isBlank(value) || jiraConnectionManager == null ? value : jiraConnectionManager.getInsightObject(appLinkName, value.trim());
        } catch (JiraConnectionManager.JiraStorageException e) {
            // On failure the raw string comes back, so callers may get an InsightObject, a String
            // or null.
            return value;
        }
    }

    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }
}
