// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml.definition;

public class PlainTextMacroBody extends MacroBody {
    public PlainTextMacroBody(String text) {
        super(text);
    }
}
