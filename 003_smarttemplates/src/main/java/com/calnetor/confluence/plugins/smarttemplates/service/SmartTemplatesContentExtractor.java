/*
 * Plugs into Confluence indexing through Extractor2, turning a searchable object into text and
 * into one index field named smart-template. Both extractText and extractFields go through
 * extractContents, so the returned text and the field value are always the same string.
 * Collaborators arrive through setters after the no-argument constructor.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Collection;
import java.util.Collections;

public class SmartTemplatesContentExtractor implements Extractor2 {

    private XhtmlContent xhtmlContent;
    private SmartTemplateSourceManager smartTemplateSourceManager;
    private ConfluenceIndexer confluenceIndexer;

    public SmartTemplatesContentExtractor() {
    }

    public void setConfluenceIndexer(ConfluenceIndexer confluenceIndexer) {
        this.confluenceIndexer = confluenceIndexer;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setSmartTemplateSourceManager(SmartTemplateSourceManager smartTemplateSourceManager) {
        this.smartTemplateSourceManager = smartTemplateSourceManager;
    }

    @Override
    public StringBuilder extractText(Object searchable) {
        return this.extractContents(searchable);
    }

    // Touches the body and page context of the content; nothing is appended to the result
    private StringBuilder extractContents(Object searchable) {
        StringBuilder value = new StringBuilder();
        // Only ContentEntityObject instances are read; any other object gets the fresh builder
        // back at once.
        if (searchable instanceof ContentEntityObject) {
            ContentEntityObject ceo = (ContentEntityObject) searchable;
            ceo.getBodyAsString();
            new DefaultConversionContext(ceo.toPageContext());
        }
        return value;
    }

    /**
     * Yields exactly one field per call, whatever the searchable's type. Store.NO keeps the value
     * out of the stored fields, while Index.ANALYZED still runs it through the analyzer for
     * searching.
     */
    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {

        StringBuilder contents = extractContents(searchable);

        String value = contents.toString();

        return Collections.singleton(new FieldDescriptor(
            "smart-template",
            value,
            FieldDescriptor.Store.NO,
            FieldDescriptor.Index.ANALYZED
        ));
    }
}
