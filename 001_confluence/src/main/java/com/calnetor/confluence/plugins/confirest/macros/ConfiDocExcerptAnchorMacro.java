/*
 * Wraps the macro's rich-text body in a div whose id is the anchorId parameter, after converting
 * the body from storage format to view HTML. execute hands off to executeToStream through
 * StreamableMacroAdapter, and any failure goes to handleMacroExceptions with a new default
 * Velocity context and no service id or config.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ConfiDocExcerptAnchorMacro extends AbstractConfiDocMacro implements StreamableMacro {

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, final ConversionContext conversionContext) throws MacroExecutionException {
        final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        // Escaping stops a quote in anchorId from closing the id attribute early; escapeHtml4
        // returns null for a missing parameter, so the concatenation yields id="null".
        String anchorId = StringEscapeUtils.escapeHtml4(params.get("anchorId"));
        String body = Streamables.writeToString(macroBody);
        try {
            // The body arrives in storage format and must be converted before output, or raw
            // storage markup would appear on the page.
            return Streamables.from("<div id=\"" + anchorId + "\">" + MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext) + "</div>");
        } catch (Throwable e) {
            // Catching Throwable rather than Exception routes errors as well as exceptions into
            // the shared handler.
            return handleMacroExceptions(context, null, null, e);
        }
    }

    @Override
    public BodyType getBodyType() {
        // A rich-text body is needed because executeToStream renders the body inside the anchor
        // div.
        return BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    protected String getViewType() {
        return "excerpt-anchor";
    }

}
