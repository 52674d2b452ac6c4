// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/** A macro body: its storage text. */
public abstract class MacroBody {
    private final String body;

    protected MacroBody(String body) {
        this.body = body == null ? "" : body;
    }

    public String getBody() {
        return body;
    }

    public String getBodyText() {
        return body;
    }

    public Streamable getStorageBodyStream() {
        return writer -> writer.write(body);
    }
}
