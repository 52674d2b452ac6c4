/*
 * A multi-select entry whose options are Insight objects of one object type, fetched through the
 * cached Jira connection manager for one application link. asHtml parses the stored value into
 * rows and marks as selected each option whose object key is among them. asReadOnlyHtml turns the
 * stored value into upper-cased keys with getAsLabels and renders each one through
 * InsightObjectRegEntryDef.renderObjectView. setPreloaded can supply the option list so
 * getInsightObjects skips the remote call. The connection manager, application link and object
 * type must be set before options are fetched unless a list was preloaded.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MultiInsightObjectRegEntryDef extends MultiSelectRegEntryDef {

    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    private String objectType;

    /**
     * Null means options are fetched remotely on every call. Any non-null list, even an empty one,
     * is used as-is.
     */
    private List<InsightObject> preloaded = null;
    /**
     * When true, options and labels show only the object name instead of "KEY - name".
     */
    private boolean hideInsightKey;

    public MultiInsightObjectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    @Override
    public String getType() {
        return "multiinsight";
    }

    protected String asHtml(String value) {
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        return "<select " + getCssAsStyle(css) + " class=\"select long-field cf_select2 chk_group " + getCSSClasses(css) + "\" name=\"" + name + "\" id=\"i_" + name + "\" multiple>"
                + getOptions(vals)
                + "</select>";
    }

    /**
     * Produces one option per object, in the order they were returned, and uses the object key as
     * the option value. The label is, for example, "ABC-1 - Laptop", or just "Laptop" when keys
     * are hidden. The key and name are XML-escaped.
     */
    public String getOptions(MultiValueRow[] vals) {
        StringBuilder sb = new StringBuilder();
        List<InsightObject> insightObjects = getInsightObjects();
        for (InsightObject insightObject : insightObjects) {
            String key = insightObject.getObjectKey();
            String val = insightObject.getName();
            sb.append("<option ").append(valueSet(key, vals)?" selected=\"selected\" ":"").append(" value=\"").append(GeneralUtils.escapeXml(key)).append("\">");
            if (!hideInsightKey) {
                sb.append(GeneralUtils.escapeXml(key)).append(" - ");
            }
            sb.append(GeneralUtils.escapeXml(val)).append("</option>");
        }
        return sb.toString();
    }

    /**
     * A null value renders nothing. Any other value renders one label span per key from
     * getAsLabels.
     */
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (value != null) {
            return getAsHtmlLabels(getAsLabels(value), css);
        }
        return "";
    }

    /**
     * A null list gives an empty string. Each key is rendered by renderObjectView and followed by
     * a space that separates the spans.
     */
    protected String getAsHtmlLabels(List<String> keys, String css) {
        StringBuilder r = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                r.append("<span ").append(getCssAsStyleAndClasses(css)).append(" id=\"i_sel_")
                        .append(name).append("\" class=\"aui-label\">")
                        .append(InsightObjectRegEntryDef.renderObjectView(jiraConnectionManager, appLinkName, key, name, hideInsightKey))
                        .append("</span> ");
            }
        }
        return r.toString();
    }

    public List<InsightObject> getInsightObjects() {
        List<InsightObject> objects;
        if (preloaded != null) {
            objects = preloaded;
        } else {
            try {
                // A storage failure is logged at debug level and rethrown as an unchecked
                // IllegalArgumentException, so option rendering fails rather than showing an empty
                // list.
                objects = jiraConnectionManager.getInsightObjects(appLinkName, objectType);
            } catch (JiraConnectionManager.JiraStorageException e) {
                ConfiLogger.logWarnOnDebug("Could not load insight objects by given object type = '" + objectType + "'", e);
                throw new IllegalArgumentException("Could not load insight objects by given object type = '" + objectType + "'", e);
            }
        }
        return objects;
    }

    /**
     * Fetches each key one at a time. Keys that fail to load are skipped, so the result can be
     * shorter than the input, and a blank input gives an empty list.
     */
    public List<InsightObject> loadInsightObjects(String keys) {
        List<InsightObject> insightObjects = new ArrayList<>();
        if (StringUtils.isNotBlank(keys)) {
            List<String> idsOrObjectKeys = getAsLabels(keys);
            for (String idOrObjectKey : idsOrObjectKeys) {
                try {
                    insightObjects.add(jiraConnectionManager.getInsightObject(appLinkName, idOrObjectKey));
                } catch (JiraConnectionManager.JiraStorageException e) {
                    ConfiLogger.logWarnOnDebug("Could not load insight object by key = " + idOrObjectKey, e);
                }
            }
        }
        return insightObjects;
    }

    /**
     * Three cases are handled. Empty values markup gives an empty list. Non-blank text with no
     * parsed rows is split on commas. Otherwise each row's value is split on commas. Parts are not
     * trimmed, so "abc-1, abc-2" yields "ABC-1" and " ABC-2".
     */
    public List<String> getAsLabels(String storageValue) {
        MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(storageValue, false);
        List<String> labels = new ArrayList<>();
        if ("<values/>".equals(storageValue) || "<values></values>".equals(storageValue)) {
            return labels;
        } else if (elements.length == 0 && StringUtils.isNotBlank(storageValue)) {
            String[] labelsArray = storageValue.split(",");
            Collections.addAll(labels, labelsArray);
        } else {
            for (MultiValueRow val : elements) {
                String labelsValue = val.getValue();
                if (StringUtils.isNotBlank(labelsValue)) {
                    String[] labelsArray = labelsValue.split(",");
                    Collections.addAll(labels, labelsArray);
                }
            }
        }
        // Upper-cases every label in place, so "abc-1" becomes "ABC-1".
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i).toUpperCase();
            labels.set(i, label);
        }
        return labels;
    }

    @Override
    public boolean isValid(String jsonValue) {
        // Accepts any value without checking that the keys exist.
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Supplies a default message when none is configured.
        return StringUtils.isBlank(super.getValidationMessage())?"Could not find Insight object by given key.":super.getValidationMessage();
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    public void setPreloaded(List<InsightObject> insightObjects) {
        this.preloaded = insightObjects;
    }

    public InsightObjectSelectorRegEntryDef toSingleInsightObjectDef() {
        // Copies the shared settings plus the application link, connection manager and key-hiding
        // flag. The object type and any preloaded list are not passed on.
        InsightObjectSelectorRegEntryDef insightObjectSelectorRegEntryDef = new InsightObjectSelectorRegEntryDef(name, title, description, placeholder, required, css, this.validation, this.validationMessage, this.strictValidation, restrictions);
        insightObjectSelectorRegEntryDef.setAppLinkName(appLinkName);
        insightObjectSelectorRegEntryDef.setJiraConnectionManager(jiraConnectionManager);
        insightObjectSelectorRegEntryDef.setHideInsightKey(hideInsightKey);
        return insightObjectSelectorRegEntryDef;
    }

    public void setHideInsightKey(boolean hideInsightKey) {
        this.hideInsightKey = hideInsightKey;
    }
}
