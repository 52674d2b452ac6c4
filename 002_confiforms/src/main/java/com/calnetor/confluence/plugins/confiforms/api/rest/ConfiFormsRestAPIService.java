/*
 * Serves the form records stored on a Confluence page as JSON REST endpoints. It can read records
 * by id or by filter, read field definitions and raw storage, delete records, update fields in
 * bulk, and create, update or validate a record through a save action. Each page-scoped endpoint
 * first resolves the page from pageId and answers 404 when it is missing. It then builds one
 * UserServiceContext for the page and form and checks the caller's rights on that form. Write
 * endpoints run the license check and then the read-only access mode check, both before the page
 * is loaded, and report a failure as 400. Deletes and field updates gather per-record outcomes in
 * an APICallResult, while create, update and validate go through processEntry, which feeds merged
 * request parameters to an anonymous SaveOrUpdateAction that initialize wires with this service's
 * managers.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.DefinitionAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.SaveOrUpdateAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.UpdateAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryMapper;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiOwnerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("")
public class ConfiFormsRestAPIService extends APIServiceHelper {

    /**
     * Read by the write endpoints for the bypass-read-only-mode switch and the
     * attachment-create-permission bypass, and also handed to every save action in initialize.
     */
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiContentPropertyManager confiContentPropertyManager;
    /**
     * May be null, and every read-only check tests for null first, so a missing service never
     * blocks writes.
     */
    private AccessModeCompatService accessModeCompatService;
    /**
     * This field and licenseService feed checkAndReportLicense, the license details in info, and
     * the save actions built by processEntry.
     */
    private PluginLicenseManager licenseManager;
    private LicenseService licenseService;
    /**
     * These fields, from the cluster lock service down to the settings manager, are never used
     * directly here; they exist only so initialize can pass them on to SaveOrUpdateAction.
     */
    private ClusterLockService clusterLockService;
    private TransactionTemplate transactionTemplate;
    private FileUploadManager fileUploadManager;
    private SettingsManager settingsManager;

    /**
     * Used by the getApp* methods to look up this plugin by its key for the info endpoint.
     */
    protected PluginAccessor pluginAccessor;

    /**
     * Receives every collaborator by constructor injection and keeps a reference to each one, so
     * the service holds no per-request state and all request data comes from the thread-bound
     * request.
     */
    public ConfiFormsRestAPIService(
        StorageManager storageManager,
        PageManager pageManager,
        XhtmlContent xhtmlUtils,
        FormatSettingsManager formatSettingsManager,
        JiraConnectionManager jiraConnectionManager,
        TimeZoneManager timeZoneManager,
        AttachmentManager attachmentManager,
        UserMacroLibraryManager userMacroLibraryManager,
        LocaleManager localeManager,
        I18NBeanFactory i18NBeanFactory,
        PermissionManager permissionManager,
        UserAccessor userAccessor,
        ConfiFormsSettingsManager confiFormsSettingsManager,
        AccessModeCompatService accessModeCompatService,
        ConfiContentPropertyManager confiContentPropertyManager,
        PluginLicenseManager licenseManager,
        LicenseService licenseService,
        ClusterLockService clusterLockService,
        FileUploadManager fileUploadManager,
        TransactionTemplate transactionTemplate,
        SettingsManager settingsManager,
        PluginAccessor pluginAccessor
    ) {
        // The first twelve collaborators go to APIServiceHelper. The inherited fields used below,
        // such as storageManager, permissionManager, userAccessor and xhtmlUtils, come from this
        // call.
        super(storageManager, pageManager, xhtmlUtils, formatSettingsManager,
            jiraConnectionManager, timeZoneManager, attachmentManager, userMacroLibraryManager,
            localeManager, i18NBeanFactory, permissionManager, userAccessor);

        this.confiFormsSettingsManager = confiFormsSettingsManager;
        this.accessModeCompatService = accessModeCompatService;
        this.confiContentPropertyManager = confiContentPropertyManager;
        this.licenseManager = licenseManager;
        this.licenseService = licenseService;
        this.clusterLockService = clusterLockService;
        this.fileUploadManager = fileUploadManager;
        this.transactionTemplate = transactionTemplate;
        this.settingsManager = settingsManager;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Returns one record, chosen by entryId, as JSON in the same format as a data export, filtered
     * down to the fields the caller may see.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get/{pageId}/{formName}/{id}")
    public Response getById(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("id") String entryId) {

        HttpServletRequest request = getRequest();
        // Boolean.parseBoolean gives false for a missing parameter and for any value other than
        // "true" in any letter case. Both flatten and append are therefore off unless explicitly
        // set to true.
        boolean flatten = Boolean.parseBoolean(getParameterValue(request, "flatten"));
        // The fields parameter chooses which field names go into the export, while limitFields
        // trims the definition list itself before restrictions are applied.
        String fields = getParameterValue(request, "fields");
        String limitFields = getParameterValue(request, "limitFields");
        boolean append = Boolean.parseBoolean(getParameterValue(request, "append"));
        // Captured once so the field-level restrictions below are checked against the caller of
        // this request.
        String username = AuthenticatedUserThreadLocal.getUsername();

        AbstractPage formPage = getContentPage(pageId);

        if (formPage == null)
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

        // One context per request, bound to this page and form, is shared by the rights checks,
        // definition parsing and export.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

        // The export takes a list of forms, so the single form on this page is wrapped in a
        // one-element list.
        List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, formPage));
        try {
            // Super rights alone are enough to read. Any other caller needs both export permission
            // on the form and view rights, so a viewer without export permission gets 403.
            if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext) || (isExportAllowed(userServiceContext, f2e) && MacroUtils.isWithViewRights(formPage, formName, userServiceContext))) {
                // Field definitions are parsed from the current page body with lazy set to false,
                // so they are fully built before being trimmed and restricted.
                List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                ConfiFormsDataExportServlet.removeUnaskedFields(defs, limitFields);
                // Restrictions run after the limitFields trimming, so only the fields still in
                // defs are checked for the current user.
                MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, username);
                // The export stream is read fully into a UTF-8 string and returned as the body as
                // it is, with no further JSON wrapping.
                String resultJSON = IOUtils.toString(
                    storageManager.export(
                        f2e,
                        defs,
                        "json",
                        StorageManager.ConfiQuery.createById(entryId),
                        ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs),
                        flatten, userServiceContext, append, null
                    ),
                    "UTF-8"
                );
                return Response.ok(resultJSON).build();
            }
            else {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Route without a filter path segment. The filter comes from the query request parameter
     * instead, and the work is done by the three-argument search.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}")
    public Response search(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {
        HttpServletRequest request = getRequest();
        return search(pageId, formName, getParameterValue(request, "query"));
    }

    /**
     * Returns every record matching filter as JSON, with optional sorting, paging and case
     * handling, under the same access rule as getById.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}/{filter}")
    public Response search(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("filter") String filter) {
        HttpServletRequest request = getRequest();

        boolean flatten = Boolean.parseBoolean(getParameterValue(request, "flatten"));
        String fields = getParameterValue(request, "fields");
        String limitFields = getParameterValue(request, "limitFields");
        String sort = getParameterValue(request, "sort");
        // NumberUtils.toInt falls back to the default when the value is missing or not a number,
        // so limit=abc acts as 0 and a missing startAt acts as 1.
        int limitBy = NumberUtils.toInt(getParameterValue(request, "limit"), 0);
        int startAt = NumberUtils.toInt(getParameterValue(request, "startAt"), 1);
        boolean append = Boolean.parseBoolean(getParameterValue(request, "append"));
        // ignoreCase is true when the parameter is absent or blank, and otherwise true only for
        // the text "true". For example, ignoreCase=no gives false.
        boolean ignoreCase = StringUtils.isBlank(getParameterValue(request, "ignoreCase")) || Boolean.parseBoolean(getParameterValue(request, "ignoreCase"));

        String username = AuthenticatedUserThreadLocal.getUsername();

        AbstractPage formPage = getContentPage(pageId);

        if (formPage == null)
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

        List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, formPage));
        try {
            // Same rule as getById: super rights, or export permission together with view rights.
            if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext) || (isExportAllowed(userServiceContext, f2e) && MacroUtils.isWithViewRights(formPage, formName, userServiceContext))) {
                List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                ConfiFormsDataExportServlet.removeUnaskedFields(defs, limitFields);
                MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, username);
                // The raw filter is turned into a query by prepareFilter against the parsed
                // definitions and this page id. The null last argument means no current record
                // supplies context values.
                String resultJSON = IOUtils.toString(
                    storageManager.export(
                        f2e,
                        defs,
                        "json",
                        StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(filter, defs, pageId, userServiceContext, null)),
                        ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs),
                        flatten,
                        userServiceContext,
                        sort,
                        limitBy,
                        startAt,
                        append, null,
                        ignoreCase
                    ),
                    "UTF-8"
                );
                return Response.ok(resultJSON).build();
            }
            else {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Returns the form's field definitions as JSON. Optionally it adds per-field initialization
     * timings when _debug is true, and only view or super rights are required.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/definition/{pageId}/{formName}")
    public Response getDefinition(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {

        // Taken before the page lookup, so the reported _time covers the whole request.
        long start = System.currentTimeMillis();

        try {
            AbstractPage page = getContentPage(pageId);

            if (page == null)
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));

            HttpServletRequest request = getRequest();
            // Only the text "true" turns timing on. Any other value, or no value, leaves the stats
            // callback out.
            boolean withStats = Boolean.parseBoolean(getParameterValue(request, "_debug"));
            // Insertion order is kept. The callback fills this map while the definitions
            // initialize.
            Map<String, Long> stats = new LinkedHashMap<String, Long>();

            // Unlike the export endpoints, this one does not consult export permission, so view
            // rights are enough.
            if (MacroUtils.isWithSuperRights(page, formName, userServiceContext) || MacroUtils.isWithViewRights(page, formName, userServiceContext)) {

                // Lazy loading is on unless the lazy parameter is given and is not "true". For
                // example, lazy=false forces eager loading.
                boolean lazy = StringUtils.isBlank(getParameterValue(request, "lazy")) || Boolean.parseBoolean(getParameterValue(request, "lazy"));

                // With _debug, the anonymous callback records each definition's init time under
                // its name and the total under the key _total. Without _debug, null is passed and
                // nothing is measured.
                List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, lazy, withStats ? new MacroUtils.TimeInitMetrics() {
                    @Override
                    public void initTimeFor(RegEntryDef def, long timeToInit) {
                        stats.put(def.getName(), timeToInit);
                    }

                    @Override
                    public void totalInitTime(long totalInitTime) {
                        stats.put("_total", totalInitTime);
                    }
                } : null);

                // Only with lazy=false and no _debug are all definitions' values loaded here
                // before serialization. Lazy or debug requests skip this loop.
                if (!withStats && !lazy) {
                    for (RegEntryDef def : defs) {
                        // to force initialization
                        def.getValues();
                    }
                }

                // Restrictions are applied after initialization and before conversion to JSON, so
                // the JSON reflects only what the current user may see.
                MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername());

                JSONObject jsonObject = DefinitionAction.defsToJSON(formName, defs);
                if (withStats) {
                    JSONArray statistics = new JSONArray();
                    // Stats follow the definition order and leave out definitions that never
                    // reported a time. Each entry uses the key invocationTime, while the _total
                    // entry added after them uses initTime.
                    for (RegEntryDef def : defs) {
                        Long timeToInit = stats.get(def.getName());
                        if (timeToInit != null) {
                            statistics.put(new JSONObject().put("name", def.getName()).put("invocationTime", timeToInit));
                        }
                    }

                    if (stats.containsKey("_total")) {
                        statistics.put(new JSONObject().put("name", "_total").put("initTime", stats.get("_total")));
                    }

                    jsonObject.put("_stats", statistics);
                    // For example, a request that starts at 1000 ms and reaches this line at 1250
                    // ms reports _time as 250.
                    jsonObject.put("_time", System.currentTimeMillis() - start);
                }

                return Response.ok(jsonObject.toString()).build();
            }
            else {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Returns the form's stored data as one raw string inside a JSON object under the key data.
     * Only callers with super rights get it; everyone else gets 403.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/raw/{pageId}/{formName}")
    public Response getRaw(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {

        try {
            AbstractPage page = getContentPage(pageId);

            if (page == null)
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));

            if (MacroUtils.isWithSuperRights(page, formName, userServiceContext)) {
                String rawExport = storageManager.loadRaw(page, formName);
                return Response.ok(new JSONObject().put("data", rawExport).toString()).build();
            } else {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Returns null when the license is usable or no result is given. Otherwise it returns a ready
     * 400 response that the write endpoints hand back unchanged.
     */
    protected Response checkAndReportLicense() {
        LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, licenseService, confiContentPropertyManager);
        if (result != null && result.hasLicenseError()) {
            // A maintenance or version problem reports the helper's message alone. Any other
            // license error adds the note that form data is read-only.
            if (result.isMaintenanceExpiredOrVersionMismatch()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create(result.getMessage())).build();
            }
            else {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create(result.getMessage() + " ConfiForms data is READONLY.")).build();
            }
        }

        return null;
    }

    /**
     * Deletes every record matched by filter that the caller may delete. It always answers 200
     * with an APICallResult listing the ids deleted and the errors per record.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleteByFilter/{pageId}/{formName}/{filter}")
    public Response deleteByFilter(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("filter") String filter) {
        try {
            HttpServletRequest request = getRequest();

            // The license check comes first, so an unlicensed install refuses deletes before the
            // page is even looked up.
            Response licenseCheckReport = checkAndReportLicense();
            if (licenseCheckReport != null) {
                return licenseCheckReport;
            }

            // Refuses while Confluence is in read-only access mode, unless the plugin settings
            // allow bypassing it.
            if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
            }

            // When skipIFTTTExecute is true, an empty rule list is passed further on, so the
            // delete runs without IFTTT rules.
            boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

            AbstractPage formPage = getContentPage(pageId);

            if (formPage == null)
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

            ConversionContext conversionContext = new DefaultConversionContext(formPage.toPageContext());
            // The body is taken from the conversion context's entity, which was built from
            // formPage, and it is reused by every page-parsing call below.
            String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
            List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.<IFTTTRule>emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);

            // Super rights mark the caller as admin. Admins may delete any record, while others
            // may delete only records they own.
            boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
            boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
            if (!isViewer && !isAdmin) {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
            }

            // The form macro definitions on the page supply the per-form settings read just below.
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

            // getConfiFormParameter values go through parseBoolean, so a missing setting counts as
            // false.
            boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
            boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));
            String username = AuthenticatedUserThreadLocal.getUsername();
            // Debug execution is granted only to admins, even when the form itself turns debug
            // mode on.
            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
            boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);

            APICallResult result = new APICallResult();

            // Anonymous callers get an empty list without any storage query, so a filtered delete
            // by them deletes nothing and returns an empty result.
            List<RegEntry> entries = StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername()) ? new ArrayList<RegEntry>() : storageManager.filter(formPage, formName, fieldDefs, filter, userServiceContext);

            // Non-admins are limited to what they may touch: records owned by them, or the
            // anonymous filtering when no one is logged in.
            if (!isAdmin) {
                if (StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername())) {
                    entries = storageManager.filterAnonymous(entries);
                } else {
                    entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                }
            }

            // All records share one APICallResult. deleteEntry records successes and validation
            // errors in it directly, and any non-200 response, such as a 403 for a record not
            // owned by the caller, is added here as an error for that record.
            for (RegEntry entry : entries) {
                Response response = deleteEntry(formName, entry, formPage, userServiceContext, conversionContext, pageBody, fieldDefs, userMacroLibraryMacros, ifttTs, isAdmin, disableReindex, caseSensitiveSearch, username, isDebug, bypassAttachmentCreatePermission, result);
                if (response.getStatus() != Response.Status.OK.getStatusCode())
                    result.addError(entry.getId(), response.getEntity().toString());
            }

            // The status is 200 even when every record failed, so clients must inspect the result
            // body to learn the outcome.
            return Response.status(Response.Status.OK).entity(result.toExternal()).build();
        }
        catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Deletes a single record by id, with the same license, read-only, rights and form-setting
     * checks as deleteByFilter.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleteById/{pageId}/{formName}/{id}")
    public Response deleteById(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("id") String entryId) {
        try {
            HttpServletRequest request = getRequest();

            Response licenseCheckReport = checkAndReportLicense();
            if (licenseCheckReport != null) {
                return licenseCheckReport;
            }

            if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
            }

            boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

            AbstractPage formPage = getContentPage(pageId);

            if (formPage == null)
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

            ConversionContext conversionContext = new DefaultConversionContext(formPage.toPageContext());
            String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
            List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.<IFTTTRule>emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);

            boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
            boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
            if (!isViewer && !isAdmin) {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
            }

            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

            boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
            boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));
            String username = AuthenticatedUserThreadLocal.getUsername();
            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
            boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);

            APICallResult result = new APICallResult();

            // The lookup happens only after the rights checks, so a caller without access gets 403
            // rather than learning whether the id exists.
            RegEntry regEntry = storageManager.findById(formPage, formName, entryId);
            if (regEntry == null) {
                // The id is echoed back through xssSafe, since it comes straight from the URL
                // path.
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Record by id '" + GeneralUtils.xssSafe(entryId) + "' was not found")).build();
            }

            // deleteEntry's response is returned as is, so a 403 for someone else's record reaches
            // the caller directly, not inside a result body.
            return deleteEntry(formName, regEntry, formPage, userServiceContext, conversionContext, pageBody, fieldDefs, userMacroLibraryMacros, ifttTs, isAdmin, disableReindex, caseSensitiveSearch, username, isDebug, bypassAttachmentCreatePermission, result);
        }
        catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Deletes one record after checking ownership and running the delete-time validation rules. It
     * records any success or validation error in the shared result and answers 200 unless
     * ownership fails.
     */
    private Response deleteEntry(String formName, RegEntry regEntry, AbstractPage formPage, UserServiceContext userServiceContext, ConversionContext conversionContext, String pageBody, List<RegEntryDef> fieldDefs, Map<String, UserMacroConfig> userMacroLibraryMacros, List<IFTTTRule> ifttTs, boolean isAdmin, boolean disableReindex, boolean caseSensitiveSearch, String username, boolean isDebug, boolean bypassAttachmentCreatePermission, APICallResult result) throws Exception {
        // Admins skip the ownership check. Everyone else may delete only a record that storage
        // reports as their own.
        if (!isAdmin && !storageManager.isOwnEntry(formPage, formName, regEntry, username)) {
            return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("No permissions to delete record '" + GeneralUtils.xssSafe(regEntry.getId()) + "'")).build();
        }

        // Field rules are read from the page with their conditions prepared against the field
        // definitions. Only those flagged validate-on-delete take part below.
        List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formName, pageBody, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
        boolean entryValid = true;

        // A rule applies when it has no condition, or when its condition, with context values
        // taken from this record and the current user, matches this single record. The match
        // ignores case unless the form sets caseSensitiveSearch.
        for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
            if (fieldDefRule.isValidateOnDelete()
                && (StringUtils.isBlank(fieldDefRule.getCondition()) || new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch)
                    .matches(new ArrayList(Collections.nCopies(1, regEntry)), ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), fieldDefs, formPage.getId(), userServiceContext, regEntry), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)).size() > 0)
            ) {
                // The rule's value is a regular expression that the named field must fully match,
                // without regard to case, for the delete to go on.
                String validationRuleExpression = fieldDefRule.getValue();
                String fieldName = fieldDefRule.getActionFieldName();
                String fieldValue = regEntry.getFieldValue(fieldName);
                // A missing field counts as empty text, so a pattern like .* still passes while
                // [0-9]+ fails.
                if (fieldValue == null) fieldValue = "";
                // The [unique] marker is removed before compiling, and a blank expression always
                // counts as a failure. For example, pattern [0-9]+ against value 12a fails and
                // blocks the delete.
                if (StringUtils.isBlank(validationRuleExpression) || !Pattern.compile(validationRuleExpression.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(fieldValue).matches()) {
                    // The error names the rule's field name, escaped, while the value tested was
                    // read from the rule's action field name.
                    result.addError(regEntry.getId(), GeneralUtils.xssSafe(fieldDefRule.getFieldName()));
                    // Every applicable rule is still checked after a failure, so all failing rules
                    // are reported for the record.
                    entryValid = false;
                }
            }
        }

        // Removal runs only when every applicable rule passed. Otherwise the record stays and its
        // errors are already in the result.
        if (entryValid) {
            // Storage removes the record using formPage as both the form page and the storage
            // page, runs the given IFTTT rules, and returns the events produced.
            List<IFTTTEvent> events = storageManager.remove(
                formPage, formPage, formName, regEntry.getId(), fieldDefs, username, ifttTs,
                FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission)
            );

            // Success is recorded only when the first returned event is a deletion. An empty list
            // or any other first event leaves no success entry and adds no error.
            if (!events.isEmpty() && events.iterator().next().isDeletion()) {
                result.addSuccess(regEntry.getId());
            }
        }

        // The shared result is serialized here as well, so for deleteByFilter the last record's
        // response body holds the results gathered up to that point.
        return Response.status(Response.Status.OK).entity(result.toExternal()).build();
    }

    /**
     * Route without a filter path segment. The filter comes from the query request parameter, and
     * the three-argument updateFieldValue does the work.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/updateFieldValue/{pageId}/{formName}")
    public Response updateFieldValue(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {
        HttpServletRequest request = getRequest();
        return updateFieldValue(pageId, formName, getParameterValue(request, "query"));
    }

    /**
     * Sets one or more fields on every record matched by query. Each requested field is handled in
     * its own pass that checks, validates and then saves the matching records.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/updateFieldValue/{pageId}/{formName}/{filter}")
    public Response updateFieldValue(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("filter") String query) {
        HttpServletRequest request = getRequest();

        Response licenseCheckReport = checkAndReportLicense();
        if (licenseCheckReport != null) {
            return licenseCheckReport;
        }

        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
        }

        boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

        AbstractPage page = getContentPage(pageId);

        if (page == null)
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));

        // Each fv value pairs a field name with the value to set, as described in the 400 message
        // below.
        String[] fieldAndValues = getParameterValues(request, "fv");

        try {
            // A blank form name or no fv values skips all work and returns the 400 explaining the
            // expected fv format.
            if (!StringUtils.isBlank(formName) && fieldAndValues.length > 0) {
                boolean isAdmin = MacroUtils.isWithSuperRights(page, formName, userServiceContext);
                boolean isViewer = MacroUtils.isWithViewRights(page, formName, userServiceContext);
                if (!isViewer && !isAdmin) {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
                }

                // The fv values are turned into a map from field name to values. Its keys drive
                // one full pass each.
                Map<String, String[]> params = UpdateAction.parseToParameters(fieldAndValues);
                APICallResult result = new APICallResult();

                // updates are applied and saved separately for each requested field
                for (String fieldName : params.keySet()) {
                    // The page body, definitions, rules and form settings are rebuilt at the start
                    // of every field pass, not once for the request.
                    String pageBody = page.getBodyAsString();
                    DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                    // System definitions are made sure of in defs before findDefinition looks the
                    // requested field up in that same list.
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                    String username = AuthenticatedUserThreadLocal.getUsername();
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.<IFTTTRule>emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);

                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

                    // With readonlyAfterRegistration set on the form, only admins can change
                    // records, even records the caller owns.
                    String readonlyAfterRegistrationParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration");
                    boolean readonlyAfterRegistration = Boolean.parseBoolean(readonlyAfterRegistrationParam);
                    boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                    boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);

                    // A null definition makes every matching record fail with a
                    // could-not-find-field error for this pass.
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);

                    // A key cache shared by every record of this field, used both for generating
                    // entry keys and for evaluating formula expressions.
                    Map<String, String> cacheForKeys = new HashMap<String, String>();
                    List<RegEntry> toSave = new ArrayList<RegEntry>();

                    List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, pageBody, xhtmlUtils, false, defs, true, userMacroLibraryMacros, userServiceContext);

                    // The query runs anew for each field pass, so a save from an earlier field can
                    // change which records match in a later pass.
                    List<RegEntry> entries = storageManager.filter(page, formName, defs, query, userServiceContext);
                    for (final RegEntry entry : entries) {
                        // Because && binds tighter than ||, the test reads as isAdmin || (owned &&
                        // !readonlyAfterRegistration): admins always pass, and owners pass only
                        // when the form is not read-only after registration.
                        if (isAdmin || entry.isOwnedBy(username) && !readonlyAfterRegistration) {
                            if (def != null) {
                                RegEntryDef clonedDef = def.copy();
                                // Edit restrictions are checked on clonedDef. Their expressions
                                // have context values resolved against the current record and user
                                // through the callback.
                                boolean editRestricted = MacroUtils.isEditRestricted(clonedDef, permissionManager, userAccessor, username, new MacroUtils.OnRestrictionCallback() {
                                    @Override
                                    public String onRestriction(String restriction) {
                                        return ValueFinder.applyContextDataVars(restriction, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
                                    }
                                });
                                if (!clonedDef.isReadOnly() && !editRestricted) {
                                    // A formula field ignores the value sent in fv. It is
                                    // recalculated from the definition's key fields and expression
                                    // over all records matched by the query, and a null result is
                                    // stored as empty text.
                                    if (def.isFormula()) {
                                        String keyFields = ((CalculatedRegEntryDef) def).getKey();
                                        String expression = ((CalculatedRegEntryDef) def).getExpression();
                                        Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                                        String key = AbstractConfiFormMacro.generateEntryKey(keys, entry, defs, userServiceContext, cacheForKeys);
                                        Object calculated = AbstractConfiFormMacro.calculateExpression(expression, entry, key, keys, entries, defs, userServiceContext, cacheForKeys);
                                        entry.addFieldValue(fieldName, calculated == null ? "" : calculated.toString());
                                    }
                                    else {
                                        // The new value is read from the parsed fv parameters
                                        // under the definition's name, and then context values
                                        // from this record and the current user are applied to it.
                                        String value = def.getParameterValue(def.getName(), params);
                                        value = ValueFinder.applyContextDataVars(value, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext, true);
                                        // ownedBy replaces the record's owners rather than setting
                                        // an ordinary field, and recordId with a numeric value
                                        // changes the record number.
                                        if ("ownedBy".equals(fieldName)) {
                                            entry.setOwnedBy(MultiOwnerRegEntryDef.prepareValue(value));
                                        } else if ("recordId".equals(fieldName) && GeneralUtils.isNumber(value)) {
                                            int recordId = GeneralUtils.toNumber(value);
                                            // A record number of zero or less is refused, and
                                            // continue moves on to the next record without saving
                                            // this one.
                                            if (recordId <= 0) {
                                                result.addError(entry.getId(), "You cannot put a negative number as recordId");
                                                continue;
                                            }
                                            // The record number can be set only when the query
                                            // matched exactly one record. For example, recordId=5
                                            // against three matches adds an error for each of them
                                            // and saves none.
                                            if (entries.size() > 1) {
                                                result.addError(entry.getId(), "You cannot put a negative number as recordId");
                                                continue;
                                            }
                                            entry.setRecordId(recordId);
                                        } else {
                                            // Every other field, including recordId with a
                                            // non-numeric value, is stored as a plain field value.
                                            entry.addFieldValue(fieldName, value);
                                        }
                                    }

                                    // Field validation uses i18n text for its messages. The same
                                    // result object then collects errors from the field rules
                                    // applied below.
                                    BaseAction.ValidationResult validationResult = BaseAction.validateEntry(entry, defs, (key1, args) -> getI18n().getText(key1, args));
                                    WorkingCopyRegEntry workingCopyRegEntry = null;

                                    // Rules run on a working copy. A plain record is copied with a
                                    // working context whose _page and _storagePage are this page
                                    // id, and keeps the unmodified record as its previous state.
                                    if (entry instanceof WorkingCopyRegEntry) {
                                        workingCopyRegEntry = (WorkingCopyRegEntry) entry;
                                    } else {
                                        Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
                                        workingContext.put("_page", page.getIdAsString());
                                        workingContext.put("_storagePage", page.getIdAsString());
                                        workingCopyRegEntry = WorkingCopyRegEntry.create(ValueFinder.createCopyWithContext(entry, workingContext, userServiceContext));
                                        workingCopyRegEntry.setPreviousState(entry);
                                    }
                                    BaseAction.applyRules(fieldDefRules, workingCopyRegEntry, page, page, formName, defs, userServiceContext, false, false, validationResult);
                                    // The record itself, not the working copy, is queued for
                                    // saving, and only when neither validation nor the rules
                                    // reported errors.
                                    if (validationResult.getErrors().isEmpty()) {
                                        toSave.add(entry);
                                    } else {
                                        for (String errorMessage : validationResult.getErrors()) {
                                            result.addError(entry.getId(), errorMessage);
                                        }
                                    }
                                } else {
                                    result.addError(entry.getId(), "Field '" + fieldName + "' is readonly and cannot be changed");
                                }
                            } else {
                                result.addError(entry.getId(), "Could not find field definition for the requested field: " + fieldName);
                            }
                        } else {
                            result.addError(entry.getId(), "You are not allowed to change the field in this record (record is not owned by you or is readonly after registration)");
                        }
                    }

                    // Debug execution is for admins only, turned on either by the form's debug
                    // mode or by the _debug request parameter.
                    boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                    if (!isDebug)
                        isDebug = isAdmin && Boolean.parseBoolean(getParameterValue(request, "_debug"));

                    // Saving starts only after every matching record has been checked, so a record
                    // that fails never blocks the others. An exception during a save aborts the
                    // rest of the request with a 500.
                    for (RegEntry entryToSave : toSave) {
                        // The rule-execution counter is reset before each save, so every record
                        // starts its rule runs from zero.
                        RuleExecutingCounterThreadLocal.reset();
                        storageManager.save(page, page, formName, entryToSave, username, ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                        result.addSuccess(entryToSave.getId());
                    }
                }

                // The status is 200 even when every record failed, so callers read the per-record
                // successes and errors from the body.
                return Response.status(Response.Status.OK).entity(result.toExternal()).build();
            }
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Field values are missing in the request. You need to give a 'fv' parameter in a format of confiforms_field:value_to_set")).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Creating is an update without an entry id, so the save action treats the request as a new
     * record.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/create/{pageId}/{formName}")
    public Response create(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {
        return update(pageId, formName, null);
    }

    /**
     * Creates or updates a record through processEntry. It saves for real, unlike the validate
     * routes.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/update/{pageId}/{formName}/{entryId}")
    public Response update(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("entryId") String entryId) {
        return processEntry(pageId, formName, entryId, false);
    }

    /**
     * Validates the submitted values as a new record, without an entry id, and saves nothing.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/validate/{pageId}/{formName}")
    public Response validate(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {
        return validate(pageId, formName, null);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/validate/{pageId}/{formName}/{entryId}")
    public Response validate(@PathParam("pageId") long pageId, @PathParam("formName") String formName, @PathParam("entryId") String entryId) {
        return processEntry(pageId, formName, entryId, true);
    }

    /**
     * Merges query, form and JSON body parameters into one map and runs a SaveOrUpdateAction on
     * it, either saving the record or only validating it. The action's ready output is returned
     * with 200 on success and 400 otherwise.
     */
    public Response processEntry(long pageId, String formName, String entryId, boolean validateOnly) {
        // Taken before the license check, so the debug _time covers the whole request.
        long start = System.currentTimeMillis();
        HttpServletRequest request = getRequest();

        Response licenseCheckReport = checkAndReportLicense();
        if (licenseCheckReport != null) {
            return licenseCheckReport;
        }

        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
        }

        AbstractPage formPage = getContentPage(pageId);

        if (formPage == null)
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

        boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
        boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
        // Either view or super rights are enough to get this far. Super rights also unlock the
        // _debug output below.
        if (!isViewer && !isAdmin) {
            return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
        }

        try {
            if (request == null) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Internal service error. Failed to read and parse request parameters (request object does not exist)")).build();
            } else {
                // The servlet parameter map cannot be changed, so it is copied into a
                // LinkedHashMap that can take the body values and the routing keys added below.
                Map requestParameters = request.getParameterMap();
                if (requestParameters == null) {
                    requestParameters = new LinkedHashMap();
                } else {
                    requestParameters = new LinkedHashMap(requestParameters);
                }

                // Only POST bodies are read, as UTF-8. RegEntryMapper turns them into field
                // arrays, and putAll lets a body value replace a query or form parameter with the
                // same name.
                String mappingContents = "POST".equalsIgnoreCase(request.getMethod()) ? IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8) : null;

                if (StringUtils.isNotBlank(mappingContents)) {
                    try {
                        Map<String, String[]> params = RegEntryMapper.create(mappingContents);

                        if (params != null) {
                            requestParameters.putAll(params);
                        }
                    } catch (IllegalArgumentException e) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read and parse field values. " + e.getMessage())).build();
                    }
                }

                // A non-blank id parameter is renamed to entryId. An entryId from the URL path is
                // put in afterwards and wins over it.
                if (requestParameters.containsKey("id")) {
                    String[] id = (String[]) requestParameters.get("id");
                    if (id != null && id.length > 0 && StringUtils.isNotBlank(id[0])) {
                        requestParameters.remove("id");
                        requestParameters.put("entryId", id);
                    }
                }

                try {
                    // Validation never runs IFTTT rules, whatever skipIFTTTExecute says.
                    boolean skipIFTTTExecute = validateOnly || Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));
                    final Map finalRequestParameters = requestParameters;
                    // The anonymous action takes validate-only mode from this call, writes no
                    // response headers, reads parameters from the shared map and wraps the current
                    // request for its helpers.
                    SaveOrUpdateAction saveAction = new SaveOrUpdateAction() {
                        protected boolean getValidateOnly() {
                            return validateOnly;
                        }

                        protected void setHeaders(boolean force) {
                            // do not write headers
                        }

                        public Map getParameters() {
                            return finalRequestParameters;
                        }

                        public HttpRequestHelper getHttpRequestHelper() {
                            return new HttpRequestHelper(request);
                        }

                        protected HttpServletRequest getCurrentRequest() {
                            return super.getCurrentRequest();
                        }
                    };
                    // These puts happen after the action is built but before it runs. Since
                    // getParameters returns this same map, the action sees them.
                    requestParameters.put("registrationFormName", new String[]{formName});
                    requestParameters.put("storagePageId", new String[]{String.valueOf(pageId)});
                    if (StringUtils.isNotBlank(entryId)) {
                        requestParameters.put("entryId", new String[]{entryId});
                    }
                    saveAction.setPage(formPage);
                    saveAction.setAPICall(true);
                    saveAction.setSkipIFTTTExecute(skipIFTTTExecute);

                    // Existing field values are looked up unless the '_skipIfParamIsEmpty' parameter value is 'false',
                    // so fields not passed in the request keep their existing values
                    boolean skipIfParamIsEmpty = true;
                    // Only an explicit value changes the default. For example,
                    // _skipIfParamIsEmpty=false turns off the lookup of existing values and leaves
                    // inlineEdit unset.
                    if (hasParameterValue(request, "_skipIfParamIsEmpty")) {
                        skipIfParamIsEmpty = Boolean.parseBoolean(getParameterValue(request, "_skipIfParamIsEmpty"));
                    }
                    saveAction.setLookupExistingValues(skipIfParamIsEmpty);
                    if (skipIfParamIsEmpty) {
                        // inline update whenever _skipIfParamIsEmpty is true or not set
                        requestParameters.put("inlineEdit", new String[]{"true"});
                    }
                    // Every manager must be set on the action before execute runs, since it has no
                    // other source for them.
                    initialize(saveAction);

                    String executeResult = saveAction.execute();

                    // The action's ready output is the response body in both the success and the
                    // failure case.
                    String resultHtml = saveAction.getReadyHtml();

                    if ("success".equals(executeResult)) {
                        // For admins with _debug=true, the success output is parsed as JSON and
                        // extended with the elapsed time and the rules log of the last saved
                        // event.
                        if (isAdmin && Boolean.parseBoolean(getParameterValue(request, "_debug"))) {
                            IFTTTEvent lastSavedEvent = saveAction.getLastSavedEvent();
                            JSONObject withIdRef = new JSONObject(resultHtml);
                            resultHtml = withIdRef.put("_time", System.currentTimeMillis() - start).put("_stats", lastSavedEvent.getExecutedRulesLogAsJSON()).toString();
                        }
                        return Response.status(Response.Status.OK).entity(resultHtml).build();
                    }

                    return Response.status(Response.Status.BAD_REQUEST).entity(resultHtml).build();
                } catch (Throwable e) {
                    ConfiLogger.log("Internal service error while processing request. " + e.getMessage(), e);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Internal service error while processing request. " + e.getMessage())).build();
                }
            }
        } catch (IOException e) {
            ConfiLogger.log("Internal service error while processing request. " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read given input. " + e.getMessage())).build();
        }
    }

    /**
     * Reports plugin, license, memory and Java runtime details as indented JSON. It checks no form
     * rights, and the details come from the plugin lookups below and the runtime.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/info")
    public Response info() {
        JSONObject details = new JSONObject();

        Runtime rt = Runtime.getRuntime();
        // Used memory is heap allocated minus heap free. For example, 512 MB total with 200 MB
        // free reports 312 MB.
        long usedBytes = rt.totalMemory() - rt.freeMemory();

        details.put("pluginName", getAppName());
        details.put("pluginInstalled", getAppInstalled());
        details.put("memoryUsage", GeneralUtils.readableFileSize(usedBytes));
        // memoryAvailable reports the heap currently allocated, not the most the runtime may grow
        // to.
        details.put("memoryAvailable", GeneralUtils.readableFileSize(rt.totalMemory()));
        details.put("pluginDescription", getAppDescription());
        details.put("pluginVersion", getAppVersion());
        details.put("licenseType", LicenseHelper.getLicenseType(licenseManager));
        details.put("debugLogEnabled", ConfiLogger.isDebugEnabled());

        ConfluenceLicense confluenceLicense = licenseService.retrieve();
        // The server id is passed through unnullify before being joined with the user limit and
        // license type into a single text value.
        details.put("confluenceLicenseType", GeneralUtils.unnullify(confluenceLicense.getServerId()) + " (users count: " + confluenceLicense.getMaximumNumberOfUsers() + "), " + confluenceLicense.getLicenseType());

        details.put("javaVersion", System.getProperty("java.version"));

        // toString(2) indents the JSON by two spaces per level.
        return Response.status(Response.Status.OK).entity(details.toString(2)).build();
    }

    /**
     * Looks this plugin up by its key. An IllegalArgumentException from the lookup gives N/A
     * instead of failing the info endpoint.
     */
    public String getAppVersion() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getVersion();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    public String getAppName() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getName();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    /**
     * Unlike the text getters, a failed lookup gives null rather than N/A, so the info JSON gets a
     * null install date.
     */
    public Date getAppInstalled() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getDateInstalled();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getAppDescription() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getDescription();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    /**
     * Every endpoint reads its parameters from the request that GeneralUtils returns for the
     * current thread, not from an injected context.
     */
    private HttpServletRequest getRequest() {
        return GeneralUtils.getRequest();
    }

    /**
     * Copies this service's managers onto a freshly built save action. processEntry calls it right
     * before execute, because the anonymous action is built with new and gets no injection.
     */
    private void initialize(SaveOrUpdateAction action) {
        action.setAccessModeCompatService(accessModeCompatService);
        action.setClusterLockService(clusterLockService);
        action.setTransactionTemplate(transactionTemplate);
        action.setFileUploadManager(fileUploadManager);
        action.setSettingsManager(settingsManager);
        action.setPageManager(pageManager);
        action.setStorageManager(storageManager);
        action.setXhtmlUtils(xhtmlUtils);
        action.setLicenseManager(licenseManager);
        action.setLicenseService(licenseService);
        action.setFormatSettingsManager(formatSettingsManager);
        action.setJiraConnectionManager(jiraConnectionManager);
        action.setTimeZoneManager(timeZoneManager);
        action.setAttachmentManager(attachmentManager);
        action.setUserMacroLibraryManager(userMacroLibraryManager);
        action.setConfiContentPropertyManager(confiContentPropertyManager);
        action.setConfiFormsSettingsManager(confiFormsSettingsManager);
        action.setUserAccessor(userAccessor);
        action.setPermissionManager(permissionManager);
        action.setI18NBeanFactory(i18NBeanFactory);
    }

}
