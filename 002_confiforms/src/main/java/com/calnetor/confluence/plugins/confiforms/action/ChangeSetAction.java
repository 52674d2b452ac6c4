/*
 * Renders the HTML view of one stored change set of a form, for users with form super rights only.
 * execute builds a field list, renders the item template once, and wraps each change log in a
 * styled block. Each block shows the author, a coloured type lozenge and the time, followed by
 * that template body converted for the log's entry. The table template then receives the blocks,
 * and the result is exposed through getReadyHtml, so setId must be bound before execute runs.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ChangeLog;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class ChangeSetAction extends BaseAction {
	
    /**
     * Template path comes from the package name with dots turned into slashes, e.g.
     * "com.calnetor.confluence.plugins.confiforms" becomes
     * "com/calnetor/confluence/plugins/confiforms/templates/changeset.vm".
     */
    static final String TEMPLATE_NAME_CHANGESET_TABLE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.","/") + "/templates/changeset.vm";
    /**
     * The item template is rendered once per request in execute, and its output is reused as the
     * storage-format body for every log entry.
     */
    static final String TEMPLATE_NAME_CHANGESET_ITEM = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.","/") + "/templates/changesetitem.vm";
    
	/**
	 * Holds the output of execute, which is an empty string for users without super rights.
	 */
	private String readyHtml;
	private String setId;

	/**
	 * The annotation lets Struts bind the setId request parameter, and that value selects which
	 * change set execute loads.
	 */
	@StrutsParameter
	public void setSetId(String setId) {
		this.setId = setId;
	}

	public String getReadyHtml() {
		return readyHtml;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public String execute() throws Exception {
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		String formName = GeneralUtils.decodeParam(getParameterValue("registrationFormName"));
		AbstractPage page = getPage();
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		// Everything below is skipped for non-administrators, who get an empty string instead of
		// an error.
		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);

		if (isAdmin) {
			context.put("formName", formName);
			context.put("pageTitle", page.getTitle());
			context.put("spaceKey", page.getSpaceKey());

			// The system id and ownedBy fields always come first, ahead of the form's own fields.
			List<RegEntryDef> fieldsToShow = new ArrayList<>();
			fieldsToShow.add(RegEntryDef.fromSystemDefinition("id", userServiceContext, StringUtils.EMPTY));
			fieldsToShow.add(RegEntryDef.fromSystemDefinition("ownedBy", userServiceContext, StringUtils.EMPTY));

			List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, false);
			// Restrictions for the current user are applied before fieldDefs reaches both the
			// column list and each entry's conversion.
			MacroUtils.applyRestrictionsOnFields(fieldDefs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername());
			
			fieldsToShow.addAll(fieldDefs);
			
			context.put("fields", fieldsToShow);	
			
			String body = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_CHANGESET_ITEM, context);
			
			// A null set leaves both changeSet and entriesHtml out of the context, while a set
			// without logs adds only changeSet.
			ChangeSet set = storageManager.getChangeSet(page, formName, setId);
			if (set != null) {
				List<ChangeLog> logs = set.getLogs();
				if (logs != null && !logs.isEmpty()) {
					StringBuilder result = new StringBuilder();
					for (ChangeLog log : logs) {
						// The class carries the entry id, e.g. i_confiform_log_entry_42 for entry
						// 42.
						result.append("<div class=\"i_confiform_log_entry_").append(log.getRegEntry().getId()).append("\" style=\"padding:5px;background-color:#f2f2f2\">");
						result.append("<p>" + loadUser(set.getWho()) + "&nbsp;&nbsp;&nbsp;<span class=\"aui-lozenge\" style=\"background-color:").append(getBackGround(log)).append("\">").append(log.getTypeAsLabel()).append("</span> ").append(getCreated(set)).append("</p>");
						// A fresh conversion context per log keeps one entry's page parameters
						// from carrying over into the next conversion.
						DefaultConversionContext dcc = new DefaultConversionContext(page.toPageContext());
						RegEntry entry = log.getRegEntry();
						dcc.getPageContext().addParam("entry", entry);
						dcc.getPageContext().addParam("formName", formName);
						// entryDefs receives only the form fields, not the id and ownedBy system
						// fields.
						dcc.getPageContext().addParam("entryDefs", fieldDefs);						
						result.append(MacroUtils.convertStorageToView(xhtmlUtils, body, dcc));					
						result.append("</div>");
					}	
					context.put("entriesHtml", result.toString());
				}
				context.put("changeSet", set);
			} 

			readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_CHANGESET_TABLE, context);
		} else {
			readyHtml = StringUtils.EMPTY;
		}

		return SUCCESS;
	}
	
	private String getCreated(ChangeSet set) {
		// Formats the set time with the configured date-time pattern and appends the raw
		// millisecond value in brackets, giving "<formatted> [<millis>]".
		return (new SimpleDateFormat(formatSettingsManager.getDateTimeFormat())).format(new Date(set.getWhen())) + " [" + set.getWhen() + "]";
	}
	
	private String loadUser(String who) {
		// Any failure while loading or rendering the user falls back to the raw identifier stored
		// in the set.
		try {
			UserFromEntry userFromEntry = storageManager.loadUser(who, true);
            return UserRegEntryDef.getROTemplate(userFromEntry, null);
		} catch (Exception e) {
			return who;
		}
	}
	
	/**
	 * Picks the lozenge colour by log type, checking create, then delete, then update. Any other
	 * type gets an empty string, which leaves the inline background-color declaration without a
	 * value.
	 */
	public String getBackGround(ChangeLog log) {
		if (log.isCreate()) {
			return "#d1ffdf";
		} else if (log.isDelete()) {
			return "#ffdedf";
		} else if (log.isUpdate()) {
			return "#ffd351";
		}
		return "";
	}
}
