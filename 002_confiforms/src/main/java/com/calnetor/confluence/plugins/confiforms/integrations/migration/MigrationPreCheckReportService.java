/*
 * Builds a plain-text pre-migration report that lists Confluence pages whose ConfiForms macros,
 * field types or rule actions have no counterpart in the cloud version. runReport drives the work:
 * it writes a header, searches once for pages carrying the confiform macro, and then appends
 * sections from two helpers. reportIncompatibility runs its own macro search and flags every page
 * it finds. processMacroParameters parses each page's storage body and matches macro parameters
 * against fixed value lists. Sections are appended in a fixed order, a ProgressMarker is told
 * after each of the eight, and search and parse failures are logged and written into the report as
 * error blocks rather than thrown.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ListPagesWithConfiFormsAction;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the Confluence and plugin services needed to search, load and parse pages. They arrive
 * through the full constructor or the setters. processMacroParameters dereferences pageManager
 * without a null check, so the services must be set before runReport; only getAddOnVersion guards
 * its own lookup.
 */
public class MigrationPreCheckReportService {

	private SearchManager searchManager;
	private PageManager pageManager;
	private StorageManager storageManager;
	private XhtmlContent xhtmlUtils;
	private FormatSettingsManager formatSettingsManager;
	private JiraConnectionManager jiraConnectionManager;
	private TimeZoneManager timeZoneManager;
	private AttachmentManager attachmentManager;
	private UserMacroLibraryManager userMacroLibraryManager;
	private LocaleManager localeManager;
	private I18NBeanFactory i18NBeanFactory;
	protected PluginAccessor pluginAccessor;
	protected PluginLicenseManager licenseManager;

	/**
	 * No-argument constructor for setter-based wiring; every field stays null until its setter
	 * runs.
	 */
	public MigrationPreCheckReportService() {
	}

	/**
	 * Full-injection constructor; it stores each service as given, with no null checks.
	 */
	public MigrationPreCheckReportService(SearchManager searchManager, PageManager pageManager,
                                          StorageManager storageManager, XhtmlContent xhtmlUtils, 
                                          FormatSettingsManager formatSettingsManager,
                                          JiraConnectionManager jiraConnectionManager, TimeZoneManager timeZoneManager, 
                                          AttachmentManager attachmentManager, UserMacroLibraryManager userMacroLibraryManager, 
                                          LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
								          PluginAccessor pluginAccessor, PluginLicenseManager licenseManager) {
		this.searchManager = searchManager;
		this.pageManager = pageManager;
		this.storageManager = storageManager;
		this.xhtmlUtils = xhtmlUtils;
		this.formatSettingsManager = formatSettingsManager;
		this.jiraConnectionManager = jiraConnectionManager;
		this.timeZoneManager = timeZoneManager;
		this.attachmentManager = attachmentManager;
		this.userMacroLibraryManager = userMacroLibraryManager;
		this.localeManager = localeManager;
		this.i18NBeanFactory = i18NBeanFactory;
		this.pluginAccessor = pluginAccessor;
		this.licenseManager = licenseManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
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

	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}

	public void setLicenseManager(PluginLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	/**
	 * Reads the version of the enabled plugin with this key. If the lookup returns null or
	 * anything in the chain throws, the Throwable catch yields "N/A", so the report header is
	 * still written.
	 */
	public String getAddOnVersion() {
		try {
			return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms")
					.getPluginInformation().getVersion();
		} catch (Throwable e) {
			return "N/A";
		}
	}

	/**
	 * Upper bound handed to every doSearch call, both for the initial confiform search and for
	 * each per-macro search in reportIncompatibility.
	 */
	public static final int MIGRATION_MAX_PAGES_COUNT = 20000;

	/**
	 * Returns the finished report text. baseUrl is prefixed verbatim to each result's URL path in
	 * page lines. progressMarker receives (1, 8) after the first section through (8, 8) after the
	 * last, so totalActions must change if a section is added or removed.
	 */
	public StringBuilder runReport(ProgressMarker progressMarker, String baseUrl) {
		StringBuilder reportContents = new StringBuilder();
		// totalActions matches the eight onProgress calls below; currentAction starts at 1 and
		// post-increments, so the last call reports 8 of 8.
		int totalActions = 8;
		int currentAction = 1;
		reportContents.append("Disclaimer: This report might be incomplete and may not document all the incompatibilities and problems. Please consider this as a 'best effort'\n\n");
		// Date.toString renders the time in the server's default time zone.
		reportContents.append("Report was generated on ").append(new Date()).append("\n\n");
		reportContents.append("ConfiForms plugin version: ").append(getAddOnVersion())
			.append(" (").append(LicenseHelper.getLicenseType(licenseManager)).append(")")
			.append(", Confluence version: ").append(GeneralUtil.getVersionNumber()).append("\n\n");
		// Shared by the three processMacroParameters sections and filled only once here. The
		// field-definition, rules and ifttt macros are therefore looked up inside the pages that
		// carry the confiform macro, not through a search of their own.
		List<SearchResult> searchResults = new ArrayList<>();
		// Step 1 search for all confiform macros
		try {
			ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager,
					new MacroUsageQuery("confiform"), 0, 500, MIGRATION_MAX_PAGES_COUNT, false);
		} catch (InvalidSearchException e) {
			ConfiLogger.log("Search for 'confiform' macro has failed.", e);
			addErrorReport("confiform", reportContents, e);
		}
		ConfiLogger.log("Found " + searchResults.size() + " pages with " + "confiform");
		// Each reportIncompatibility call adds a section only when the macro is found on some
		// page, and the resolution text is printed under that section's page list.
		reportContents.append(reportIncompatibility("confiform-cleanview", "Update pages to use ConfiForms ListView macro instead",
				baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		reportContents.append(reportIncompatibility("confiform-table-merger", "Gathering interest. Tell us if you need this macro in ConfiForms cloud",
				baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		reportContents.append(reportIncompatibility("confiform-entry-viewer", "Confluence cloud has limited support for nesting bodied macros. This macro is impossible to setup with Confluence new editor",
				baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		reportContents.append(reportIncompatibility("confiform-ifmatches", "Confluence cloud has limited support for nesting bodied macros. This macro is impossible to setup with Confluence new editor",
				baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		// Each Parameter flags a definition whose named parameter equals the given value exactly,
		// including case.
		reportContents.append(processMacroParameters(searchResults, "confiform-field-definition", new String[]{},
				Arrays.asList(
					Parameter.create("type", "captcha", "Use 'Enable captcha' parameter on a ConfiForms Form Definition macro instead"),
					Parameter.create("type", "comment", "Comment field type is not supported in ConfiForms cloud"),
					Parameter.create("type", "confluencemultilabel", "Confluence multi-label field type is not supported in ConfiForms cloud"),
					Parameter.create("type", "currency", "Currency field type is not supported in ConfiForms cloud. Use number field type instead (and formatNumber/formatCurrency virtual functions)"),
					Parameter.create("type", "dbcheckbox", "Database (checkbox group) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbdynamicmultilabel", "Database (dynamic multi-label) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbdynamicselect", "Database (dynamic select) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbmultiselect", "Database (multi-select) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbradio", "Database (radio group) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "rowRef", "Database (db object ref) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbselect", "Database (dropdown) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbselect2", "Database (advanced dropdown) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "dbsmartclass", "Database (database classifier) fields are not supported in ConfiForms cloud"),
					Parameter.create("type", "canvas", "Drawing canvas field type is not supported in ConfiForms cloud"),
					Parameter.create("type", "enroll", "Quick enroll field type is not supported in ConfiForms cloud"),
					Parameter.create("type", "insight", "Insight fields (object) are not supported in ConfiForms cloud"),
					Parameter.create("type", "multiinsight", "Insight fields (multi-select) are not supported in ConfiForms cloud"),
					Parameter.create("type", "insightselect", "Insight fields (dropdown) are not supported in ConfiForms cloud"),
					Parameter.create("type", "persiandate", "Iranian calendar field type is not supported in ConfiForms cloud"),
					Parameter.create("type", "numberhidden", "Hidden number field type is not supported in ConfiForms cloud. Use simple hidden field instead"),
					Parameter.create("type", "jql", "Jira JQL field type is not supported in ConfiForms cloud. Let us know if you need this field type"),
					Parameter.create("type", "status", "Status field type is not supported in ConfiForms cloud. Use a simple dropdown field instead"),
					Parameter.create("type", "storageformat", "Storage format field type is not supported in ConfiForms cloud")
				), baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		// Rule and IFTTT actions are matched on the action parameter's display text, so a stored
		// value that differs from these strings in spelling or case is not reported.
		reportContents.append(processMacroParameters(searchResults, "confiform-field-definition-rules", new String[]{},
				Arrays.asList(
					Parameter.create("action", "Lookup and set DB value", "Lookup and set DB value is not supported. Database related actions are not supported in ConfiForms cloud"),
					Parameter.create("action", "Lookup and set Insight object data", "Lookup and set Insight object data is not supported in ConfiForms cloud"),
					Parameter.create("action", "Run custom JavaScript", "Run custom JavaScript is not supported in ConfiForms cloud due to security reasons")
				), baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		reportContents.append(processMacroParameters(searchResults, "confiform-ifttt", new String[]{},
				Arrays.asList(
					Parameter.create("action", "Add Attachment Label", "Add Attachment Label is not supported in ConfiForms cloud"),
					Parameter.create("action", "AppLink service", "AppLink service is not supported in ConfiForms cloud"),
					Parameter.create("action", "Copy ConfiForms Data to DB", "Copy ConfiForms Data to DB is not supported in ConfiForms cloud. Database field types and actions are not supported in cloud version"),
					Parameter.create("action", "Force Page Re-index", "Force Page Re-index is not supported in ConfiForms cloud and you dont need it there"),
					Parameter.create("action", "Make request", "Make request is not supported in ConfiForms cloud. Please consider switching to WebService Request rule"),
					Parameter.create("action", "Redirect to URL", "Redirect to URL is not supported in ConfiForms cloud. Redirecting in cloud is not really possible, as apps are rendered in iframes, which makes it impossible to control the browser/host. IFTTT action type exists in cloud version, but the redirect is possible only to local page"),
					Parameter.create("action", "Run JavaScript", "Run JavaScript is not supported in ConfiForms cloud due to security reasons"),
					Parameter.create("action", "Send Notification", "Send Notification is not supported in ConfiForms cloud. Use Send Email or Send SMS instead")
				), baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		// The MatrixView check runs last, and its progress call is the eighth.
		reportContents.append(reportIncompatibility("confiform-matrix", "MatrixView is currently not supported on ConfiForms cloud", baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		return reportContents;
	}

	/**
	 * Immutable triple for one unsupported setting: the parameter name to read, the exact value
	 * that triggers it, and the message printed for each page where it appears.
	 */
	private static class Parameter {
		private final String name;
		private final String value;
		private final String message;

		Parameter(String name, String value, String message) {
			this.name = name;
			this.value = value;
			this.message = message;
		}

		static Parameter create(String name, String value, String message) {
			return new Parameter(name, value, message);
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Returns one report section for macroName. For each search result of type page, the page is
	 * reloaded by space key and title, its body is parsed for definitions of macroName, and every
	 * definition is checked against parametersToCheck. Messages go into a per-page LinkedHashSet,
	 * so a repeated message on one page appears once, in first-seen order. The closing summary is
	 * written even when searchResults is empty, giving a line with 0 pages and 0 macros.
	 */
	private StringBuilder processMacroParameters(List<SearchResult> searchResults, String macroName,
			String[] macrosToIgnore, List<Parameter> parametersToCheck, String baseUrl) {
		StringBuilder reportContents = new StringBuilder();
		try {
			// totalDefs counts every definition found, while problematicDefs counts distinct
			// messages per page, not definitions. Example: a page with two captcha fields and one
			// canvas field adds 3 to totalDefs and 2 to problematicDefs.
			int totalDefs = 0;
			int problematicDefs = 0;
			// With no results the heading and separator are skipped, but the summary below is
			// still written.
			if (!searchResults.isEmpty()) {
				reportContents.append(String.format("Report on '%s' macro\n", macroName));
				reportContents.append(
						"-------------------------------------------------------------------------\n");
				for (SearchResult result : searchResults) {
					ConfiLogger.log("Processing search result: " + result.getSpaceKey() + ":"
							+ result.getUrlPath() + " for macro '" + macroName + "'");
					// Results of any other type are skipped, yet they still count in the page
					// total of the summary.
					if ("page".equalsIgnoreCase(result.getType())) {
						// The page is looked up again by space key and display title; when no page
						// is returned, the result is skipped without any report line.
						Page page = pageManager.getPage(result.getSpaceKey(), result.getDisplayTitle());
						if (page != null) {
							// Both contexts are built once per page and shared by every definition
							// check on that page.
							final ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
							final UserServiceContext userServiceContext = this.createUserServiceContext(
									ConfiFormsPage.create(page, page, ""));
							Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
							List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(macroName,
									page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros,
									macrosToIgnore, userServiceContext);
							Set<String> problems = new LinkedHashSet<>();
							for (MacroDefinition def : macroDefinitions) {
								for (Parameter parameter : parametersToCheck) {
									// equals is called on the known value, so a null parameter
									// value simply fails the match.
									if (parameter.getValue().equals(MacroUtils.getParameter(def, parameter.getName()))) {
										problems.add(parameter.getMessage());
									}
								}
								// Form-level checks run only when the section is for the confiform
								// macro itself.
								if ("confiform".equals(macroName)) {
									String bodyText = def.getBodyText();
									String formName = def.getParameter("formName");
									// StringUtils.isAlphanumeric returns false for null, so a
									// missing formName is reported too; the continue then skips
									// the field checks for that form.
									if (!StringUtils.isAlphanumeric(formName)) {
										problems.add(
												"Form: " + GeneralUtils.unnullify(formName) + " - ConfiForms Form name must be unique within the page and should be alphanumeric (preferably no accents and only Latin letters (and may have numbers))");
										continue;
									}
									try {
										final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext,
											bodyText, userServiceContext, true);
										// Each field is validated alone, wrapped as a one-element
										// list, so a failure on one field is recorded and the
										// remaining fields are still checked.
										for (RegEntryDef regDef : fieldDefs) {
											try {
												MacroUtils.validateFormDefs(Collections.nCopies(1, regDef), true);
											} catch (MacroExecutionException e) {
												problems.add(
														"Form: " + GeneralUtils.unnullify(formName) + " - " + e.getMessage());
											}
										}
									} catch (MacroExecutionException e) {
										// Field definitions that cannot be read are skipped
									}
								}
							}
							// The counters advance for every loaded page, including pages that
							// have no problems.
							totalDefs += macroDefinitions.size();
							problematicDefs += problems.size();
							// Only pages with at least one message get a line, and their messages
							// are joined with newlines under a single Problem entry.
							if (!problems.isEmpty()) {
								reportContents.append(reportPage(result, String.join("\n", problems), baseUrl));
							}
						}
					}
				}
			}
			// The page count is searchResults.size(), which includes results that were skipped or
			// whose page could not be loaded.
			reportContents.append(String.format("Total number of '%s' macros on %s pages is %s. " +
					"Problematic macros found %s\n", macroName, searchResults.size(), totalDefs, problematicDefs));
			reportContents.append(
					"=========================================================================\n\n");
		} catch (XhtmlException e) {
			ConfiLogger.log("Error generating pre-check migration report for ConfiForms...", e);
			addErrorReport(macroName, reportContents, e);
		}
		return reportContents;
	}

	/**
	 * Appends a block framed by plus-sign rules, holding the macro name and the exception's
	 * toString; the callers log the exception itself separately.
	 */
	private void addErrorReport(String macroName, StringBuilder reportContents, Exception e) {
		reportContents.append(
				"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
		reportContents.append("Error generating pre-check migration report for ConfiForms... Macro: " +
				macroName).append(e)
				.append(" Please see server logs for details...");
		reportContents.append(
				"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
	}

	/**
	 * Formats one problem page as the space key, a colon, the title and " : ", then baseUrl and
	 * the result's URL path joined with no separator, followed by a Problem line and a blank line.
	 */
	private StringBuilder reportPage(SearchResult result, String message, String baseUrl) {
		StringBuilder reportContents = new StringBuilder();
		reportContents.append(result.getSpaceKey())
				.append(":")
				.append(result.getDisplayTitle())
				.append(" : ").append(baseUrl).append(result.getUrlPath())
				.append("\n");
		reportContents.append("Problem: ").append(message).append("\n\n");
		return reportContents;
	}

	/**
	 * Runs its own search for pages using macroName and lists all of them under one shared
	 * resolution. Nothing is appended when no page is found, so a macro that is not in use leaves
	 * no trace in the report. Unlike processMacroParameters, it never opens the pages, so every
	 * usage counts whatever its parameters are.
	 */
	private StringBuilder reportIncompatibility(String macroName, String resolutionMessage, String baseUrl) {
		StringBuilder reportContents = new StringBuilder();
		try {
			List<SearchResult> searchResults = new ArrayList<>();
			// Search all pages using this exact macro
			ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager,
					new MacroUsageQuery(macroName), 0, 500, MIGRATION_MAX_PAGES_COUNT, false);
			ConfiLogger.log("Found " + searchResults.size()
					+ " pages with '" + macroName + "' macro");
			if (!searchResults.isEmpty()) {
				reportContents.append(String.format("Found %s problematic pages using '%s' macro\n",
						searchResults.size(), macroName));
				reportContents.append(
						"-------------------------------------------------------------------------\n");
				for (SearchResult result : searchResults) {
					reportContents.append(result.getSpaceKey()).append(":").append(result.getDisplayTitle())
							.append(" : ").append(baseUrl).append(result.getUrlPath())
							.append("\n");
				}
				reportContents.append(
						"-------------------------------------------------------------------------\n");
				reportContents.append("Resolution: ").append(resolutionMessage).append("\n");
				reportContents.append(
						"=========================================================================\n\n");
			}
		} catch (InvalidSearchException e) {
			ConfiLogger.log("Error generating pre-check migration report for ConfiForms...", e);
			addErrorReport(macroName, reportContents, e);
		}
		return reportContents;
	}

	/**
	 * Bundles the injected services with the given page into a UserServiceContext.
	 * processMacroParameters calls it once per loaded page, passing that page as both page
	 * arguments of ConfiFormsPage.create.
	 */
	public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
		return new UserServiceContext(confiFormsPage, pageManager, storageManager,
				xhtmlUtils, formatSettingsManager,
				jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager,
				userMacroLibraryManager);
	}
}
