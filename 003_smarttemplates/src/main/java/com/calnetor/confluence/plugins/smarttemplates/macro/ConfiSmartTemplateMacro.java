/*
 * Renders a Confluence macro whose output comes from another page or template, or from the macro's
 * own body, with variables filled in, converted to view format. execute checks the licence first.
 * It then returns one of three things: an asynchronous loader placeholder, a cached result keyed
 * by a hash of the parameters, body, entity id and request parameters, or freshly loaded content.
 * For fresh content it substitutes variables, rewrites local links, picks a page context and
 * converts the result, caching it when asked. The service fields, filled by injection or the
 * setters, are shared by every call to execute.
 */
package com.calnetor.confluence.plugins.smarttemplates.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDef;
import com.calnetor.confluence.plugins.smarttemplates.model.SmartTemplateSource;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplateSourceManager;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplatesCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Smart Template Macro
 */

@SuppressWarnings({ "FieldCanBeLocal", "SpringJavaAutowiredFieldsWarningInspection" })
public class ConfiSmartTemplateMacro implements Macro {

    public static final String MACRO_NAME = "calnetor-smart-template";
    // Macro parameter key; when it is "true", execute returns the storage-format body unrendered,
    // and returns it before the hidden, variable, link and licence-note steps run.
    private static final String OUTPUT_RAW_STORAGE = "smart-template-raw-output";
    // Only read together with the raw-output parameter; when both are "true" the body is returned
    // without validation.
    private static final String SKIP_VALIDATION = "skip-validation";
    // Velocity template returned instead of the content when asynchronous loading applies; it
    // receives the request parameters, a random element id, the content id and the cache hash.
    static final String ASYNC_LOADING_TEMPLATE = "/calnetor-st-templates/async-loading.vm";
    // Storage-format warning used when the loaded source has no content; execute later compares
    // the body against this exact string to skip variable substitution, so both uses must stay
    // identical.
    private static final String CONTENT_NOT_FOUND = "<ac:structured-macro ac:name=\"warning\" ac:schema-version=\"1\">" +
            "  <ac:rich-text-body>" +
            "    <p>Smart template could not find the contents configured</p>" +
            "  </ac:rich-text-body>" +
            "</ac:structured-macro>";

    // Platform services are imported as components, and the plugin's own managers are autowired;
    // the setters below can also set each one.
    @ComponentImport
    private XhtmlContent xhtmlContent;
    @Autowired
    private SmartTemplateSourceManager smartTemplateSourceManager;
    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private PluginLicenseManager licenseManager;
    @ComponentImport
    private LicenseService licenseService;
    @ComponentImport
    private PageTemplateManager pageTemplateManager;
    @Autowired
    private SmartTemplatesCacheManager smartTemplatesCacheManager;

    // Takes no arguments; dependencies arrive through field injection or the setters.
    public ConfiSmartTemplateMacro() {
    }

    public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
        this.pageTemplateManager = pageTemplateManager;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setSmartTemplateSourceManager(SmartTemplateSourceManager smartTemplateSourceManager) {
        this.smartTemplateSourceManager = smartTemplateSourceManager;
    }

    public void setPageManager(final PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setLicenseManager(final PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setSmartTemplatesCacheManager(SmartTemplatesCacheManager smartTemplatesCacheManager) {
        this.smartTemplatesCacheManager = smartTemplatesCacheManager;
    }

    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String output;
        // One start time feeds both the finally log and the optional "Rendered in" mark.
        final long started = System.currentTimeMillis();
        ConfiLogger.log("ConfiTemplate (template) rendering has started... Context: "  + MacroUtils.dumpContextDetails(conversionContext) + ", " + MacroUtils.dumpParameters(params) + ", Macro body = '" + body + "'");
        try {
            final String content = params.get("content");
            final String excerpt = params.get("excerpt");
            final String source = params.get("source");

            // Cache key and async hash, built from the parameter signature, body signature, entity
            // id (empty when there is no entity) and request-parameter signature, so the same
            // macro on two pages, or with ?x=1 added to the URL, gets a different key.
            String macroHash = MacroUtils.signature(params) + MacroUtils.signature(body) +
                    (conversionContext.getEntity() == null ? "" : conversionContext.getEntity().getIdAsString()) +
                    getRequestParametersSignature();

            try {
                // Output types are read from the page context; preview and the three export types
                // turn off async loading below.
                final boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
                final boolean exportMode = "html_export".equals(conversionContext.getPageContext().getOutputType()) ||
                        "pdf".equals(conversionContext.getPageContext().getOutputType()) ||
                        "word".equals(conversionContext.getPageContext().getOutputType());
                LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, licenseService);
                // A licence error stops rendering with a warning, unless only maintenance has
                // expired, in which case rendering continues and a note is appended later; a null
                // result is treated as no error.
                if (result != null && result.hasLicenseError() && !result.isMaintenanceExpired()) {
                    final String licenseError = "<ac:structured-macro ac:name=\"warning\" ac:schema-version=\"1\">" +
                            "  <ac:rich-text-body>" +
                            "    <p>" + result.getMessage() + "</p>" +
                            "  </ac:rich-text-body>" +
                            "</ac:structured-macro>";
                    return MacroUtils.convertStorageToView(xhtmlContent,licenseError,conversionContext);
                }

                // Boolean.parseBoolean gives false for a missing value or anything other than
                // "true" in any letter case, so every flag parameter here defaults to off.
                final boolean applyRequestParams = Boolean.parseBoolean(params.get("applyRequestParams"));
                boolean asyncLoading = Boolean.parseBoolean(params.get("asyncLoading"));

                // The loader needs the content id and live page, so preview, export and
                // entity-less rendering always render inline.
                if (previewMode || exportMode || conversionContext.getEntity() == null) {
                    asyncLoading = false;
                }
                if (asyncLoading) {
                    // Builds an escaped query string from the first value of each request
                    // parameter, skipping blank values; for example ?a=1&b= gives "a=1".
                    final StringBuilder reqParams = new StringBuilder();
                    if (applyRequestParams) {
                        HttpServletRequest request = AppActionContext.getRequest();
                        if (request != null) {
                            Map parameterMap = request.getParameterMap();
                            for (Object o : parameterMap.keySet()) {
                                String paramName = (String) o;
                                String value = this.getParameter(paramName,parameterMap);
                                if (StringUtils.isNotBlank(value)) {
                                    if (reqParams.length() > 0) {
                                        reqParams.append("&");
                                    }
                                    reqParams.append(StringEscapeUtils.escapeHtml(paramName)).append("=").append(StringEscapeUtils.escapeHtml(value));
                                }
                            }
                        }
                    }

                    final Map<String, Object> context = MacroUtils.createDefaultVelocityContext();
                    context.put("reqParamsHtml", reqParams.toString());
                    context.put("randomId", "i_st_loader_" + UUID.randomUUID());
                    context.put("contentId",conversionContext.getEntity().getIdAsString());
                    context.put("hash",macroHash);
                    final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
                    final Optional<MacroId> macroIdentifier = macroDefinition.getMacroIdentifier();
                    // An absent macro identifier gives an empty id, and the macro-hash entry is
                    // then left out of the loader context.
                    String macroId = macroIdentifier.isPresent() ? macroIdentifier.get().getId() : "";
                    if (StringUtils.isNotBlank(macroId)) {
                        context.put("macro-hash",macroId);
                    }

                    return PerformanceTrackingVelocityRenderer.getRenderedTemplate(ASYNC_LOADING_TEMPLATE, context);
                }

                final boolean useCache = Boolean.parseBoolean(params.get("useCache"));
                // A missing or non-numeric cacheTTL, such as "abc", falls back to the manager's
                // default TTL.
                final int ttl = NumberUtils.toInt(params.get("cacheTTL"),SmartTemplatesCacheManager.DEFAULT_TTL);

                if (useCache) {
                    // A blank cached value counts as a miss, and rendering continues as if nothing
                    // were cached.
                    String contents = smartTemplatesCacheManager.getContents(macroHash,ttl);
                    if (StringUtils.isNotBlank(contents)) {
                        // The timing mark is appended on each hit and is never stored, so the
                        // figure reflects this call.
                        return contents + (Boolean.parseBoolean(params.get("stats")) ? getLoadedMark(started) : "");
                    }
                }

                ExcerptDef excerptDef = ExcerptDef.create(excerpt, smartTemplateSourceManager.loadSupportedTypes());
                SmartTemplateSourceManager.TemplateExcerptSource sourceType = smartTemplateSourceManager.asSource(source);
                // A non-numeric or missing content value yields 0, which later selects the current
                // context and triggers link rewriting.
                long pageOrTemplateId = NumberUtils.toLong(content, 0);
                SmartTemplateSource contents = null;
                // A non-blank content parameter loads from a page or template; otherwise the
                // macro's own rich-text body is the source.
                if (StringUtils.isNotBlank(content)) {
                    contents = smartTemplateSourceManager.loadContents(pageOrTemplateId, excerptDef, sourceType, conversionContext);
                    if (!contents.hasContent()) {
                        contents = SmartTemplateSource.create(CONTENT_NOT_FOUND);
                    }
                } else {
                    contents = SmartTemplateSource.create(body);
                }

                if (Boolean.parseBoolean(params.get(OUTPUT_RAW_STORAGE))) {
                    if (Boolean.parseBoolean(params.get(SKIP_VALIDATION))) {
                        return contents.getBody();
                    }

                    return MacroUtils.validateAndReturn(smartTemplateSourceManager, xhtmlContent, contents.getBody(), conversionContext);
                }

                // Rendering uses the current page unless renderUsingTargetPage is "true".
                final boolean renderUsingCurrentPage = !Boolean.parseBoolean(params.get("renderUsingTargetPage"));

                // Hidden macros still pass the licence check, the cache lookup and the content
                // load, but output nothing and write nothing to the cache.
                if (Boolean.parseBoolean(params.get("hidden"))) {
                    return "";
                }

                if (!CONTENT_NOT_FOUND.equals(contents.getBody())) {
                    List variables = smartTemplateSourceManager.asVariables(conversionContext);

                    // Each non-blank request parameter becomes a variable named "req" plus the
                    // parameter name, with an HTML-escaped value; for example ?name=Bob adds
                    // reqname=Bob.
                    if (applyRequestParams) {
                        HttpServletRequest request = AppActionContext.getRequest();
                        if (request != null) {
                            Map parameterMap = request.getParameterMap();
                            for (Object o : parameterMap.keySet()) {
                                String paramName = (String) o;
                                String value = this.getParameter(paramName,parameterMap);
                                if (StringUtils.isNotBlank(value)) {
                                    variables.add(new StringVariable("req" + paramName, StringEscapeUtils.escapeHtml(value)));
                                }
                            }
                        }
                    }

                    // Template sources go through the template manager's variable insertion; other
                    // bodies use plain text replacement below.
                    if (contents.isTemplate()){
                        body = pageTemplateManager.insertVariables(contents.getTemplate(), variables);
                    } else {
                        if ((variables != null) && (!variables.isEmpty())){
                            String res = contents.getBody();
                            for (Object item : variables) {
                                StringVariable variable = (StringVariable)item;
                                String value = variable.getValue();
                                // Each variable replaces the $name, $!{name} and ${name} forms in
                                // turn; for example title=Plan turns both "$title" and "${title}"
                                // into "Plan".
                                res = StringUtils.replace(res, "$" + variable.getName(), value);
                                res = StringUtils.replace(res, "$!{" + variable.getName() + "}", value);
                                res = StringUtils.replace(res, "${" + variable.getName() + "}", value);
                            }
                            body = res;
                        } else {
                            body = contents.getBody();
                        }
                    }
                } else {
                    body = contents.getBody();
                }

                // The maintenance note is appended to the storage body, so it is validated and
                // converted along with the content.
                if (result != null && result.isMaintenanceExpired()) {
                    body += "<ac:structured-macro ac:name=\"note\" ac:schema-version=\"1\">" +
                            "  <ac:rich-text-body>" +
                            "    <p>" + result.getMessage() + "</p>" +
                            "  </ac:rich-text-body>" +
                            "</ac:structured-macro>";
                }

                // Links are rewritten when the content comes from an entity other than the current
                // one and is rendered in the current context; the source's space key is used, or
                // the current space when that key is blank.
                if ((conversionContext.getEntity() == null || pageOrTemplateId != conversionContext.getEntity().getId()) &&
                        (contents.isTemplate() || pageOrTemplateId == 0 || renderUsingCurrentPage)) {
                    String spaceKey = contents.getSpaceKey();
                    if (StringUtils.isBlank(spaceKey)) {
                        spaceKey = conversionContext.getSpaceKey();
                    }
                    body = MacroUtils.updateLocalLinks(body,contents.getTitle(),spaceKey);
                }

                // Only a non-template page source other than id 0, with renderUsingTargetPage set,
                // gets a cloned context bound to that target page; every other case renders in the
                // caller's context.
                ConversionContext renderContext = (contents.isTemplate() || (pageOrTemplateId == 0) || renderUsingCurrentPage) ?
                        conversionContext :
                        cloneConversionContext(conversionContext,new PageContext(pageManager.getAbstractPage(pageOrTemplateId)));
                String renderedContents = MacroUtils.validateAndConvert(smartTemplateSourceManager, xhtmlContent, body, renderContext);

                // The cache stores the rendered view without the timing mark, under the same key
                // that was looked up.
                if (useCache) {
                    smartTemplatesCacheManager.addToCache(macroHash,renderedContents);
                }
                output = renderedContents + (Boolean.parseBoolean(params.get("stats")) ? getLoadedMark(started) : "");

            } catch (Exception e) {
                // Any failure inside rendering is logged and rethrown as a MacroExecutionException
                // carrying the original message and cause.
                ConfiLogger.log("Could not render the contents... " + e.getMessage(),e);
                throw new MacroExecutionException("Could not render the contents... " + e.getMessage(),e);
            }
        } finally {
            // Runs on every exit, including the early returns for licence errors, async, cache
            // hits, raw output and hidden.
            ConfiLogger.log("ConfiTemplate (template) has been rendered in " + (System.currentTimeMillis() - started) + " ms");
        }
        return output;
    }

    // Concatenates each parameter name with all of its values, in the order the request enumerates
    // them, and returns the signature of that string; without a current request it returns "".
    private String getRequestParametersSignature() {
        StringBuilder sb = new StringBuilder();
        HttpServletRequest request = AppActionContext.getRequest();
        if (request != null) {
            Enumeration parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String paramName = (String) parameterNames.nextElement();
                sb.append(paramName);
                String[] parameterValues = request.getParameterValues(paramName);
                if (parameterValues != null) {
                    for (String parameterValue : parameterValues) {
                        sb.append(parameterValue);
                    }
                }
            }
            return MacroUtils.signature(sb.toString());
        }
        return "";
    }

    private String getLoadedMark(long started) {
        // Appended only when the stats parameter is "true"; elapsed time is measured from
        // execute's start.
        return "<div class=\"ct_loaded\">Rendered in: " + (System.currentTimeMillis() - started) + " ms</div>";
    }

    // Builds a context for rendering against another page: it copies the output device type,
    // output type, base URL, attachments path, page-context parameters and four named properties
    // from the current context. A null page context falls back to one built on the current entity.
    protected ConversionContext cloneConversionContext(ConversionContext conversionContext, PageContext renderContext) {
        if (renderContext == null) {
            renderContext = new PageContext(conversionContext.getEntity());
        }

        renderContext.setOutputDeviceType(conversionContext.getOutputDeviceType());
        renderContext.setOutputType(conversionContext.getOutputType());
        renderContext.setBaseUrl(conversionContext.getPageContext().getBaseUrl());
        renderContext.setAttachmentsPath(conversionContext.getPageContext().getAttachmentsPath());

        final DefaultConversionContext clonedConversionContext = new DefaultConversionContext(renderContext);
        clonedConversionContext.getPageContext().getParams().putAll(conversionContext.getPageContext().getParams());

        setConversionContextProperty(clonedConversionContext, conversionContext, "macroName");
        setConversionContextProperty(clonedConversionContext, conversionContext, "macroMetadata");
        setConversionContextProperty(clonedConversionContext, conversionContext, "output-device-type");
        setConversionContextProperty(clonedConversionContext, conversionContext, "macroDefinition");

        return clonedConversionContext;
    }

    private void setConversionContextProperty(ConversionContext clonedConversionContext, ConversionContext conversionContext, String propertyName) {
        // Only non-null properties are copied, so the clone never gains a property the source
        // lacked.
        Object property = conversionContext.getProperty(propertyName);
        if (property != null) {
            clonedConversionContext.setProperty(propertyName, property);
        }
    }

    @SuppressWarnings("unchecked")
    private String getParameter(String paramName, Map parameters) {
        if (parameters.containsKey(paramName)) {
            String[] vals = (String[]) parameters.get(paramName);
            if ((vals != null) && (vals.length > 0)) {
                return vals[0];
            }
        }
        return null;
    }

    public BodyType getBodyType() {
        // The macro body is rich text, and it is used as the content source when no content
        // parameter is given.
        return BodyType.RICH_TEXT;
    }

    public OutputType getOutputType() {
        // The rendered result is placed inline within the surrounding page content.
        return OutputType.INLINE;
    }

}
