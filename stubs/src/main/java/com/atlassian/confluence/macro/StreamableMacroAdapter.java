// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;

import java.util.Map;

public class StreamableMacroAdapter {
    /** Runs the macro's stream form and writes the stream out to a string. */
    public static String executeFromStream(StreamableMacro macro, Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        return Streamables.writeToString(macro.executeToStream(parameters, Streamables.from(body), context));
    }
}
