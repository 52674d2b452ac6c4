/*
 * Renders one field's change history for one entry as an HTML table, one row per history record in
 * list order, showing who made the change, when, and the value. The user and value text is escaped
 * through GeneralUtils.xssSafe before it is appended. Timestamps use the format settings manager's
 * date-time pattern, or Date.toString when there is no manager. A value is shown by its label from
 * the field definition, or in brackets when no label is found.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Holds tooltip info (field value history) for given field.
 */
public class FieldTooltip {
    private final String name;
    private final String id;
    private final FormatSettingsManager formatSettingsManager;
    private final List<RegEntryHistory> changesByField;
    private final RegEntryDef def;

    public FieldTooltip(String id,
                        String fieldName,
                        List<RegEntryHistory> changesByField,
                        FormatSettingsManager formatSettingsManager,
                        RegEntryDef def) {
        this.id = id;
        this.name = fieldName;
        this.changesByField = changesByField;
        this.formatSettingsManager = formatSettingsManager;
        this.def = def;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns an empty string when the history list is null, but an empty list still yields an
     * empty table element. The date cell is not escaped because it comes straight from the
     * formatter.
     */
    @HtmlSafe
    public String getBodyHtml() {
        StringBuilder sb = new StringBuilder();
        if (changesByField != null) {
            sb.append("<table class=\"aui\" style=\"width:250px\">");
            for (RegEntryHistory history : this.changesByField) {
                sb.append("<tr class=\"cf-tr\">");
                sb.append("<td class=\"cf-td\">").append(GeneralUtils.xssSafe(history.getChangedBy())).append("<br/>");
                sb.append(format(new Date(history.getChangedWhen()))).append("<br/>");
                sb.append("<strong>").append(GeneralUtils.xssSafe(findLabel(history.getFieldValue()))).append("</strong></td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
        }
        return sb.toString();
    }

    /**
     * Falls back to the bracketed raw value when there is no definition or the lookup gives a
     * blank label. For example, "3" with no label becomes "[3]", and a null value becomes
     * "[null]".
     */
    private String findLabel(String value) {
        String label = def != null ? def.lookupLabelById(value) : null;
        if (StringUtils.isBlank(label)) {
            label = "[" + value + "]";
        }
        return label;
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the configured pattern and the JVM default
     * locale.
     */
    private String format(Date date) {
        return formatSettingsManager == null ? date.toString() :
                new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(), Locale.getDefault()).format(date);
    }
}
