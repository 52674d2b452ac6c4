// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

import java.io.IOException;
import java.io.StringWriter;

public class RichTextMacroBody extends MacroBody {
    public RichTextMacroBody(String storage) {
        super(storage);
    }

    public static RichTextMacroBody withStorage(Streamable storage) {
        StringWriter writer = new StringWriter();
        try {
            storage.writeTo(writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new RichTextMacroBody(writer.toString());
    }
}
