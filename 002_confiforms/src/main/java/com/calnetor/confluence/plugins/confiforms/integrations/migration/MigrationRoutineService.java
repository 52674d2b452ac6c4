/*
 * Moves form data from Confluence Server pages to their cloud counterparts during an app migration
 * driven by an AppCloudMigrationGateway. A run first collects pages that carry the form macro,
 * narrowed to the transfer's spaces when it names any. It then pulls the user, page and attachment
 * ID mappings from the gateway, caching each one in a temp file and optionally uploading it as app
 * data. For each form on each page it loads the stored entries, rewrites user, page and attachment
 * references to cloud IDs, serialises them to XML and POSTs them to the configured server with an
 * API token. Later passes ask that server to fix field, form and template configuration on the
 * mapped cloud pages, and a ProgressMarker is told about each step, each per-page error and any
 * fatal abort.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchConstants;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ListPagesWithConfiFormsAction;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose injected managers are used to search for macros, parse page bodies,
 * resolve users and read form storage. The static fields below hold migration state that is shared
 * by every instance.
 */
@Component
public class MigrationRoutineService {

    /**
     * Timeout argument passed to each HTTP request this class makes to the server: the raw upload
     * and the three kinds of fix call.
     */
    public static final int MIGRATION_TIMEOUT = 120000;

    /**
     * Gateway of the most recently started migration, set near the start of the page-list
     * startMigration and before the token check. Because it is static, every instance and
     * getActiveMigrationGateway see the same value, and a later migration overwrites it.
     */
    private static AppCloudMigrationGateway activeMigrationGateway = null;

    private SearchManager searchManager;

    private PageManager pageManager;

    private UserAccessor userAccessor;

    private StorageManager storageManager;

    private XhtmlContent xhtmlUtils;

    private FormatSettingsManager formatSettingsManager;

    private JiraConnectionManager jiraConnectionManager;

    private TimeZoneManager timeZoneManager;

    private AttachmentManager attachmentManager;

    private UserMacroLibraryManager userMacroLibraryManager;

    private LocaleManager localeManager;

    private I18NBeanFactory i18NBeanFactory;

    private BootstrapManager bootstrapManager;

    private ConfiFormsSettingsManager confiFormsSettingsManager;

    /**
     * Registry of migrations started through this class. Each call of the page-list startMigration
     * adds one entry, and the LinkedHashSet keeps the entries in start order. It is public and
     * static, so it is shared across all instances.
     */
    public static final Set<ActiveMigration> activeMigrations = new LinkedHashSet<>();

    /**
     * No-argument constructor for setter-based wiring. Every collaborator stays null until its
     * setter runs, and startMigration dereferences the search, page, storage, settings, bootstrap
     * and user managers.
     */
    public MigrationRoutineService() {
    }

    @Autowired
    public MigrationRoutineService(
            @ComponentImport SearchManager searchManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport UserAccessor userAccessor,
            @Autowired StorageManager storageManager,
            @ComponentImport XhtmlContent xhtmlUtils,
            @ComponentImport FormatSettingsManager formatSettingsManager,
            @Autowired JiraConnectionManager jiraConnectionManager,
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport AttachmentManager attachmentManager,
            @Autowired UserMacroLibraryManager userMacroLibraryManager,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport I18NBeanFactory i18NBeanFactory,
            @Autowired ConfiFormsSettingsManager confiFormsSettingsManager,
            @ComponentImport BootstrapManager bootstrapManager) {
        this.searchManager = searchManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.storageManager = storageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.timeZoneManager = timeZoneManager;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.confiFormsSettingsManager = confiFormsSettingsManager;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * The setters below each replace one collaborator after construction, which lets an instance
     * built with the no-argument constructor be wired one dependency at a time.
     */
    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    /**
     * Entry point that builds the page list itself. It searches for pages that use the form macro
     * and reads the transfer's space containers from the gateway. When the transfer names any
     * spaces, it drops search results from other spaces before delegating. An empty space set
     * means no filter, so every page found is migrated. A failed search is rethrown as
     * IllegalStateException.
     */
    public void startMigration(String transferId, AppCloudMigrationGateway migrationGateway,
                               ObjectMapper objectMapper, boolean withUpload, boolean processFields, ProgressMarker progressMarker) {
        try {
            List<SearchResult> searchResults = new ArrayList<>();
            // Results are appended to searchResults, capped by the pre-check service's page-count
            // constant.
            ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager, new MacroUsageQuery("confiform"), 0, SearchConstants.MAX_LIMIT, MigrationPreCheckReportService.MIGRATION_MAX_PAGES_COUNT, false);
            ConfiLogger.logInfo("Found " + searchResults.size() + " pages with ConfiForms form");
            Set<String> includedSpaces = new HashSet<>();
            // Containers are requested in pages of one, and the loop below adds every space key
            // returned to includedSpaces.
            PaginatedContainers paginatedSpaceContainers = migrationGateway.getPaginatedContainers(transferId, ContainerType.ConfluenceSpace, 1);
            while (paginatedSpaceContainers.next()) {
                List<ContainerV1> spaceContainers = paginatedSpaceContainers.getContainers();
                for (ContainerV1 container : spaceContainers) {
                    String spaceKey = ((ConfluenceSpaceContainerV1) container).getKey();
                    includedSpaces.add(spaceKey);
                }
            }
            if (!includedSpaces.isEmpty()) {
                ConfiLogger.logInfo("Will include pages from the following spaces only: " + GeneralUtils.asString(includedSpaces));
                // Example: with spaces DEV and OPS included, a result from DEV is kept and a
                // result from HR is removed.
                searchResults.removeIf(searchResult -> !includedSpaces.contains(searchResult.getSpaceKey()));
                ConfiLogger.logInfo("Found " + searchResults.size() + " pages with ConfiForms form in the included spaces");
            }
            // toPagesList turns the remaining results into Page objects. It skips results that are
            // not pages and titles that no longer resolve.
            startMigration(transferId, migrationGateway, objectMapper, withUpload, processFields, toPagesList(searchResults), progressMarker, includedSpaces);
        } catch (InvalidSearchException e) {
            throw new IllegalStateException("Could not complete search for ConfiForms form macros. ", e);
        }

    }

    /**
     * Runs the migration for a fixed list of pages. The steps run in this order: register the
     * migration and gateway, check the API token, optionally scan view pages and smart-template
     * pages, fetch the three ID mappings, upload each form's data, then ask the server to fix
     * field, form and template configuration. The fix steps need the page mapping and the set of
     * uploaded form pages from the earlier steps, so they cannot move ahead of them.
     */
    public void startMigration(String transferId, AppCloudMigrationGateway migrationGateway,
                               ObjectMapper objectMapper, boolean withUpload, boolean processFields,
                               List<AbstractPage> pagesToMigrate, ProgressMarker progressMarker, Set<String> includedSpaces) {

        ConfiLogger.logInfo("Starting migration for " + transferId);
        // This check runs before registration, so a missing gateway leaves activeMigrations and
        // the static gateway untouched.
        if (migrationGateway == null) {
            throw new IllegalStateException("Migration gateway was not provided. Could not start ConfiForms app migration");
        }

        try {
            // Registration happens before the token and page checks, so the migration is recorded
            // even when those checks end the run.
            activeMigrations.add(ActiveMigration.createMigration(transferId));

            activeMigrationGateway = migrationGateway;

            String apiToken = confiFormsSettingsManager.getApiToken();
            // The IllegalStateException thrown for a missing token is caught by the Throwable
            // handler at the end. That handler reports it through onFatalError and wraps it again.
            if (StringUtils.isBlank(apiToken)) {
                throw new IllegalStateException("ConfiForms cloud API token is missing. Please generate API token on cloud instance and save it in ConfiForms app settings (on server) to link the server and the cloud instances");
            }

            // This return comes after registration but before any mapping is fetched, so an empty
            // page list reports no progress at all.
            if (pagesToMigrate.isEmpty()) {
                ConfiLogger.logWarn("No pages with ConfiForms has been found... Nothing to migrate.");
                return;
            }

            // find page which contain dynamic(!) fieldName
            Set<String> formPagesToFix = new LinkedHashSet<>();
            // formPagesToFix gathers the server IDs of pages whose form data reached XML.
            // fieldPages and smartTemplatePages hold search hits and stay empty unless
            // processFields is set, which turns the later field and template passes into no-ops.
            List<SearchResult> fieldPages = new ArrayList<>();
            List<SearchResult> smartTemplatePages = new ArrayList<>();
            // Server page IDs whose field or value macros use a query-driven fieldName. The
            // LinkedHashSet keeps each page once even when several macros on it match.
            Set<String> pagesWithQueryAndFields = new LinkedHashSet<>();
            if (processFields) {
                // Hits for every view macro go into the same list, so a page that uses two of
                // these macros appears twice. The scan then parses that page twice, but the ID set
                // removes the duplicate.
                String[] containerMacros = {
                        "confiform-calendar",
                        "confiform-card",
                        "confiform-cleanview",
                        "confiform-list",
                        "confiform-matrix",
                        "confiform-table-merger",
                        "confiform-table",
                        "confiform-value"};
                for(String containerMacro : containerMacros) {
                    ListPagesWithConfiFormsAction.doSearch(fieldPages, searchManager, new MacroUsageQuery(containerMacro), 0, SearchConstants.MAX_LIMIT, MigrationPreCheckReportService.MIGRATION_MAX_PAGES_COUNT, false);
                }
                ConfiLogger.logInfo("Found " + fieldPages.size() + " pages with ConfiForms Views to process..");

                if (!includedSpaces.isEmpty()) {
                    fieldPages.removeIf(searchResult -> !includedSpaces.contains(searchResult.getSpaceKey()));
                    ConfiLogger.logInfo("Found " + fieldPages.size() + " pages with ConfiForms Views to process after filtering for included spaces only");
                }

                for (SearchResult fieldsPage : fieldPages) {
                    // Only results of type page are parsed. The page is fetched again by space key
                    // and display title, and a null lookup is skipped.
                    if ("page".equalsIgnoreCase(fieldsPage.getType())) {
                        Page page = pageManager.getPage(fieldsPage.getSpaceKey(), fieldsPage.getDisplayTitle());
                        if (page != null) {
                            ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, ""));
                            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                            // Both field macros and value macros are checked. A page is marked
                            // when any of their fieldName parameters contains the text
                            // queryAndRender or queryAndSet.
                            List<MacroDefinition> fieldDefs = MacroUtils.findMacroDefinitions("confiform-field", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, new String[0], userServiceContext);
                            List<MacroDefinition> valueViewDefs = MacroUtils.findMacroDefinitions("confiform-value", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, new String[0], userServiceContext);
                            fieldDefs.addAll(valueViewDefs);
                            for (MacroDefinition formDef : fieldDefs) {
                                String fieldName = MacroUtils.getParameter(formDef, "fieldName");
                                if (StringUtils.isNotBlank(fieldName) && (fieldName.contains("queryAndRender") || fieldName.contains("queryAndSet"))) {
                                    pagesWithQueryAndFields.add(page.getIdAsString());
                                }
                            }
                        }
                    }
                }


                // Smart-template pages are collected only in this branch, so without processFields
                // the template pass and its progress slots are skipped.
                ListPagesWithConfiFormsAction.doSearch(smartTemplatePages, searchManager, new MacroUsageQuery("calnetor-smart-template"), 0, SearchConstants.MAX_LIMIT, MigrationPreCheckReportService.MIGRATION_MAX_PAGES_COUNT, false);
                ConfiLogger.logInfo("Found " + smartTemplatePages.size() + " pages with Smart Templates to process..");

                if (!includedSpaces.isEmpty()) {
                    smartTemplatePages.removeIf(searchResult -> !includedSpaces.contains(searchResult.getSpaceKey()));
                    ConfiLogger.logInfo("Found " + smartTemplatePages.size() + " pages with Smart Templates to process after filtering for included spaces only");
                }
            }

            // The progress total counts four mapping steps, two slots per migrated page, one per
            // query-field page and one per smart-template macro. Example: 3 pages, 1 query-field
            // page and 2 template macros give 4 + 6 + 1 + 2 = 13. countSmartTemplateMacros parses
            // every template page again and may throw XhtmlException, which the outer multi-catch
            // handles.
            int totalActions = 4 + pagesToMigrate.size() * 2 + pagesWithQueryAndFields.size() + countSmartTemplateMacros(smartTemplatePages);
            // currentAction is the 1-based number of the step just finished. Each onProgress call
            // passes it and then increments it.
            int currentAction = 1;
            // User mapping keys take the form confluence.userkey/<key>. The values are the cloud
            // account IDs used by fixStorage and findContentOwner.
            Map<String, String> userMappings = getAndUploadMappings(transferId, "identity:user", migrationGateway, objectMapper, withUpload);
            progressMarker.onProgress(currentAction++, totalActions);

            // This step reads userMappings, so it must follow the user fetch. It re-keys the
            // user-key entries by username for the space-admin lookup.
            Map<String, String> userNameMappings = createAndUploadUsernameToUserAccountMappings(userMappings, transferId, migrationGateway, objectMapper, withUpload);
            progressMarker.onProgress(currentAction++, totalActions);

            // Page mappings translate server page IDs, held as strings, into cloud page IDs. Every
            // upload and fix URL below depends on them.
            Map<String, String> pageMappings = getAndUploadMappings(transferId, "confluence:page", migrationGateway, objectMapper, withUpload);
            progressMarker.onProgress(currentAction++, totalActions);

            Map<String, String> attachmentMappings = getAndUploadMappings(transferId, "confluence:attachment", migrationGateway, objectMapper, withUpload);
            progressMarker.onProgress(currentAction++, totalActions);

            // Always true at this point because an empty list has already returned. The three fix
            // passes also sit inside this block.
            if (!pagesToMigrate.isEmpty()) {
                for (AbstractPage page : pagesToMigrate) {
                    if ("page".equalsIgnoreCase(page.getType())) {
                        ConfiLogger.logInfo("Starting ConfiForms data migration for page with id = '" + page.getIdAsString() + "'...");

                        // A fresh conversion context and service context are built for each page,
                        // because macro parsing depends on that page.
                        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, ""));
                        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                        List<MacroDefinition> formDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, new String[]{"confiform-ifttt"}, userServiceContext);
                        String formPageIdOnCloud = pageMappings.get(page.getIdAsString());
                        // Each form macro found in the page body leads to one upload. The page's
                        // cloud ID is looked up once and shared by all of its forms.
                        for (MacroDefinition formDef : formDefinitions) {
                            String formName = MacroUtils.getParameter(formDef, "formName");
                            // A form with a blank or non-alphanumeric name is skipped without any
                            // progress call. For example, order-form fails the check because of
                            // its hyphen.
                            if (StringUtils.isNotBlank(formName) && StringUtils.isAlphanumeric(formName)) {
                                try {
                                    // A missing page mapping is thrown so that it reaches the
                                    // catch below. Since the cloud ID is blank there, the catch
                                    // reports progress instead of an error.
                                    if (StringUtils.isBlank(formPageIdOnCloud)) {
                                        throw new IllegalArgumentException("Page id in cloud referencing server page id = " + page.getIdAsString() + " was not found");
                                    }
                                    // The service context is reused for every form on the page, so
                                    // its form name is set before this form's entries and field
                                    // definitions are read.
                                    userServiceContext.getConfiFormsPage().setFormName(formName);
                                    List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();
                                    List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formDef.getBodyText(), userServiceContext);
                                    // fixStorage handles fields named createdBy and ownedBy
                                    // specially, and it can only do so if they appear in fieldDefs
                                    // after this call.
                                    ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
                                    // fixStorage changes the entries in place, so the XML produced
                                    // next already carries cloud IDs.
                                    fixStorage(userMappings, pageMappings, attachmentMappings, entries, fieldDefs);
                                    String xmlStorage = storageManager.transformToXml(entries);
                                    // The page is added once its XML exists, which is before the
                                    // upload. A page whose upload then fails still gets the
                                    // fix-form-configuration call later.
                                    formPagesToFix.add(page.getIdAsString());

                                    // The owner for the raw upload comes from View restrictions,
                                    // passed as false; the fix calls later pass true to use Edit
                                    // restrictions. When no owner is found, an empty
                                    // contentOwnerId= is still placed in the URL.
                                    String contentOwnerId = findContentOwner(page, storageManager.getSpaceManager(), userMappings, userNameMappings, false);
                                    // Example: cloud page 98765, form orders and server page 123
                                    // give
                                    // <server>/rest/api/v1/raw/98765/orders?contentOwnerId=<id>&serverPageId=123.
                                    // Only the form name is URL-encoded.
                                    String uploadUrl = getConfiServer() + "/rest/api/v1/raw/" + formPageIdOnCloud + "/" + URLEncoder.encode(formName, "UTF-8") +
                                            "?" + "contentOwnerId=" + contentOwnerId + "&serverPageId=" + page.getIdAsString();
                                    // The form XML is sent as the POST body, and the API token
                                    // travels in the Auth-Token header.
                                    String response = ConfiFormsHttpClient.makeRequest(uploadUrl, xmlStorage, "POST", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT);
                                    ConfiLogger.logInfo("Upload result for form '" + formName + "' from page = " + page.getIdAsString() + " " + response);
                                } catch (Throwable e) {
                                    ConfiLogger.log("Processing form " + formName + " from page " + page.getIdAsString() + " failed. (Skipped)", e);
                                    if (StringUtils.isNotBlank(formPageIdOnCloud) && NumberUtils.toLong(formPageIdOnCloud, 0) > 0) {
                                        progressMarker.onError(NumberUtils.toLong(formPageIdOnCloud, 0), "(raw-import) " + e.getMessage());
                                    } else {
                                        progressMarker.onProgress(currentAction++, totalActions);
                                    }
                                } finally {
                                    // Every form that passed the name check advances progress
                                    // here, whether it succeeded or failed.
                                    progressMarker.onProgress(currentAction++, totalActions);
                                }
                            }
                        }

                    }
                }

                // Asks the server to rework field configuration on each page that has query-driven
                // fields, and includes the transferId in the path.
                for (String pageId : pagesWithQueryAndFields) {
                    String pageIdOnCloud = pageMappings.get(pageId);
                    try {
                        if (StringUtils.isNotBlank(pageIdOnCloud)) {
                            // pageId came from getIdAsString, so parseLong accepts it. If the page
                            // lookup returns null, findContentOwner returns an empty string.
                            String contentOwnerId = findContentOwner(pageManager.getAbstractPage(Long.parseLong(pageId)), storageManager.getSpaceManager(), userMappings, userNameMappings, true);
                            String uploadUrl = getConfiServer() + "/rest/api/v1/fix-field-configuration/" + pageIdOnCloud + "/" + transferId +
                                    "?" + "contentOwnerId=" + contentOwnerId + "&serverPageId=" + pageId;
                            // Fix calls are GET requests with no body and the same token header as
                            // the upload.
                            String response = ConfiFormsHttpClient.makeRequest(uploadUrl, null, "GET", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT);
                            ConfiLogger.logInfo("Fixed fields configuration for page id: " + pageIdOnCloud + " " + response);
                        } else {
                            // An unmapped page is only logged here, but the finally block below
                            // still counts it.
                            ConfiLogger.logInfo("Page id in cloud referencing server page id = " + pageId + " was not found. Skipped");
                        }
                    } catch (Throwable e) {
                        ConfiLogger.log("Fixing fields configuration for page id: " + pageIdOnCloud + " has failed. Skipped", e);
                        if (StringUtils.isNotBlank(pageIdOnCloud) && NumberUtils.toLong(pageIdOnCloud, 0) > 0) {
                            progressMarker.onError(NumberUtils.toLong(pageIdOnCloud, 0), "(fix-field-configuration) " + e.getMessage());
                        } else {
                            progressMarker.onProgress(currentAction++, totalActions);
                        }
                    } finally {
                        progressMarker.onProgress(currentAction++, totalActions);
                    }
                }

                // Only pages whose form data reached XML are listed here, in first-seen order.
                // Unmapped pages are skipped without a progress step.
                if (!formPagesToFix.isEmpty()) {
                    for (String pageId : formPagesToFix) {
                        String pageIdOnCloud = pageMappings.get(pageId);
                        if (StringUtils.isNotBlank(pageIdOnCloud)) {
                            try {
                                String contentOwnerId = findContentOwner(pageManager.getAbstractPage(Long.parseLong(pageId)), storageManager.getSpaceManager(), userMappings, userNameMappings, true);
                                String uploadUrl = getConfiServer() + "/rest/api/v1/fix-form-configuration/" + pageIdOnCloud + "/" + transferId +
                                        "?" + "contentOwnerId=" + contentOwnerId + "&serverPageId=" + pageId;
                                String response = ConfiFormsHttpClient.makeRequest(uploadUrl, null, "GET", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT);
                                ConfiLogger.logInfo("Fixed form configuration on page id = " + pageIdOnCloud + " " + response);
                            } catch (Throwable e) {
                                ConfiLogger.logWarn("Fixing form configuration on page id = " + pageIdOnCloud + " has failed. Skipped", e);
                                if (StringUtils.isNotBlank(pageIdOnCloud) && NumberUtils.toLong(pageIdOnCloud, 0) > 0) {
                                    progressMarker.onError(NumberUtils.toLong(pageIdOnCloud, 0), "(fix-form-configuration) " + e.getMessage());
                                } else {
                                    progressMarker.onProgress(currentAction++, totalActions);
                                }
                            } finally {
                                progressMarker.onProgress(currentAction++, totalActions);
                            }
                        }
                    }
                }

                // For each smart-template page, every template macro gets its own fix call. The
                // call names both the page's cloud ID and the cloud ID of the page given in the
                // macro's content parameter.
                if (!smartTemplatePages.isEmpty()) {
                    for (SearchResult searchResult : smartTemplatePages) {
                        if ("page".equalsIgnoreCase(searchResult.getType())) {
                            Page page = pageManager.getPage(searchResult.getSpaceKey(), searchResult.getDisplayTitle());
                            if (page != null) {
                                long pageId = page.getId();
                                // Page mappings are keyed by the string form of the server ID, so
                                // the long is converted before the lookup.
                                String pageIdOnCloud = pageMappings.get(String.valueOf(pageId));
                                if (StringUtils.isNotBlank(pageIdOnCloud)) {
                                    String contentOwnerId = findContentOwner(pageManager.getAbstractPage(pageId), storageManager.getSpaceManager(), userMappings, userNameMappings, true);
                                    ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                                    UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, ""));
                                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                                    List<MacroDefinition> smartTemplates = MacroUtils.findMacroDefinitions("calnetor-smart-template", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                                    for(MacroDefinition smartTemplateDefinition : smartTemplates) {
                                        try {
                                            // The content parameter is looked up as a server page
                                            // ID. If it has no cloud counterpart no request is
                                            // sent, but the finally block still counts the macro.
                                            String contentPageId = pageMappings.get(smartTemplateDefinition.getParameter("content"));
                                            if (StringUtils.isNotBlank(contentPageId)) {
                                                String uploadUrl = getConfiServer() + "/rest/api/v1/fix-template-configuration/" + pageIdOnCloud + "/" + transferId +
                                                        "?" + "contentOwnerId=" + contentOwnerId + "&serverPageId=" + pageId + "&contentPageId=" + contentPageId;
                                                String response = ConfiFormsHttpClient.makeRequest(uploadUrl, null, "GET", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT);
                                                ConfiLogger.logInfo("Fixed template configuration on page id = " + pageIdOnCloud + " " + response);
                                            }
                                        } catch (Throwable e) {
                                            ConfiLogger.logWarn("Fixing template configuration on page id = " + pageIdOnCloud + " has failed. Skipped", e);
                                            if (StringUtils.isNotBlank(pageIdOnCloud) && NumberUtils.toLong(pageIdOnCloud, 0) > 0) {
                                                progressMarker.onError(NumberUtils.toLong(pageIdOnCloud, 0), "(fix-form-configuration) " + e.getMessage());
                                            } else {
                                                progressMarker.onProgress(currentAction++, totalActions);
                                            }
                                        } finally {
                                            progressMarker.onProgress(currentAction++, totalActions);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            ConfiLogger.logInfo("ConfiForms data migration has completed");
        } catch (IOException | InvalidSearchException | XhtmlException e) {
            // Checked I/O, search and parse errors are logged and rethrown without calling
            // onFatalError. The Throwable branch below reports a fatal error to the marker first.
            ConfiLogger.log("Error processing mappings and ConfiForms data migration...", e);
            throw new IllegalStateException("Error processing mappings and ConfiForms data migration...", e);

        } catch (Throwable e) {
            // Catches everything else, including the IllegalStateException for a missing token,
            // and passes the message to onFatalError before rethrowing.
            ConfiLogger.log("Unexpected error ConfiForms data migration... Process has been aborted. " + e.getMessage(), e);
            progressMarker.onFatalError("Unexpected error ConfiForms data migration... Process has been aborted. " + e.getMessage());
            throw new IllegalStateException("Unexpected error ConfiForms data migration... Process has been aborted. ", e);
        }
    }

    /**
     * Counts template macros the same way the template pass finds them, so each macro gets one
     * progress slot in the total. Results that are not pages, or that no longer resolve, add zero;
     * an empty list returns 0.
     */
    private int countSmartTemplateMacros(List<SearchResult> smartTemplatePages) throws XhtmlException {
        int templates = 0;
        for (SearchResult searchResult : smartTemplatePages) {
            if ("page".equalsIgnoreCase(searchResult.getType())) {
                Page page = pageManager.getPage(searchResult.getSpaceKey(), searchResult.getDisplayTitle());
                if (page != null) {
                    ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                    UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, ""));
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    templates += MacroUtils.findMacroDefinitions("calnetor-smart-template", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).size();
                }
            }
        }
        return templates;
    }

    /**
     * Base URL of the cloud-side server, read from settings on every call. Each REST path is
     * appended to it directly, so a base ending in a slash would produce a double slash.
     */
    private String getConfiServer() {
        return confiFormsSettingsManager.getConfiFormsServer();
    }

    /**
     * Picks the cloud account ID that is sent as contentOwnerId. If the page has no restriction of
     * the requested kind, it falls back to the space admins, mapped through their usernames. If it
     * has explicit restrictions, it takes the first listed user key that has a cloud mapping and
     * ignores groups. Every path that finds nothing returns an empty string, never null.
     */
    private String findContentOwner(AbstractPage page, SpaceManager spaceManager, Map<String, String> userMappings, Map<String, String> userNameMappings, boolean editPermissions) {
        if (page != null && userMappings != null) {
            // editPermissions chooses which restriction set is read: Edit for the fix calls and
            // View for the raw upload.
            ContentPermissionSet contentPermissionSet = page.getContentPermissionSet(editPermissions ? "Edit" : "View");
            if (contentPermissionSet == null || contentPermissionSet.isEmpty()) {
                // (1*) If page does not have permissions, it inherits permissions from closest parent, from the space
                Space space = page.getSpace();
                // Admins are tried in the order returned, and the first one with a non-blank entry
                // in userNameMappings wins.
                List<User> spaceAdmins = spaceManager.getSpaceAdmins(space);
                if (!spaceAdmins.isEmpty()) {
                    for (User spaceAdmin : spaceAdmins) {
                        String userAccountId = userNameMappings.get(spaceAdmin.getName());
                        if (StringUtils.isNotBlank(userAccountId)) {
                            return userAccountId;
                        }
                    }
                }
                return "";
            } else {
                List<UserKey> userKeys = contentPermissionSet.getUserKeys();
                if (userKeys.isEmpty()) {
                    // (2*) user keys are empty, might be only groups, so return empty here
                    return "";
                } else {
                    // (3*) find first in user key list who has mapping
                    for (UserKey userKey : userKeys) {
                        // The key uses the same confluence.userkey/<key> form as the gateway's
                        // user mappings.
                        String userAccountId = userMappings.get("confluence.userkey" + "/" + userKey.getStringValue());
                        if (StringUtils.isNotBlank(userAccountId)) {
                            return userAccountId;
                        }
                    }
                    return "";
                }
            }
        }
        // (4*) if page or user mappings are not provided
        return "";
    }

    /**
     * Rewrites each entry's field values in place, from server IDs to cloud IDs, according to the
     * type of each field definition. The branches are tried in order and the first instanceof
     * match wins, so a definition that is an instance of several listed types is handled only by
     * the earliest branch. Most branches keep an unmapped value as it was, so the result can mix
     * server and cloud IDs.
     */
    private void fixStorage(Map<String, String> userMappings, Map<String, String> pageMappings, Map<String, String> attachmentMappings, List<RegEntry> entries, List<RegEntryDef> fieldDefs) {
        for (RegEntry entry : entries) {
            for (RegEntryDef def : fieldDefs) {
                if (def instanceof UserRegEntryDef) {
                    // User
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // The stored value is treated as a username, resolved to a user key and
                        // then to a cloud account ID. An unknown user or a missing mapping leaves
                        // the value unchanged.
                        ConfluenceUser user = userAccessor.getUserByName(fieldValue);
                        if (user != null && user.getKey() != null) {
                            String userAccountId = userMappings.get("confluence.userkey" + "/" + user.getKey().getStringValue());
                            if (StringUtils.isNotBlank(userAccountId)) {
                                // createdBy is stored on the entry itself rather than as a field
                                // value, so it is set through setCreatedBy.
                                if ("createdBy".equals(def.getName())) {
                                    entry.setCreatedBy(userAccountId);
                                } else {
                                    entry.addFieldValue(def.getName(), userAccountId);
                                }
                            }
                        }
                    }
                } else if (def instanceof MultiUserSelectRegEntryDef) {
                    // User Select, Multi
                    MultiValueHolder mvh = (MultiValueHolder) def.getOriginalFieldValue(entry.getFieldValue(def.getName()));
                    // getOriginalFieldValue turns the stored string into a holder of IDs. A null
                    // holder leaves the field untouched.
                    if (mvh != null) {
                        Set<String> userAccountIds = new LinkedHashSet<>();
                        for (String value : mvh.getIds()) {
                            // Each ID is treated as a username. A mapped user becomes an account
                            // ID, an existing but unmapped user keeps the username, and a name
                            // with no Confluence user is dropped. Example: a,b,c where a maps to
                            // X, b is unmapped and c is unknown gives X,b.
                            ConfluenceUser user = userAccessor.getUserByName(value);
                            if (user != null && user.getKey() != null) {
                                String userAccountId = userMappings.get("confluence.userkey" + "/" + user.getKey().getStringValue());
                                if (StringUtils.isNotBlank(userAccountId)) {
                                    userAccountIds.add(userAccountId);
                                } else {
                                    userAccountIds.add(value);
                                }
                            }
                        }
                        // If no user survives, the old value is kept instead of writing an empty
                        // one. ownedBy is set through setOwnedBy, just as createdBy is set through
                        // setCreatedBy above.
                        if (!userAccountIds.isEmpty()) {
                            if ("ownedBy".equals(def.getName())) {
                                entry.setOwnedBy(String.join(",", userAccountIds));
                            } else {
                                entry.addFieldValue(def.getName(), String.join(",", userAccountIds));
                            }
                        }
                    }
                } else if (def instanceof PageRegEntryDef) {
                    // For a single page reference, the value is replaced only when its server page
                    // ID has a mapping.
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // change page id
                        String cloudPageId = pageMappings.get(fieldValue);
                        if (StringUtils.isNotBlank(cloudPageId)) {
                            entry.addFieldValue(def.getName(), cloudPageId);
                        }
                    }
                } else if (def instanceof MultiPageRegEntryDef) {
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // The definition splits the value into page IDs, and each one is mapped or
                        // kept. The LinkedHashSet keeps the order and drops duplicates, so 1,2,1
                        // with 1 mapped to 50 becomes 50,2.
                        Set<String> pageIds = ((MultiPageRegEntryDef) def).getPageIds(fieldValue);
                        Set<String> cloudPageIds = new LinkedHashSet<>();
                        for (String pageId : pageIds) {
                            // change page id
                            String cloudPageId = pageMappings.get(pageId);
                            if (StringUtils.isNotBlank(cloudPageId)) {
                                cloudPageIds.add(cloudPageId);
                            } else {
                                cloudPageIds.add(pageId);
                            }
                        }
                        entry.addFieldValue(def.getName(), String.join(",", cloudPageIds));
                    }
                }  else if (def instanceof FileRegEntryDef) {
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // Attachment IDs get the same map-or-keep treatment, using the attachment
                        // mappings, and are joined with commas.
                        Set<String> attachmentIds = ((FileRegEntryDef) def).getAttachmentIds(fieldValue);
                        Set<String> cloudFilesIds = new LinkedHashSet<>();
                        for (String attachmentId : attachmentIds) {
                            // change attachment id
                            String cloudAttachmentId = attachmentMappings.get(attachmentId);
                            if (StringUtils.isNotBlank(cloudAttachmentId)) {
                                cloudFilesIds.add(cloudAttachmentId);
                            } else {
                                cloudFilesIds.add(attachmentId);
                            }
                        }
                        entry.addFieldValue(def.getName(), String.join(",", cloudFilesIds));
                    }
                } else if (def instanceof CommentRegEntryDef) {
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // Comment needs fix for user only, no other parameters!
                        JSONArray converted = new JSONArray();
                        // The stored comment history is rebuilt as a JSON array of objects with
                        // user, timestamp and content. Only the user is translated, and it stays
                        // empty when the username has no Confluence user.
                        MultiValueHolder mvh = (MultiValueHolder) def.getOriginalFieldValue(entry.getFieldValue(def.getName()));
                        MultiValueRow[] multiValueRows = mvh.getMultiValueRows();
                        for (MultiValueRow multiValueRow : multiValueRows) {
                            String userAccount = "";
                            if (multiValueRow.hasAttributeValue("user")) {
                                String username = multiValueRow.attributeValue("user");
                                ConfluenceUser user = userAccessor.getUserByName(username);
                                if (user != null && user.getKey() != null) {
                                    userAccount = userMappings.get("confluence.userkey" +
                                            "/" + user.getKey().getStringValue());
                                }
                            }
                            converted.put(new JSONObject()
                                    .put("user", userAccount)
                                    .put("timestamp", multiValueRow.attributeValue("timestamp"))
                                    .put("content", multiValueRow.getValue()));
                        }
                        entry.addFieldValue(def.getName(), converted.toString());
                    }
                } else if (def instanceof MultiValueSupportRegEntryDef) {
                    // Any other multi-value field is flattened to the comma-joined IDs from its
                    // holder, with no ID mapping.
                    String fieldValue = entry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fieldValue)) {
                        MultiValueHolder mvh = (MultiValueHolder) def.getOriginalFieldValue(entry.getFieldValue(def.getName()));
                        entry.addFieldValue(def.getName(), String.join(",", mvh.getIds()));
                    }
                }
            }
        }
    }

    /**
     * Builds a username-to-cloud-account map from the user mappings for the space-admin lookup in
     * findContentOwner. Only keys of the form confluence.userkey/<key> whose user still exists are
     * converted; other keys are skipped. The map is always saved to a temp file, and it is also
     * uploaded as app data labelled identity-user-name when withUpload is set.
     */
    private Map<String, String> createAndUploadUsernameToUserAccountMappings(Map<String, String> userMappings,
                                                                             String transferId,
                                                                             AppCloudMigrationGateway migrationGateway,
                                                                             ObjectMapper objectMapper,
                                                                             boolean withUpload) throws IOException {
        ConfiLogger.logInfo("Requesting user mappings for " + transferId);
        Map<String, String> usernameMappings = new LinkedHashMap<>();
        for(Map.Entry<String, String> entry : userMappings.entrySet()) {
            String userKeyOrEmail = entry.getKey();
            if (userKeyOrEmail.startsWith("confluence.userkey" + "/")) {
                // Example: the key confluence.userkey/abc123 loses its prefix, leaving abc123.
                // That key is resolved to a user, and the user's name becomes the new map key.
                ConfluenceUser userByKey = userAccessor.getUserByKey(new UserKey(userKeyOrEmail.substring(("confluence.userkey" + "/").length())));
                if (userByKey != null) {
                    usernameMappings.put(userByKey.getName(), entry.getValue());
                }
            }
        }

        String serializedMappings = objectMapper.writeValueAsString(usernameMappings);
        MigrationPreCheckReportTask.writeToTempFile(bootstrapManager, new StringBuilder(serializedMappings), getMappingsFileName(transferId, "identity-user-name"));

        if (withUpload) {
            // try-with-resources closes the stream after the write. An I/O error propagates as
            // IOException to startMigration.
            try (OutputStream firstDataStream = migrationGateway.createAppData(transferId, "identity-user-name")) {
                firstDataStream.write(serializedMappings.getBytes(StandardCharsets.UTF_8));
            }
        }
        ConfiLogger.logInfo("Requested user mappings for " + transferId);
        return usernameMappings;
    }

    /**
     * Bundles the page with the managers needed to parse its macros. The migration builds a new
     * context for each page it processes.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(
                confiFormsPage,
                pageManager,
                storageManager,
                xhtmlUtils,
                formatSettingsManager,
                jiraConnectionManager,
                localeManager,
                timeZoneManager,
                i18NBeanFactory,
                attachmentManager,
                userMacroLibraryManager);
    }

    /**
     * Reads every mapping in a namespace from the gateway in pages of 1000 and saves the JSON to a
     * temp file. When withUpload is set, it also sends the JSON as app data named after the
     * namespace, with colons turned into hyphens. If fetching, serialising or writing fails, the
     * temp file of an earlier run with the same transfer and namespace is read instead. If that
     * yields nothing, the map stays empty.
     */
    private Map<String, String> getAndUploadMappings(String transferId, String namespace, AppCloudMigrationGateway migrationGateway,
                                                     ObjectMapper objectMapper, boolean withUpload) throws IOException {
        Map<String, String> allMappings = new HashMap<>();
        ConfiLogger.logInfo("Requesting mappings '" + namespace + "' for " + transferId);
        // Starts empty, so if the gateway read fails and the fallback yields a blank string, that
        // blank text is what gets uploaded.
        String serializedMappings = "";
        String fileName = getMappingsFileName(transferId, namespace);
        try {
            PaginatedMapping paginatedMapping = migrationGateway.getPaginatedMapping(transferId, namespace, 1000);
            while (paginatedMapping.next()) {
                allMappings.putAll(paginatedMapping.getMapping());
            }
            serializedMappings = objectMapper.writeValueAsString(allMappings);
            MigrationPreCheckReportTask.writeToTempFile(bootstrapManager, new StringBuilder(serializedMappings), fileName);
            if (ConfiLogger.isDebugEnabled()) {
                ConfiLogger.log(namespace + " mappings = " + serializedMappings);
            }
        } catch (Throwable e) {
            ConfiLogger.log("Could not read mappings for " + namespace + " from migration gateway. Will attempt to read from a file.", e);
            serializedMappings = MigrationPreCheckReportTask.readFromTempFile(bootstrapManager, fileName);
            if (StringUtils.isNotBlank(serializedMappings)) {
                // The cached file holds the JSON object written by the gateway branch. Each of its
                // properties becomes a map entry, with the value turned into text through
                // toString.
                JSONObject mappingsJSON = new JSONObject(serializedMappings);
                for (String propertyName : mappingsJSON.keySet()) {
                    Object val = mappingsJSON.get(propertyName);
                    allMappings.put(propertyName, val == null ? "" : val.toString());
                }
            }
        }
        ConfiLogger.logInfo(namespace + " mappings size = " + allMappings.size());

        if (withUpload && serializedMappings != null) {
            try (OutputStream firstDataStream = migrationGateway.createAppData(transferId, StringUtils.replace(namespace, ":", "-"))) {
                firstDataStream.write(serializedMappings.getBytes(StandardCharsets.UTF_8));
            }
        }

        ConfiLogger.logInfo("Requested mappings '" + namespace + "' for " + transferId);
        return allMappings;
    }

    private String getMappingsFileName(String transferId, String namespace) {
        // Example: namespace confluence:page and transfer t1 give cf_confluence-page-t1.map. The
        // same name is used both for writing the file and for the fallback read.
        return "cf_" + StringUtils.replace(namespace, ":", "-") + "-" + transferId + ".map";
    }

    /**
     * Returns the gateway stored by the last startMigration call, or null if no migration has
     * started in this class loader.
     */
    public static AppCloudMigrationGateway getActiveMigrationGateway() {
        return activeMigrationGateway;
    }

    /**
     * Keeps only results of type page that still resolve by space key and display title. Any other
     * content type is dropped.
     */
    private List<AbstractPage> toPagesList(List<SearchResult> searchResults) {
        List<AbstractPage> pages = new ArrayList<>();
        for(SearchResult result : searchResults) {
            if ("page".equalsIgnoreCase(result.getType())) {
                Page page = pageManager.getPage(result.getSpaceKey(), result.getDisplayTitle());
                if (page != null) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    /**
     * Scans a transfer's page mappings in pages of 1000 and returns the cloud ID as soon as the
     * accumulated mappings contain the server ID, so later pages are not fetched. Returns null
     * when the ID never appears.
     */
    public String lookupCloudPageId(String transferId, AppCloudMigrationGateway migrationGateway, long pageId) {
        if (migrationGateway == null) {
            throw new IllegalStateException("Migration gateway was not provided. Could not start ConfiForms app migration");
        }
        Map<String, String> allMappings = new HashMap<>();
        PaginatedMapping paginatedMapping = migrationGateway.getPaginatedMapping(transferId, "confluence:page", 1000);
        while (paginatedMapping.next()) {
            allMappings.putAll(paginatedMapping.getMapping());
            if(allMappings.containsKey(String.valueOf(pageId))) {
                return allMappings.get(String.valueOf(pageId));
            }
        }
        return null;
    }
}
