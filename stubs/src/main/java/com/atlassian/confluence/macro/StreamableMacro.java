// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;

import java.util.Map;

/** A macro that writes its output to a stream. */
public interface StreamableMacro extends Macro {
    Streamable executeToStream(Map<String, String> parameters, Streamable body, ConversionContext context) throws MacroExecutionException;
}
