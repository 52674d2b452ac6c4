/*
 * Renders the HTML for the calendar entries that fall on one requested day, for the calendar macro
 * identified by a hash. The request supplies the storage page, the form name, the day as ddMMyyyy
 * and that hash. Entries are loaded only when the user has view rights. They are narrowed to the
 * user's own records when the form demands it and the user lacks admin rights. For each matching
 * calendar macro on the current page, the entries are filtered, sorted, deduplicated, limited and
 * grouped by date. Each entry on the requested day is rendered through a freshly wired
 * ConfiFormCalendarViewMacro, and getReadyHtml exposes the concatenated markup.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormCalendarViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.RequestCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.CalendarEntryEvent;
import com.calnetor.confluence.plugins.confiforms.util.DayMonthYear;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

public class RenderCalendarItemAction extends BaseAction {
	
	/**
	 * Stays null when there are no entries or no calendar macro matches the hash; each matching
	 * macro overwrites it, so it ends up holding the last match's markup.
	 */
	private String readyHtml;
	
	public String getReadyHtml(){
		return readyHtml;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String execute() throws Exception {
		// Headers are set before the licence check, so even the "error" result carries an HTML
		// content type unless one was already set.
		setHeaders();
		if (!validLicense()) return "error";
		String storagePageId = getParameterValue("storagePageId");
		String formName = getParameterValue("registrationFormName");
		String formNameHash = getParameterValue("formNameHash");
		String onDate = getParameterValue("onDate");
		String calendarBodyHash = getParameterValue("calendarBodyHash");
		
		AbstractPage storagePage = getContentPage(storagePageId);
		
		AbstractPage currentPage = getPage();
		
		final ConfiFormsPage confiFormsPage = ConfiFormsPage.create(storagePage, currentPage, formName);
		final UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
		Map<String, UserMacroConfig> userMacroLibrary = userMacroLibraryManager.getUserMacros();
		final DefaultConversionContext conversionContext = new DefaultConversionContext(currentPage.toPageContext());
		boolean hasViewRights = AbstractConfiFormMacro.isWithViewRights(confiFormsPage, formName, permissionManager, userMacroLibraryManager, xhtmlUtils, userServiceContext, confiFormsSettingsManager);
		boolean hasAdminRights = isWithSuperRights(storagePage, formName, userServiceContext);
		
		// Without view rights this is an empty list, so the isEmpty check below returns "success"
		// with readyHtml left null.
		List<RegEntry> entries = hasViewRights ? new RequestCacheableStorageManager(storageManager).findAll(storagePage, formName).getEntries() : Collections.emptyList();
		final List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", storagePage.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
		// The flag comes from the confiform macro on the storage page, and admins skip the
		// own-records filter; a missing parameter parses to false.
		if (!hasAdminRights && Boolean.parseBoolean(MacroUtils.getConfiFormParameter(formDefs, formName, "showOnlyOwnRecords")))
			entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
		if (entries.isEmpty())
			return "success";
		
		// Calendar macros are read from the current page's body, which can differ from the storage
		// page that holds the form and its data.
		final List<MacroDefinition> calendarDefinitions = MacroUtils.findMacroDefinitions("confiform-calendar", currentPage.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
		
		for (MacroDefinition calendarDefinition : calendarDefinitions) {
			final String bodyHash = MacroUtils.createMacroBodyHash(formName, calendarDefinition.getParameters(), "confiform-calendar", calendarDefinition.getBodyText(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
			
			// A macro is processed if either isSameMacro accepts the requested hash or its freshly
			// computed body hash equals it; all others are skipped.
			if (!MacroUtils.isSameMacro(calendarDefinition, calendarBodyHash) && !bodyHash.equals(calendarBodyHash))
				continue;

			final List<CalendarEntryEvent> calendarEvents = new ArrayList<>();
			final Map<DayMonthYear, List<RegEntry>> entriesByDate = new LinkedHashMap<>();
		
			final Map<String, String> params = calendarDefinition.getParameters();
			final String groupingFieldName = params.get("groupingFieldName");
			final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, confiFormsPage.getBody(), userServiceContext, false);
			// entries is reassigned here, so when several calendar macros match, each later one
			// starts from the list already filtered, sorted and limited for the previous one.
			entries = AbstractConfiFormMacro.applyFilter(entries, AbstractConfiFormMacro.getFilter(MacroUtils.getParameter(calendarDefinition, "filter"), formName, conversionContext, null, null), fieldDefs, Long.valueOf(currentPage.getId()), false, userServiceContext);
			// The order is sort, then distinct, then limit, so the limit acts on the ordered,
			// deduplicated list.
			StorageManager.sort(entries, MacroUtils.getParameter(calendarDefinition, "sort"), fieldDefs, userServiceContext);
			distinctBy(entries, MacroUtils.getParameter(calendarDefinition, "distinct"), fieldDefs, userServiceContext);
			StorageManager.limit(entries, MacroUtils.getParameter(calendarDefinition, "limit"));

			// calendarEvents and entriesByDate are output collections filled by this call; only
			// entriesByDate is read afterwards.
			ConfiFormCalendarViewMacro.groupCalendarEntries(params, calendarDefinition.getBodyText(), conversionContext, userServiceContext, hasAdminRights, entries, fieldDefs, groupingFieldName, calendarEvents, entriesByDate, Boolean.parseBoolean(params.get("useUserTimezone")));
			
			List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", storagePage.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
			// Like showOnlyOwnRecords, this is read from the confiform macro on the storage page,
			// and a missing value parses to false.
			Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
			
			StringBuilder html = new StringBuilder();
			// onDate must be day, month and four-digit year run together with no separators; an
			// unparseable or missing value makes execute throw. Parsing happens only after entries
			// exist and a calendar matched.
			Date onDateParsed =  new SimpleDateFormat("ddMMyyyy").parse(onDate);
			for (Map.Entry<DayMonthYear, List<RegEntry>> grouped : entriesByDate.entrySet()) {
				// Every date group whose key isSame as the requested day is rendered, in the
				// insertion order of the LinkedHashMap.
				if (grouped.getKey().isSame(onDateParsed)) {
					for (RegEntry entry : grouped.getValue()) {
						// The macro is created with new rather than injected, so every manager it
						// needs is set by hand before rendering.
						final ConfiFormCalendarViewMacro confiFormCalendarViewMacro = new ConfiFormCalendarViewMacro();
						confiFormCalendarViewMacro.setXhtmlUtils(xhtmlUtils);
						confiFormCalendarViewMacro.setPageManager(pageManager);
						confiFormCalendarViewMacro.setStorageManager(storageManager);
						confiFormCalendarViewMacro.setFormatSettingsManager(formatSettingsManager);
						confiFormCalendarViewMacro.setJiraConnectionManager(jiraConnectionManager);
						confiFormCalendarViewMacro.setLocaleManager(getLocaleManager());
						confiFormCalendarViewMacro.setTimeZoneManager(timeZoneManager);
						confiFormCalendarViewMacro.setI18NBeanFactory(i18NBeanFactory);
						confiFormCalendarViewMacro.setAttachmentManager(attachmentManager);
						confiFormCalendarViewMacro.setUserMacroLibraryManager(userMacroLibraryManager);
						Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
						// Each entry gets its own default Velocity context and is wrapped by
						// ValueFinder.createCopyWithExtendedContext before rendering.
						html.append(confiFormCalendarViewMacro.renderCalendarEntry(userServiceContext, params, calendarDefinition.getBodyText(), conversionContext, context, confiFormsPage, formName, hasAdminRights, formNameHash, calendarBodyHash, readonlyAfterRegistration, fieldDefs, ValueFinder.createCopyWithExtendedContext(entry, userServiceContext)));
					}
				}
			}
			readyHtml = html.toString();
		}
		
		return "success";
	}
	
	/**
	 * Content-Type is set only when the response lacks it, so an earlier value is kept.
	 */
	protected void setHeaders(){
        final HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && !response.containsHeader("Content-Type"))
            response.setHeader("Content-Type", "text/html;charset=UTF-8");
	}

}
