// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public ContentEntityObject getEntity() {
        return pageContext == null ? null : pageContext.getEntity();
    }

    public String getSpaceKey() {
        return getEntity() instanceof AbstractPage ? ((AbstractPage) getEntity()).getSpaceKey() : null;
    }

    public String getOutputType() {
        return pageContext == null ? "display" : pageContext.getOutputType();
    }

    public String getOutputDeviceType() {
        return pageContext == null ? "desktop" : pageContext.getOutputDeviceType();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
