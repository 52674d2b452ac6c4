/*
 * Exports the data of one ConfiDoc service configuration as CSV, Excel or plain text. doGet reads
 * the request parameters, resolves the configuration by serviceId, and answers with an empty body
 * if it is missing or restricted. It then builds a RegEntryHelperLoader for the action page and
 * gets the data from ConfiDocDataFactory. Next it optionally sorts and filters the data and passes
 * it to ConfiDocDataExporter. The resulting bytes go out through the output stream for xls and
 * csv, and through the writer for any other type. supportedTypes maps the type parameter to a MIME
 * type for setHeaders and lookupSupportedType.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataExporter;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfiDocDataExportServlet extends HttpServlet {
    /**
     * Filled once in the static block. Its keys are the values of the "t" parameter that get their
     * own content type.
     */
    private final static Map<String, String> supportedTypes = new HashMap<String, String>();

    static {
        supportedTypes.put("csv", "text/csv");
        supportedTypes.put("text", "text/plain");
        supportedTypes.put("xls", "application/vnd.ms-excel");
    }

    private final UserAccessor userAccessor;
    private final LocaleManager localeManager;
    private ConfiDocDataFactory dataFactory;
    private ConfiDocDataExporter dataExporter;

    private PageManager pageManager;

    protected FormatConverter formatConverter;
    protected XhtmlContent xhtmlUtils;
    protected PermissionManager permissionManager;
    private TimeZoneManager timeZoneManager;
    private I18NBeanFactory i18NBeanFactory;
    private FormatSettingsManager formatSettingsManager;
    private WikiStyleRenderer wikiStyleRenderer;
    protected ConfiDocConfigManager confiDocConfigManager;
    protected OutboundWhitelist outboundWhitelist;

    public ConfiDocDataExportServlet(ConfiDocDataFactory dataFactory, ConfiDocDataExporter dataExporter,
                                     final @ComponentImport PageManager pageManager,
                                     final @ComponentImport FormatConverter formatConverter,
                                     final @ComponentImport XhtmlContent xhtmlContent,
                                     final @ComponentImport PermissionManager permissionManager,
                                     final @ComponentImport TimeZoneManager timeZoneManager,
                                     final @ComponentImport I18NBeanFactory i18NBeanFactory,
                                     final @ComponentImport FormatSettingsManager formatSettingsManager,
                                     final @ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                     final ConfiDocConfigManager confiDocConfigManager,
                                     final @ComponentImport OutboundWhitelist outboundWhitelist,
                                     final @ComponentImport UserAccessor userAccessor,
                                     final @ComponentImport LocaleManager localeManager) {
        this.dataFactory = dataFactory;
        this.dataExporter = dataExporter;
        this.pageManager = pageManager;
        this.formatConverter = formatConverter;
        this.xhtmlUtils = xhtmlContent;
        this.permissionManager = permissionManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.formatSettingsManager = formatSettingsManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.confiDocConfigManager = confiDocConfigManager;
        this.outboundWhitelist = outboundWhitelist;
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
    }

    /**
     * Returns null for any type not in supportedTypes.
     */
    public static String lookupSupportedType(final String type) {
        return supportedTypes.get(type);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        long started = System.currentTimeMillis();
        ConfiDocLogger.log("Executing 'export' with params: " + GeneralUtils.dumpParameters(req) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        try {

            // The whitelist is set on the factory on each request, before getData runs.
            if (outboundWhitelist != null) {
                dataFactory.setOutboundWhitelist(outboundWhitelist);
            }

            String serviceId = getParameterValue(req, "serviceId");
            String type = getParameterValue(req, "t");
            String headers = getParameterValue(req, "headers");
            String fields = getParameterValue(req, "fields");
            String filter = getParameterValue(req, "filter");
            String sort = getParameterValue(req, "sort");
            long actionPageId = GeneralUtils.toLong(getParameterValue(req, "actionPageId"));
            String paramValues = getParameterValue(req, "paramValues");
            // paramValues is URL-decoded when urlEncoded is "true" (ignoring case) and
            // base64-decoded otherwise. A missing urlEncoded parameter means base64, because
            // Boolean.parseBoolean(null) is false.
            if (StringUtils.isNotBlank(paramValues)) {
                if (Boolean.parseBoolean(getParameterValue(req, "urlEncoded"))) {
                    paramValues = GeneralUtils.decodeParams(paramValues);
                } else {
                    paramValues = GeneralUtils.base64Decode(paramValues);
                }
            }
            final String root = getParameterValue(req, "root");

            ConfiDocConfig config = dataFactory.getConfig(serviceId);

            // An unknown serviceId and a restricted configuration both give an empty body with no
            // error status and no export headers.
            if (config == null || isRestricted(config)) {
                printUsingWriter(resp, "");
                return;
            }

            RegEntryHelperLoader loader = createLoader(actionPageId);

            ConfiDocData data = null;

            // Any exception from getData is reported by writing its message as the body, or an
            // empty body when the message is null, before any headers are set.
            try {
                data = dataFactory.getData(
                        config,
                        paramValues,
                        root,
                        false,
                        loader);

            } catch (Exception e) {
                printUsingWriter(resp, StringUtils.defaultString(e.getMessage()));
                return;
            }


            // Headers are set before the body is written. For t=csv this gives "text/csv;
            // charset=UTF-8" and "attachment;filename=exported.csv".
            setHeaders(resp, type, "exported");


            // With no fields requested, every field of the data is joined with commas in the set's
            // iteration order. For example, {a, b, c} gives "a,b,c".
            if (StringUtils.isBlank(fields)) {
                fields = "";
                Set<String> dataFields = data.asFields();
                for (Iterator<String> iterator = dataFields.iterator(); iterator.hasNext(); ) {
                    String f = iterator.next();
                    fields = fields + f;
                    if (iterator.hasNext()) {
                        fields = fields + ",";
                    }
                }
            }

            // The cd_view column is stripped: first with its trailing comma, then on its own. For
            // example, "cd_view,a" becomes "a" and "a,cd_view,b" becomes "a,b".
            fields = StringUtils.replace(fields, "cd_view,", "");
            fields = StringUtils.replace(fields, "cd_view", "");

            // Sorting runs before filtering. Each node's sort value is read through
            // ConfiDocData.getProperty with the same loader.
            if (StringUtils.isNotBlank(sort)) {
                data.sort(sort, (nodeData, field) -> ConfiDocData.getProperty(nodeData, field, loader), loader);
            }

            if (StringUtils.isNotBlank(filter)) {
                data.filter(filter, loader);
            }


            // The same loader is passed to data loading, sorting, filtering and export, so all of
            // them work with the same action page context.
            byte[] export = dataExporter.export(data,
                    loader,
                    type,
                    fields,
                    headers);

            // Only one of getOutputStream and getWriter may be used on a response, and each branch
            // uses just one of them.
            if ("xls".equals(type)) {
                writeStream(resp, export);
            } else if ("csv".equals(type)) {
                // The three bytes written before the CSV data are the UTF-8 byte order mark, so
                // spreadsheet programs read the file as UTF-8.
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(0xef);
                r.write(0xbb);
                r.write(0xbf);
                r.write(export);
                byte[] buf = r.toByteArray();
                writeStream(resp, buf);
            } else {
                // Text and any other type are decoded from UTF-8 and written as characters.
                printUsingWriter(resp, IOUtils.toString(export, StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Runs on every exit, including the early returns, so each export logs its duration.
            ConfiDocLogger.log("ConfiDoc export is done in " + (System.currentTimeMillis() - started) + " ms");
        }
        setHeaders(resp, "text", null);
    }

    /**
     * The writer is closed quietly after writing, which finishes the response body even if write
     * fails.
     */
    private static void printUsingWriter(HttpServletResponse resp, String data) throws IOException {
        PrintWriter writer = resp.getWriter();
        try {
            writer.write(data);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Writes the whole byte array, flushes it, and closes the stream quietly; close errors are
     * ignored.
     */
    private void writeStream(HttpServletResponse resp, byte[] export) throws IOException {
        ServletOutputStream os = resp.getOutputStream();
        try {
            os.write(export);
            os.flush();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    private boolean isFlatten(String type) {
        return "flatten.csv".equals(type) || "flatten.xls".equals(type);
    }

    private String getParameterValue(final HttpServletRequest req, final String name) {
        return req.getParameter(name);
    }

    /**
     * An unknown or null type falls back to text/plain. The Content-Disposition header is added
     * only when formName is non-blank, so a null formName sets only the Content-Type.
     */
    protected void setHeaders(HttpServletResponse response, String type, String formName) {
        final String contentType = supportedTypes.getOrDefault(type, supportedTypes.get("text"));
        response.setHeader("Content-Type", contentType + "; charset=UTF-8");
        if (StringUtils.isNotBlank(formName)) {
            response.addHeader("Content-Disposition", "attachment;filename=" + formName + "." + type);
        }
    }


    /**
     * A configuration is restricted only when it has restrictions and the user lacks
     * administrative access. An anonymous user then stays restricted. Otherwise the
     * comma-separated restriction string is split and each entry, trimmed, is compared with the
     * username and with each of the user's group names; any match lifts the restriction. For
     * example, "team-a, bob" lets in bob, or any member of team-a.
     */
    private boolean isRestricted(ConfiDocConfig config) {
        String username = AuthenticatedUserThreadLocal.getUsername();
        boolean restricted = false;
        if (config.hasRestrictions() && !isHasAdministrativeAccess()) {
            restricted = true;
            if (username != null) {
                String[] restrictions = config.getRestrictions().split(",");
                List<String> groups = userAccessor.getGroupNamesForUserName(username);
                for (String restriction : restrictions) {
                    if (restriction.trim().equals(username)) {
                        restricted = false;
                    }
                    for (String group : groups) {
                        if (restriction.trim().equals(group)) {
                            restricted = false;
                            break;
                        }
                    }
                }
            }
        }
        return restricted;
    }

    protected boolean isHasAdministrativeAccess() {
        return MacroUtils.isHasAdministrativeAccess(userAccessor, permissionManager);
    }

    /**
     * A new loader is built on each request and bound to the given page id together with the
     * injected Confluence services.
     */
    protected RegEntryHelperLoader createLoader(long pageId) {
        return new RegEntryHelperLoader(pageManager, xhtmlUtils, formatSettingsManager, localeManager, timeZoneManager,
                i18NBeanFactory, userAccessor, wikiStyleRenderer, confiDocConfigManager, pageId);
    }
}
