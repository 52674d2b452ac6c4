/*
 * Builds a link from a pattern when the entry is submitted, and renders it as a hidden input in
 * the form and as an anchor in read-only views. getParameterValue fills each [entry.x] reference
 * from the submitted parameters, and asHtml decides whether the hidden input is submitted at all.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Link made on save from a pattern, where [entry.field] takes the submitted value of that field,
 * e.g. "https://tracker/issue/[entry.key]". Unless it should change on update, the link of the
 * first save is kept: the form shows it without sending it, so it is not rebuilt.
 */
public class AutoLinkRegEntryDef extends RegEntryDef {

    /**
     * Group 1 is the field name inside the brackets; "[entry.key]" gives "key".
     */
    private static final Pattern ENTRY_REF = Pattern.compile("\\[entry\\.([^\\]]+)\\]");

    private String pattern;
    private boolean shouldOnUpdate;
    private boolean opensInNewTab;

    public AutoLinkRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_AUTO_LINK;
    }

    @Override
    protected String asHtml(String value) {
        // When shouldOnUpdate is false and a link already exists, the input carries the value but
        // no name attribute, so the browser does not submit it.
        return "<input type=\"hidden\" id=\"i_" + name + "\""
                + (!shouldOnUpdate && StringUtils.isNotBlank(value) ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : " name=\"" + name + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank value renders nothing. The href goes through sanitizeUrl, and the visible text
        // is XML-escaped.
        return StringUtils.isBlank(value) ? "" : "<a " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name
                + "\" href=\"" + GeneralUtils.sanitizeUrl(value.trim()) + "\"" + (opensInNewTab ? " target=\"_blank\"" : "") + ">" + GeneralUtils.escapeXml(value.trim()) + "</a>";
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // This sent value is returned only when no pattern is set; otherwise the link is always
        // rebuilt from the pattern.
        String sent = super.getParameterValue(key, parameters);
        if (StringUtils.isBlank(pattern)) {
            return sent;
        }
        Matcher m = ENTRY_REF.matcher(pattern);
        StringBuffer link = new StringBuffer();
        while (m.find()) {
            // A field missing from the parameters is replaced by "". Example: pattern
            // ".../issue/[entry.key]" with key=42 gives ".../issue/42".
            String fieldValue = parameters == null || !parameters.containsKey(m.group(1)) ? "" : GeneralUtils.unnullify(super.getParameterValue(m.group(1), parameters));
            // quoteReplacement is needed because a "$" or "\" in the encoded value would otherwise
            // be read by appendReplacement as a group reference.
            m.appendReplacement(link, Matcher.quoteReplacement(GeneralUtils.urlEncode(fieldValue)));
        }
        return m.appendTail(link).toString();
    }

    @Override
    public boolean isVisible() {
        // Hidden from the form layout and given zero height, since the user never types this
        // value.
        return false;
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setShouldOnUpdate(boolean shouldOnUpdate) {
        this.shouldOnUpdate = shouldOnUpdate;
    }

    public void setOpensInNewTab(boolean opensInNewTab) {
        this.opensInNewTab = opensInNewTab;
    }
}
