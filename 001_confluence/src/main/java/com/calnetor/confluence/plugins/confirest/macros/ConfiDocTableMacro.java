/*
 * Renders the table macro in two passes: each entry of the filtered, sorted data goes through the
 * row template with its own copy of the shared Velocity context, and the joined rows then go into
 * the page template as "rowsHtml". The context is built before any step that can fail, so the
 * error path renders the same page template with whatever it holds plus the error message.
 * Subclasses change the output by overriding renderTemplate and getRowRenderingTemplateName.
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
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocException;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confirest.utils.FieldViewer;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * The "confidoc-table" macro: the data of a source as a table, one row per entry. The columns
 * are the confidoc-field macros (and nested views) of the body, or every field of the data when
 * the body has none. Each row is rendered with the row template, the rows then with the page
 * template; subclasses swap the templates.
 */
public class ConfiDocTableMacro extends AbstractConfiDocMacro implements StreamableMacro {
    /**
     * The package name with dots turned into slashes gives a classpath path, e.g.
     * "com/calnetor/confluence/plugins/confirest/macros/view-table.vm".
     */
    static final String TEMPLATE_NAME_TABLE = ConfiDocTableMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/view-table.vm";
    public static final String MACRO_NAME = "confidoc-table";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The string entry point goes through the streaming one, so both give the same output.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    /**
     * Takes the same parameters as the list macro. A failure goes to handleException, which puts
     * its message into the context, and the page template is rendered with it.
     */
    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        String serviceId = params.get("serviceId");
        long actionPageId = getActionPageId(conversionContext);
        // The loader carries the page id; filter uses it for the working-context values (_today,
        // _user, _page) and getProperty for functions in field paths.
        RegEntryHelperLoader loader = createLoader(actionPageId);
        context.put("loader", loader);
        ConfiDocConfig config = null;
        try {
            String body = Streamables.writeToString(macroBody);
            config = loadConfig(serviceId);
            if (config == null) {
                // A missing configuration returns here without going through handleException.
                return renderError(context, "Configuration was not found", null);
            }
            String root = params.get("root");
            initCommon(params, context, serviceId, config, body, actionPageId);
            verifyPermissions(config);

            // Boolean.parseBoolean gives false for a missing or non-"true" useCache, so the cache
            // is only used when asked for. ConfiDocData.create throws JSONException for text that
            // is not JSON, XML or CSV, which handleException turns into a hint.
            ConfiDocData data = getDataFactory().getData(config, params.get("values"), root, Boolean.parseBoolean(params.get("useCache")), loader);
            if (data == null) {
                throw new ConfiDocException(new IllegalArgumentException("Format not supported"), config, ConfiDocException.Type.FORMAT_NOT_SUPPORTED);
            }
            showFieldsAvailableInPreview(conversionContext, context, data, config);
            List<ConfiDocField> fields = MacroUtils.findFields(conversionContext, body, xhtmlUtils, true);
            if (fields.isEmpty()) {
                // Runs before filtering, so the fields are taken from the unfiltered data.
                fields = extractFields(data);
            }
            String filter = params.get("filter");
            // filter and sort change data in place; sorting after filtering orders only the kept
            // entries.
            data.filter(filter, loader);
            String sort = params.get("sort");
            // The extractor resolves sort fields with the same dotted-path rules as field values,
            // e.g. "items[0].name".
            data.sort(sort, (entry, fieldName) -> ConfiDocData.getProperty(entry, fieldName, loader), loader);

            context.put("serviceId", serviceId);
            context.put("root", root);
            context.put("paramValues", GeneralUtils.base64Encode(params.get("values")));
            context.put("fields", fields);
            Object hideTitle = conversionContext.getPageContext().getParam("hideTitle");
            // The title is left out only when the page context has hideTitle set to "true" (any
            // case).
            if (hideTitle == null || !Boolean.parseBoolean(hideTitle.toString())) {
                context.put("title", params.get("title"));
            }
            context.put("entries", data);
            context.put("messageToShowWhenEmpty", params.get("messageToShowWhenEmpty"));
            context.put("export", Boolean.parseBoolean(params.get("export")));
            context.put("exportFields", params.get("exportFields"));
            context.put("headers", params.get("exportHeaders"));
            context.put("filter", filter);
            context.put("sort", sort);
            context.put("cssStyle", params.get("css"));
            context.put("enableSearch", Boolean.valueOf(params.get("enableSearch")));

            FieldViewer fieldViewer = new FieldViewer(xhtmlUtils, conversionContext, fields);
            context.put("fieldViewer", fieldViewer);
            StringBuilder rows = new StringBuilder();
            int rowIndex = 0;
            // Iterating data walks a copy of its list, so the entries seen here are those left
            // after filter and sort.
            for (Object entry : data) {
                // A copy per row keeps "entry" and "rowIndex" out of the shared context that the
                // page template later sees.
                Map<String, Object> rowContext = new HashMap<>(context);
                rowContext.put("entry", entry);
                // rowIndex starts at 0, so the third row renders with 2.
                rowContext.put("rowIndex", rowIndex++);
                rows.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(getRowRenderingTemplateName(), rowContext));
            }
            context.put("rowsHtml", rows.toString());
            // The page HTML comes first, followed by the CSS rules built from the body and data;
            // formNameHash is read back from the context, so it is null unless an earlier step put
            // it there.
            return Streamables.combine(Streamables.from(renderTemplate(context)),
                    applyCSSRules(body, conversionContext, data, config, (String) context.get("formNameHash"), true));
        } catch (Throwable e) {
            handleException(context, serviceId, config, e);
            return Streamables.from(renderTemplate(context));
        }
    }

    protected String renderTemplate(Map<String, Object> context) {
        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_TABLE, context);
    }

    /**
     * Logs the failure and puts its message into the context; a JSONException means the data has
     * no structure, so the message points to the excerpt macro.
     */
    protected void handleException(Map<String, Object> context, String serviceId, ConfiDocConfig config, Throwable e) throws MacroExecutionException {
        ConfiDocLogger.log("Error rendering the view. " + e.getMessage(), e);
        // Other failures pass through unchanged; a JSONException is wrapped so its cause is kept
        // for the log.
        handleMacroExceptions(context, serviceId, config, e instanceof JSONException ? new IllegalStateException(
                "Looks like you are trying to show un-structured data with TableView macro. Please use ConfiDoc Excerpt macro for showing un-stuctured content", e) : e);
    }

    /**
     * Package-private, so only subclasses in this package can swap the row template.
     */
    String getRowRenderingTemplateName() {
        return ConfiDocTableMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/render-table-row.vm";
    }

    @Override
    protected String getViewType() {
        return "table";
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
