/*
 * Stores a JQL query as plain text and works with the number of issues it matches. The form shows
 * a text input. The view page, export and numeric conversion all get their result from
 * getOriginalFieldValue, which runs jiraConnectionManager.countIssues against the application
 * link. A storage failure there becomes a JiraIssues built from the exception instead of being
 * thrown. isValid runs the same count but reports a failure as invalid. The view page links the
 * count to the linked Jira's issue search, with the query URL-encoded.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssues;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class JiraJQLRegEntryDef extends JiraIssueRegEntryDef implements ConvertableToNumeric {
    private String labelText;

    public JiraJQLRegEntryDef(String name, String title, String description, String placeholder, boolean required,
                              String css, String validation, String validationMessage,
                              boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "jql";
    }

    @Override
    protected String asHtml(String value) {
        // The title and value are escaped with escapeXml and the placeholder with xssSafe. The
        // value attribute is left out entirely when the value is blank.
        return "<input " + getCssAsStyle(css) +
                " type=\"text\" id=\"i_" + name + "\""
                + " name=\"" + name + "\""
                + " class=\"text large-field cf_text "
                + getCSSClasses(css) + "\""
                + " title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet()?" placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" ":"")
                + (isRequired()?" aria-required=\"true\" required ":"")
                + ((value == null || value.trim().isEmpty())?"":" value=\"" + GeneralUtils.escapeXml(value) + "\"")
                + "/>";
    }

    /**
     * @param value       actual value in storage format
     * @param css         css to be applied to the whole resulting element
     * @return html to be used on doRender page
     */
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank query renders nothing. Otherwise it renders the optional label text followed by
        // a link whose text is the issue count, so every render queries Jira again.
        return (value == null || value.trim().isEmpty())?"":
                "<span " + getCssAsStyleAndClasses(css)
                        + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\"" + ">"
                        + (labelText == null?"":GeneralUtils.escapeXml(labelText))
                        + asLinkToJIRA(value, ((JiraIssues) getOriginalFieldValue(value)).getCount())
                        + "</span>";
    }

    private String asLinkToJIRA(String jql, int count) {
        // The link is the application link's display URL plus "/issues/?jql=" plus the encoded
        // query.
        return "<a target=\"_blank\" href=\"" + jiraConnectionManager.findAppLink(appLinkName).getDisplayUrl() + "/issues/?jql="
                + encodeJQL(jql) + "\">" + count + "</a>";
    }

    private String encodeJQL(String jql) {
        try {
            // Uses form encoding, so "project = ABC" becomes "project+%3D+ABC". UTF-8 is a charset
            // every JVM must support, so the raw-query fallback is not expected to run.
            return URLEncoder.encode(jql, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return jql;
        }
    }

    @Override
    public Object getOriginalFieldValue(String jsonValue) {
        // A blank query returns an empty result without contacting Jira.
        if (StringUtils.isNotBlank(jsonValue)) {
            try {
                return this.jiraConnectionManager.countIssues(appLinkName, jsonValue);
            } catch (JiraConnectionManager.JiraStorageException e) {
                return JiraIssues.create(e);
            }
        } else {
            return JiraIssues.createEmpty();
        }
    }

    @Override
    public String getValueForExport(String jsonValue) {
        // Exports only the count, for example "12" for a query matching twelve issues.
        return String.valueOf(((JiraIssues) getOriginalFieldValue(jsonValue)).getCount());
    }

    @Override
    public boolean isValid(String jsonValue) {
        // A non-blank query is executed and its result discarded; the query is valid only if the
        // call does not throw. A blank value is checked by the parent's rules instead.
        if (StringUtils.isNotBlank(jsonValue)) {
            try {
                jiraConnectionManager.countIssues(appLinkName, jsonValue);
                return true;
            } catch (JiraConnectionManager.JiraStorageException e) {
                ConfiLogger.logWarn("Could not execute countIssues method to get issues count. Reason: " + e.getMessage(), e);
                return false;
            }
        } else {
            return super.isValid(jsonValue);
        }
    }

    @Override
    public String getValidationMessage() {
        String validationMessage = super.getValidationMessage();
        // Supplies a default message when none is configured.
        return StringUtils.isBlank(validationMessage)?"JQL validation has failed. Incorrect query":validationMessage;
    }

    @Override
    public int getHeight() {
        return 50;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getLabelText() {
        return labelText;
    }

    @Override
    public Set<String> getLimitFields() {
        return Collections.emptySet();
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        // The numeric value is the issue count, so each conversion triggers another countIssues
        // call.
        return new BigDecimal(((JiraIssues)getOriginalFieldValue(value)).getCount());
    }

    @Override
    public boolean requiresInitialization() {
        return false;
    }
}
