/*
 * Renders text kept in a text area as HTML, using Confluence wiki markup or Markdown.
 * asReadOnlyHtml uses wiki rendering only when markupType is "wiki" and a WikiStyleRenderer has
 * been injected; otherwise it renders Markdown. Non-blank output goes through xssOWASPSafe before
 * being wrapped in a div. isHtml reports the field's value as HTML.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Text typed as Markdown or, with the "wiki" kind, as Confluence wiki markup; shown rendered to
 * HTML. Markdown is the default kind.
 */
public class WikiMarkupMarkdownRegEntryDef extends TextAreaRegEntryDef {

    private WikiStyleRenderer wikiStyleRenderer;
    private ConfiFormsPage confiFormsPage;
    private String markupType;

    public WikiMarkupMarkdownRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                         String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        // Wiki markup renders in a page context built from the current page when a ConfiFormsPage
        // is set, or from a null entity otherwise. A "wiki" kind with no renderer falls back to
        // Markdown.
        String html = isWikiMarkup() && wikiStyleRenderer != null
                ? wikiStyleRenderer.convertWikiToXHtml(new PageContext(confiFormsPage == null ? null : confiFormsPage.getCurrentEntityObject()), value)
                : GeneralUtils.renderMarkdownAsHtml(value);
        // The rendered HTML, not the raw input, goes through xssOWASPSafe, so output from both
        // renderers is handled the same way.
        return "<div " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + GeneralUtils.xssOWASPSafe(html) + "</div>";
    }

    private boolean isWikiMarkup() {
        // Case and surrounding spaces are ignored, so " Wiki " selects wiki markup; a null kind
        // trims to null and gives Markdown.
        return "wiki".equalsIgnoreCase(StringUtils.trim(markupType));
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setConfiFormsPage(ConfiFormsPage confiFormsPage) {
        this.confiFormsPage = confiFormsPage;
    }

    /** The markup kind: "wiki" for wiki markup, anything else for Markdown. */
    public void setType(String type) {
        this.markupType = type;
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MARKDOWN;
    }
}
