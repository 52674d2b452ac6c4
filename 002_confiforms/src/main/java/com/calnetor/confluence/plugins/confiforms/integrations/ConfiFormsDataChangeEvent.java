package com.calnetor.confluence.plugins.confiforms.integrations;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Published when an entry of a form changes (created, updated, deleted), so other apps can react:
 * the form, its storage page, the kind of change and the entry's values.
 */
public class ConfiFormsDataChangeEvent extends ConfluenceEvent {
    private final String formName;
    private final long pageId;
    private final String event;
    private final Map<String, String> data;

    public ConfiFormsDataChangeEvent(String formName, long pageId, String event, Map<String, String> data) {
        super(formName);
        this.formName = formName;
        this.pageId = pageId;
        this.event = event;
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public String getFormName() {
        return formName;
    }

    public long getPageId() {
        return pageId;
    }

    public String getEvent() {
        return event;
    }

    public Map<String, String> getData() {
        return data;
    }
}
