/*
 * Turns the Insight field into a drop-down. asHtml asks the inherited manager for all objects of
 * objectType over appLinkName, lists each one as an option keyed by its object key, and selects
 * the one equal to the stored value. The view and getOriginalFieldValue are inherited, so the
 * saved value remains a key.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;

/**
 * One Insight object picked from a list of all objects of the configured object type.
 */
public class InsightObjectSelectorRegEntryDef extends InsightObjectRegEntryDef {

    private String objectType;

    public InsightObjectSelectorRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                            String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "insightselect";
    }

    /**
     * A failed lookup leaves only the stored choice in the list, so the value is not lost.
     */
    @Override
    protected String asHtml(String value) {
        // The empty first option lets the user clear the choice.
        StringBuilder options = new StringBuilder("<option value=\"\"></option>");
        boolean found = false;
        try {
            // Unlike the parent, this call has no null check: the connection manager must be set
            // before the form is rendered.
            for (InsightObject object : jiraConnectionManager.getInsightObjects(appLinkName, objectType)) {
                // Exact, case-sensitive match on the untrimmed value, so " ABC-1" does not select
                // ABC-1.
                boolean selected = object.getObjectKey() != null && object.getObjectKey().equals(value);
                // Once any option matches, found stays true.
                found |= selected;
                options.append("<option").append(selected ? " selected=\"selected\"" : "").append(" value=\"").append(GeneralUtils.escapeXml(object.getObjectKey())).append("\">")
                        .append(hideInsightKey ? "" : GeneralUtils.escapeXml(object.getObjectKey()) + " - ").append(GeneralUtils.escapeXml(object.getName())).append("</option>");
            }
        } catch (JiraConnectionManager.JiraStorageException e) {
            ConfiLogger.logWarnOnDebug("Could not load insight objects by given object type = '" + objectType + "'", e);
        }
        // Example: stored value "ABC-7" that the lookup failed to return gets one extra selected
        // option labelled ABC-7.
        if (!found && value != null && !value.trim().isEmpty()) {
            options.append("<option selected=\"selected\" value=\"").append(GeneralUtils.escapeXml(value)).append("\">").append(GeneralUtils.escapeXml(value)).append("</option>");
        }
        return "<select " + getCssAsStyle(css) + " class=\"select cf_select2 " + getCSSClasses(css) + "\" name=\"" + name + "\" id=\"i_" + name + "\">" + options + "</select>";
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    /**
     * Passed as-is to getInsightObjects.
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setHideInsightKey(boolean hideInsightKey) {
        this.hideInsightKey = hideInsightKey;
    }
}
