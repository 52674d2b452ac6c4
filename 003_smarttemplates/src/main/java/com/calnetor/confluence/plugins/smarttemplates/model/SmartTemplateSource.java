/*
 * Holds the body text a smart template draws from, together with where it came from: a page
 * template, a Confluence page, or raw content cut out of a macro body. The body is read once at
 * construction and is not refreshed. NO_CONTENT is a shared sentinel with every field null.
 * Callers test for it through isNoContent or hasContent rather than by reference.
 */
package com.calnetor.confluence.plugins.smarttemplates.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplateSourceManager.TemplateExcerptSource;

public class SmartTemplateSource
{
    public static final SmartTemplateSource NO_CONTENT = new SmartTemplateSource();

    private TemplateExcerptSource type;
    private PageTemplate template;
    private AbstractPage confluencePage;
    private String body;

    private SmartTemplateSource(TemplateExcerptSource type, PageTemplate template)
    {
        this.type = type;
        this.template = template;
        this.body = template.getContent();
    }

    private SmartTemplateSource(TemplateExcerptSource type, AbstractPage confluencePage)
    {
        this.type = type;
        this.confluencePage = confluencePage;
        this.body = confluencePage.getBodyAsString();
    }

    private SmartTemplateSource(TemplateExcerptSource type, String body)
    {
        this.type = type;
        this.body = body;
    }

    private SmartTemplateSource()
    {
    }

    public static SmartTemplateSource create(TemplateExcerptSource type, PageTemplate template)
    {
        return new SmartTemplateSource(type, template);
    }

    public static SmartTemplateSource create(AbstractPage confluencePage)
    {
        return new SmartTemplateSource(TemplateExcerptSource.PAGE, confluencePage);
    }

    public static SmartTemplateSource create(String body)
    {
        return new SmartTemplateSource(TemplateExcerptSource.CONTENT, body);
    }

    public boolean isNoContent()
    {
        // An instance made from a raw string has type CONTENT, so it counts as having content even
        // when that string is empty or null.
        return type == null && template == null && confluencePage == null;
    }

    public boolean hasContent()
    {
        return ! isNoContent();
    }


    public PageTemplate getTemplate()
    {
        return template;
    }
    public AbstractPage getConfluencePage()
    {
        return confluencePage;
    }

    public boolean isTemplate()
    {
        // Both the object and the matching type are required, so a template wrapped with the PAGE
        // type counts as neither a template nor a page here.
        return template != null && TemplateExcerptSource.TEMPLATE.equals(type);
    }

    public boolean isPage()
    {
        return confluencePage != null && TemplateExcerptSource.PAGE.equals(type);
    }

    public String getBody()
    {
        return body;
    }

    public String getSpaceKey()
    {
        // Returns the empty string rather than null for a content-only source, for the sentinel,
        // and for a template without a space.
        if (isPage() && confluencePage != null) {
            return confluencePage.getSpaceKey();
        } else if (isTemplate() && template != null && template.getSpace() != null) {
            return template.getSpace().getKey();
        } else {
            return "";
        }
    }

    public String getTitle()
    {
        if (isPage() && confluencePage != null) {
            return confluencePage.getDisplayTitle();
        } else if (isTemplate() && template != null) {
            return template.getTitle();
        } else {
            return "";
        }
    }

}
