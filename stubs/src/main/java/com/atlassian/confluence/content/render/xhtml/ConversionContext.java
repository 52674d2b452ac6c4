// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();

    ContentEntityObject getEntity();

    String getSpaceKey();

    String getOutputType();

    String getOutputDeviceType();

    Object getProperty(String name);

    void setProperty(String name, Object value);
}
