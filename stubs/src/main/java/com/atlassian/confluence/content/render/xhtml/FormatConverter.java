// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

/** Editor to storage format: the host keeps bodies in storage format, so they pass as they are. */
public class FormatConverter {
    public String convertToStorageFormat(String body, PageContext context) throws XhtmlException {
        return body == null ? "" : body;
    }
}
