/*
 * Renders one named field of the current list entry as inline HTML. In preview output it returns
 * its own macro definition in place of a value. Otherwise it hides itself for restricted users,
 * reads the entry from the page context and resolves the field value through a loader built for
 * the action page. It then expands context variables in the output format and hands the value,
 * type, formats and CSS to FieldViewer for the final markup.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confirest.utils.FieldViewer;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;
import com.calnetor.confluence.plugins.confirest.utils.ValueFinder;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

public class ConfiDocFieldMacro extends AbstractConfiDocMacro {

    public static final String MACRO_NAME = "confidoc-field";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
        // In preview output no field value is rendered; the macro's own definition is turned back
        // into XHTML instead.
        if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
            return MacroUtils
                    .toMacroXhtml(MacroUtils.createPlainTextMacroDefinition(MACRO_NAME, body, "", params));
        }

        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
        // ConfiDocListMacro.renderEntry puts each row into the page params under "entry" before
        // converting the body, which is how this macro finds its row; when no such param exists
        // the entry is null.
        Object entry = pageParams.get("entry");
        String name = params.get("name");
        String type = params.get("type");
        String css = params.get("css");
        String inputFormat = params.get("inputFormat");
        String outputFormat = params.get("outputFormat");
        String elementId = params.get("elementId");

        // A restricted user gets an empty string, so the field simply disappears from the page
        // instead of raising an error.
        if (MacroUtils.isRestricted(userAccessor, permissionManager, params.get("restrictions"), AuthenticatedUserThreadLocal.getUsername())) {
            return "";
        }

        RegEntryHelperLoader loader = createLoader(getActionPageId(conversionContext));
        Object value = ConfiDocData.getProperty(entry, name, loader);
        try {
            // Placeholders in outputFormat are expanded against the same entry before formatting,
            // with an empty field list.
            outputFormat = ValueFinder.applyContextDataVars(outputFormat, entry, Collections.emptyList(), loader);
            return FieldViewer.applyTypeAndFormatHtml(name, value, type, inputFormat, outputFormat, css, elementId,
                    entry, null, loader, conversionContext);
        } catch (ParseException e) {
            // A parse failure is logged with its cause and rethrown as MacroExecutionException;
            // the message carries the field name, type and raw value.
            ConfiDocLogger.log("Could not render output for field '" + name + "', " + e.getMessage(), e);
            throw new MacroExecutionException(
                    "Could not render output for " + name + " [type =" + type + "], value = " + value);
        }
    }

    public BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    protected String getViewType() {
        return "field";
    }
}
