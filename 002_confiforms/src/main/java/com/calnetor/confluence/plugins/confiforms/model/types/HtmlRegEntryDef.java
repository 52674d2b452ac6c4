/*
 * Stores raw HTML: the form edits it as escaped text in a textarea, and the view writes it back as
 * markup. Before it is written, asSafeHtml passes it through GeneralUtils.xssOWASPSafe unless
 * applyOWASPPolicy was set to false. Subclasses such as the hidden variant reuse this view path.
 * isHtml tells callers that the stored value is markup.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Field holding HTML markup. It is typed into a text area and shown as markup, cleaned by the
 * OWASP policy unless that is switched off.
 */
public class HtmlRegEntryDef extends RegEntryDef {

    /**
     * Starts as true, so markup is filtered unless configuration turns the policy off.
     */
    private boolean applyOWASPPolicy = true;

    public HtmlRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "html";
    }

    @Override
    protected String asHtml(String value) {
        // The value is escaped so that markup is edited as text, for example "<b>x</b>" appears
        // literally in the textarea. The placeholder goes through xssSafe instead.
        return "<textarea " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\" rows=\"5\" class=\"textarea long-field "
                + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\"" : "")
                + (isRequired() ? " aria-required=\"true\" required" : "") + ">"
                + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "</textarea>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank value produces no markup at all, so no empty span is left in the view.
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + asSafeHtml(value) + "</span>";
    }

    protected String asSafeHtml(String value) {
        // With the policy off, the value is returned unchanged and written into the page as is.
        return applyOWASPPolicy ? GeneralUtils.xssOWASPSafe(value) : value;
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public int getHeight() {
        // Fixed height reported to callers; HiddenHtmlRegEntryDef overrides it with 0.
        return 100;
    }

    public void setApplyOWASPPolicy(boolean applyOWASPPolicy) {
        this.applyOWASPPolicy = applyOWASPPolicy;
    }
}
