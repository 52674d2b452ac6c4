/*
 * Renders a repeating list view. executeToStream loads a configuration by serviceId, fetches data
 * through the data factory, filters and sorts it, renders the macro body once per entry, and
 * passes the joined HTML to a Velocity list template followed by CSS rules. Entries are rendered
 * in partitions inside a transaction, either in parallel with cloned conversion contexts or
 * sequentially. Each entry goes through renderEntry, which clones the context and substitutes
 * entry values into the body through applyContextVariables. It also stores the entry as the
 * "entry" page param that ConfiDocFieldMacro reads. Nested list, card, table and plain macros are
 * shielded from that substitution by swapping their bodies for hashes and restoring them
 * afterwards.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.confirest.utils.AsyncPartitionableRenderer;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocException;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;
import com.calnetor.confluence.plugins.confirest.utils.SequentialRenderer;
import com.calnetor.confluence.plugins.confirest.utils.ValueFinder;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfiDocListMacro extends AbstractConfiDocMacro implements StreamableMacro {
    /* package */ static final String TEMPLATE_NAME_LIST =
        ConfiDocTableMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/view-list.vm";

    public static final String MACRO_NAME = "confidoc-list";

    /**
     * Must be set before rendering; renderEntries calls execute on it, which throws
     * NullPointerException if it is still null.
     */
    @ComponentImport
    TransactionTemplate transactionTemplate;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
        // The string entry point goes through the adapter into executeToStream, so both entry
        // points share one rendering path.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext)
            throws MacroExecutionException {
        // This Velocity context collects every template variable. Later steps add to it, and both
        // the list template and the error handlers read it.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        String serviceId = params.get("serviceId");

        long actionPageId = getActionPageId(conversionContext);
        RegEntryHelperLoader loader = createLoader(actionPageId);
        context.put("loader", loader);
        context.put("actionPageId", actionPageId);

        // Declared outside the try so the catch block can pass the config, possibly still null, to
        // handleMacroExceptions.
        ConfiDocConfig config = null;
        try {
            String body = Streamables.writeToString(macroBody);
            config = loadConfig(serviceId);
            // A missing configuration is reported as rendered error output rather than thrown.
            if (config == null) {
                return renderError(context, "Configuration was not found", null);
            }
            String root = params.get("root");

            // The entity id falls back to 0 when the conversion has no content entity.
            initCommon(params, context, serviceId, config, body,
                    conversionContext.getEntity() == null ? 0 : conversionContext.getEntity().getId());

            verifyPermissions(config);

            // Boolean.parseBoolean gives false for null or any text other than "true" in any
            // letter case, so caching is off unless it is asked for explicitly.
            boolean useCache = Boolean.parseBoolean(params.get("useCache"));
            ConfiDocData data = getDataFactory().getData(config, params.get("values"), root, useCache, loader);


            // A null data object is turned into a FORMAT_NOT_SUPPORTED ConfiDocException, which
            // the catch block below routes to handleMacroExceptions.
            if (data == null) {
                throw new ConfiDocException(new IllegalArgumentException(
                    "Format not supported"), config, ConfiDocException.Type.FORMAT_NOT_SUPPORTED);
            }

            showFieldsAvailableInPreview(conversionContext, context, data, config);
            // The fields referenced in the body are found once and reused for every entry's
            // substitution.
            List<ConfiDocField> fields = com.calnetor.confluence.plugins.confirest.utils.MacroUtils.findFields(
                    conversionContext, body, xhtmlUtils, false);
            String filter = params.get("filter");
            // Filtering and sorting change data before getAsList is called, so the rendered rows
            // are already in their final set and order; blank parameters skip either step.
            if (StringUtils.isNotBlank(filter)) {
                data.filter(filter, loader);
            }
            String sort = params.get("sort");
            if (StringUtils.isNotBlank(sort)) {
                // The sort reads each field through ConfiDocData.getProperty with the same loader
                // used later for rendering.
                data.sort(sort, (obj, fieldName) -> ConfiDocData.getProperty(obj, fieldName, loader), loader);
            }

            context.put("serviceId", serviceId);
            context.put("root", root);
            // The raw values parameter is base64-encoded before it reaches the template.
            context.put("paramValues", GeneralUtils.base64Encode(params.get("values")));
            context.put("fields", fields);
            // The title is kept unless the page context has a hideTitle param whose string form
            // parses as true; for example "true" drops it, while "false" or an absent param keeps
            // it.
            if (conversionContext.getPageContext().getParam("hideTitle") == null
                    || !Boolean.parseBoolean(conversionContext.getPageContext().getParam("hideTitle").toString())) {
                context.put("title", params.get("title"));
            }

            StringBuilder result = new StringBuilder();
            List<Object> entries = data.getAsList();
            // The current user is captured on the calling thread because renderEntries may run on
            // other threads and has to set it there again.
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            if (entries != null && !entries.isEmpty()) {
                // Parallel rendering is chosen when renderingMode is "parallel", or when
                // getMacroName returns confidoc-plain and renderingMode is blank. With this
                // class's own name, confidoc-list, the default is sequential. Parallel partitions
                // each get their own cloned conversion context instead of sharing the caller's.
                if ("parallel".equals(params.get("renderingMode"))
                        || ("confidoc-plain".equals(getMacroName())
                                && StringUtils.isBlank(params.get("renderingMode")))) {
                    AsyncPartitionableRenderer.render(entries,
                            partitionedEntries -> renderEntries(body, cloneConversionContext(conversionContext),
                                    partitionedEntries, fields, currentUser),
                            renderedRows -> renderedRows.forEach(result::append));
                } else {
                    SequentialRenderer.render(entries,
                            partitionedEntries -> renderEntries(body, conversionContext, partitionedEntries, fields,
                                    currentUser),
                            renderedRows -> renderedRows.forEach(result::append));
                }
            }

            context.put("entriesHtml", result.toString());

            // Empty data sends the empty-list message and the data object to the template.
            // Non-empty data sends the export, filter and sort settings instead, so those keys are
            // absent for an empty list.
            if (data.isEmpty()) {
                context.put("messageToShowWhenEmpty", params.get("messageToShowWhenEmpty"));
                context.put("entries", data);
            } else {
                // Export is on only when the parameter is present and parses as true.
                context.put("export", params.get("export") != null && Boolean.parseBoolean(params.get("export")));
                context.put("exportFields", params.get("exportFields"));
                context.put("headers", params.get("exportHeaders"));
                context.put("filter", filter);
                context.put("sort", sort);
            }

            context.put("cssStyle", params.get("css"));

            context.put("enableSearch", Boolean.valueOf(params.get("enableSearch")));

            return renderTemplate(body, conversionContext, context, config, data);
        } catch (Throwable e) {
            ConfiDocLogger.log("Error rendering the view. " + e.getMessage(), e);
            if (e instanceof JSONException) {
                return handleMacroExceptions(context, serviceId, config, new IllegalStateException(
                        "Looks like you are trying to show un-stuctured data with ListView macro. Please use " +
                        "ConfiDoc Excerpt macro for showing un-stuctured content", e));
            }
            return handleMacroExceptions(context, serviceId, config, e);
        }
    }

    protected List<String> renderEntries(String body, ConversionContext conversionContext, List<Object> rowsInPartition,
            List<ConfiDocField> fields, ConfluenceUser currentUser) {
        // Thread-local state is not inherited by worker threads, so the captured user is set on
        // whichever thread runs this partition. An entry that fails is logged and skipped, so the
        // returned list can be shorter than the partition.
        AuthenticatedUserThreadLocal.set(currentUser);
        List<String> list = new ArrayList<>();
        transactionTemplate.execute(() -> {
            for (Object entry : rowsInPartition) {
                try {
                    list.add(renderEntry(body, conversionContext, fields, entry));
                } catch (Exception e) {
                    ConfiDocLogger.log("Error rendering an entry. " + e.getMessage(), e);
                }
            }
            return null;
        });
        return list;
    }

    protected Streamable renderTemplate(String body, ConversionContext conversionContext,
            Map<String, Object> context, ConfiDocConfig config, ConfiDocData data) {
        // The template output is followed by the CSS from applyCSSRules, keyed by the formNameHash
        // value read back from the Velocity context.
        return Streamables.combine(
            PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_LIST, context),
            applyCSSRules(body, conversionContext, data, config, (String) context.get("formNameHash"), false));
    }

    /**
     * Builds a fresh PageContext for the same entity and copies the page params into it. Adding
     * "entry" to the clone therefore never touches the caller's context, although the copied param
     * values themselves are shared references.
     */
    protected ConversionContext cloneConversionContext(ConversionContext conversionContext) {
        PageContext renderContext = new PageContext(conversionContext.getEntity());
        renderContext.setOutputDeviceType(conversionContext.getOutputDeviceType());
        renderContext.setOutputType(conversionContext.getOutputType());
        renderContext.setBaseUrl(conversionContext.getPageContext().getBaseUrl());
        renderContext.setAttachmentsPath(conversionContext.getPageContext().getAttachmentsPath());

        DefaultConversionContext clonedConversionContext = new DefaultConversionContext(renderContext);
        clonedConversionContext.getPageContext().getParams().putAll(conversionContext.getPageContext().getParams());
        return clonedConversionContext;
    }

    protected String renderEntry(String body, ConversionContext dcc,
         List<ConfiDocField> fields, Object o) throws Exception {
         StringBuilder result = new StringBuilder();

        // A new loader and cloned context are made for every entry, so no entry sees another
        // entry's "entry" param.
        RegEntryHelperLoader loader = createLoader(getActionPageId(dcc));
        ConversionContext conversionContext = cloneConversionContext(dcc);
        // Substitution runs on the clone before "entry" is added. The param is set afterwards so
        // that nested field macros can read it during conversion to view format.
        String preparedBody = applyContextVariables(xhtmlUtils, loader, body, fields, o, conversionContext);
        conversionContext.getPageContext().addParam("entry", o);
        // Each entry is wrapped in a div whose class ends with the HTML-escaped _id; for example,
        // an _id of 42 gives the class i_confidoc_entry_42.
        result.append("<div class=\"i_confidoc_entry_")
                .append(StringEscapeUtils.escapeHtml4(String.valueOf(ConfiDocData.getProperty(o, "_id", loader))))
                .append("\">");
        result.append(com.calnetor.confluence.plugins.confirest.utils.MacroUtils.convertStorageToView(xhtmlUtils,
                preparedBody, conversionContext));
        result.append("</div>");

        return result.toString();
    }

    private static String createMacroBodyHash(String bodyText) {
        return com.calnetor.confluence.plugins.confirest.utils.MacroUtils.signature(bodyText);
    }

    /**
     * Runs in two passes around ValueFinder. The first pass replaces the body of each nested list,
     * card, table or plain macro with its signature hash and remembers the original body by that
     * hash, so entry values are not substituted inside nested views. Plain macros get a plain-text
     * placeholder and the rest get a rich-text one. After substitution, the second pass looks each
     * hash up and puts the original body back. If XHTML processing throws, substitution runs on
     * the raw body with no shielding.
     */
    public static String applyContextVariables(XhtmlContent xhtmlUtils, RegEntryHelperLoader loader,
                                               String body, List<ConfiDocField> fields, Object o,
                                               ConversionContext conversionContext) throws XhtmlException {
        try {
            final Map<String, MacroBody> originalMacroBody = new LinkedHashMap<>();
            String prepared = xhtmlUtils.updateMacroDefinitions(
                    body, conversionContext, new MacroDefinitionUpdater() {
                        public MacroDefinition update(MacroDefinition macroDefinition)
                        {
                            if (macroDefinition.getName().equalsIgnoreCase(MACRO_NAME)
                                    || macroDefinition.getName().equalsIgnoreCase("confidoc-card")
                                    || macroDefinition.getName().equalsIgnoreCase("confidoc-table")) {
                                String macroBodyHash = createMacroBodyHash(macroDefinition.getBodyText());
                                originalMacroBody.put(macroBodyHash, macroDefinition.getBody());
                                macroDefinition.setBody(new RichTextMacroBody(macroBodyHash));
                            } else if (macroDefinition.getName().equalsIgnoreCase("confidoc-plain")) {
                                String macroBodyHash = createMacroBodyHash(macroDefinition.getBodyText());
                                originalMacroBody.put(macroBodyHash, macroDefinition.getBody());
                                macroDefinition.setBody(new PlainTextMacroBody(macroBodyHash));
                            }
                            return macroDefinition;
                        }
                    });
            prepared = ValueFinder.applyContextDataVars(prepared, o, fields, loader);
            return xhtmlUtils.updateMacroDefinitions(
                    prepared, conversionContext, new MacroDefinitionUpdater() {
                    public MacroDefinition update(MacroDefinition macroDefinition) {
                        if (macroDefinition.getName().equalsIgnoreCase(MACRO_NAME)
                                || macroDefinition.getName().equalsIgnoreCase("confidoc-plain")
                                || macroDefinition.getName().equalsIgnoreCase("confidoc-card")
                                || macroDefinition.getName().equalsIgnoreCase("confidoc-table")) {
                            // The placeholder text is the map key, so restoring depends on
                            // substitution leaving that text unchanged.
                            String macroBodyHash = macroDefinition.getBodyText();
                            macroDefinition.setBody(originalMacroBody.get(macroBodyHash));
                        }
                        return macroDefinition;
                    }
                });
        } catch (XhtmlException e) {
            return ValueFinder.applyContextDataVars(body, o, fields, loader);
        }
    }

    /**
     * The rich-text body is the per-entry template that executeToStream renders once for each row.
     */
    public BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    protected String getViewType() {
        return "list";
    }

    /**
     * executeToStream compares this name with confidoc-plain to pick the default rendering mode;
     * an override that returns confidoc-plain makes parallel rendering the default.
     */
    public String getMacroName() {
        return MACRO_NAME;
    }
}
