// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/** Runs a streamable macro where a string result is wanted. */
public class StreamableMacroAdapter {
    public static String executeFromStream(StreamableMacro macro, Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
        Streamable result = macro.executeToStream(parameters, Streamables.from(body), context);
        StringWriter writer = new StringWriter();
        try {
            result.writeTo(writer);
        } catch (IOException e) {
            throw new MacroExecutionException(e);
        }
        return writer.toString();
    }
}
