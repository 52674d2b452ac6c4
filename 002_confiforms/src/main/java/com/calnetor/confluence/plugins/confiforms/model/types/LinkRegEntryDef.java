/*
 * Stores a web address typed into a text input and shows it as a link on view. The view trims the
 * value, passes it through GeneralUtils.sanitizeUrl for the href, and escapes it for the link
 * text. So the visible text stays the trimmed address even where sanitizing changes the href.
 * openInNewTab adds target="_blank" to the link.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Web address field. The value is the address; it is shown as a link, opened in a new tab unless
 * that is switched off.
 */
public class LinkRegEntryDef extends RegEntryDef {

    /**
     * Starts as true, so links open in a new tab unless configuration turns this off.
     */
    private boolean openInNewTab = true;

    public LinkRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "link";
    }

    @Override
    protected String asHtml(String value) {
        // Here the value is escaped without trimming, unlike in the view, so the user edits
        // exactly what was stored.
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name
                + "\" class=\"text large-field cf_link " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\"" : "")
                + (isRequired() ? " aria-required=\"true\" required" : "")
                + (StringUtils.isBlank(value) ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank value gives no link at all rather than an empty anchor.
        return StringUtils.isBlank(value) ? "" : "<a " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\" href=\"" + GeneralUtils.sanitizeUrl(value.trim()) + "\"" + (openInNewTab ? " target=\"_blank\"" : "") + ">"
                + GeneralUtils.escapeXml(value.trim()) + "</a>";
    }

    public void setOpenInNewTab(boolean openInNewTab) {
        this.openInNewTab = openInNewTab;
    }
}
