/*
 * Builds an HTML page that helps map form entries onto a Jira issue-creation JSON body for one
 * project, reached through either a stored web service configuration or a Jira application link.
 * execute checks the request parameters and the caller's access, then calls getJiraProjectMeta,
 * which parses the Jira createmeta response and falls back to the project endpoint plus one
 * createmeta call per issue type when that response is blank. With no issue type given, the parsed
 * metadata is rendered through a Velocity template listing the types. With one given,
 * printMappingFor turns the type's fields into a pretty-printed JSON skeleton whose values come
 * from toJSON. Every outcome ends up in readyHtml.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.net.Request;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraFieldMeta;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraIssueTypeMeta;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraProjectMeta;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSConnector;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraIssueMappingAction extends BaseUrlAwareConfluenceActionSupport {

	/**
	 * Resolved as a classpath path from ConfiFormMacro's package, with dots turned into slashes,
	 * so com.calnetor.confluence.plugins.confiforms gives
	 * com/calnetor/confluence/plugins/confiforms/templates/jira-issue-mapping-discovery.vm. It is
	 * the landing page listing the available connections.
	 */
	public static final String TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/jira-issue-mapping-discovery.vm";
	/**
	 * Same path rule as TEMPLATE. It renders the issue types of one project when no issueType
	 * parameter was sent.
	 */
	public static final String TEMPLATE_TYPES = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/jira-issue-mapping-discovery-types.vm";

	/**
	 * The project key is appended unencoded, so projectKey ABC ends the URL with projectKeys=ABC.
	 * A blank key asks createmeta without any project filter.
	 */
	private static final String jiraMetaServiceUrl = "/rest/api/2/issue/createmeta?expand=projects.issuetypes.fields&projectKeys=";

	private String projectKey;
	private String issueType;
	/**
	 * False by default, so the mapping includes optional fields as well as required ones unless
	 * the request sets it.
	 */
	private boolean mandatoryOnly = false;

	private String webServiceId;
	private String applinkName;
	private StorageManager storageManager;
	private JiraConnectionManager jiraConnectionManager;
	private ConfiFormsCacheManager confiFormsCacheManager;
	private ConfiFormsSettingsManager confiFormsSettingsManager;

	/**
	 * Page body produced by execute on every return path and read back through getReadyHtml. It
	 * holds either rendered HTML or a plain message.
	 */
	private String readyHtml;

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public void setWebServiceId(String webServiceId) {
		this.webServiceId = webServiceId;
	}

	public void setApplinkName(String applinkName) {
		this.applinkName = applinkName;
	}

	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
		this.jiraConnectionManager = jiraConnectionManager;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public void setMandatoryOnly(boolean mandatoryOnly) {
		this.mandatoryOnly = mandatoryOnly;
	}

	public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
		this.confiFormsSettingsManager = confiFormsSettingsManager;
	}
	
	public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
		this.confiFormsCacheManager = confiFormsCacheManager;
	}

	/**
	 * Queries createmeta through WSConnector when wsConfig is non-null, and through the named
	 * application link otherwise; applinkName is ignored whenever wsConfig is set. Only the first
	 * entry of the projects array is parsed, and subtask issue types are dropped. Returns null
	 * only when createmeta answered with no projects and projectKey is blank. With a non-blank key
	 * and no projects, it throws IllegalArgumentException.
	 */
	public static JiraProjectMeta getJiraProjectMeta(JiraConnectionManager jiraConnectionManager, ConfiFormsCacheManager confiFormsCacheManager, String projectKey, WSConfig wsConfig, String applinkName, int timeout) throws IOException {

		String metadataDetails = "";
		try {
			if (wsConfig != null) {
				JSONResult query = WSConnector.query(wsConfig, jiraMetaServiceUrl + projectKey, jiraConnectionManager, confiFormsCacheManager, timeout);
				metadataDetails = query.getRAWResponse();
			} else {
				metadataDetails = jiraConnectionManager.sendRequestToService(applinkName, jiraMetaServiceUrl + projectKey, null, Request.MethodType.GET);
			}
		} catch (Throwable e) {
			ConfiLogger.log("Could not get project metadata and fields through the 'createmeta' service...", e);
		}

		//Fallback to the project issue types service when "createmeta" gave nothing
		if (StringUtils.isBlank(metadataDetails)) {
			return getJiraProjectMetaThroughProject(jiraConnectionManager, confiFormsCacheManager, projectKey, wsConfig, applinkName, timeout);
		}

		// A non-blank body that is not a JSON object with a projects array throws here without
		// trying the fallback.
		JSONObject jsonObject = new JSONObject(metadataDetails);
		JSONArray jsonProjects = jsonObject.getJSONArray("projects");

		if (!jsonProjects.isEmpty()) {
			JSONObject jsonProject = jsonProjects.getJSONObject(0);

			JiraProjectMeta jiraProjectMeta = new JiraProjectMeta(jsonProject.getString("key"), jsonProject.getString("name"));
			// Records how the metadata was fetched: "ws" with the configuration id, or "applink"
			// with the link name.
			jiraProjectMeta.setSourceType(wsConfig != null ? "ws" : "applink");
			jiraProjectMeta.setSource(wsConfig != null ? wsConfig.getId() : applinkName);

			JSONArray jsonIssueTypes = jsonProject.getJSONArray("issuetypes");
			for (int j = 0; j < jsonIssueTypes.length(); j++) {
				JSONObject jsonIssueType = jsonIssueTypes.getJSONObject(j);
				boolean isSubtask = jsonIssueType.getBoolean("subtask");
				if (!isSubtask) {
					JiraIssueTypeMeta jiraIssueTypeMeta = new JiraIssueTypeMeta(jsonIssueType.getString("id"), jsonIssueType.getString("name"));
					JSONObject jsonFields = jsonIssueType.getJSONObject("fields");
					// In createmeta the fields object is keyed by field code, so each key becomes
					// the JiraFieldMeta code. The entry name and required flag are read from the
					// value.
					Set<String> fieldsCodes = jsonFields.keySet();
					for (String fieldCode : fieldsCodes) {
						JSONObject jsonField = jsonFields.getJSONObject(fieldCode);
						JiraFieldMeta jiraFieldMeta = new JiraFieldMeta(fieldCode, jsonField.getString("name"), jsonField.getBoolean("required"));

						JSONObject jsonSchema = jsonField.getJSONObject("schema");
						// schema.type is read unconditionally, so a field lacking it aborts the
						// whole parse. system, custom and hasDefaultValue are optional and only
						// set when present.
						String type = jsonSchema.getString("type");
						jiraFieldMeta.setType(type);
						
						if (jsonSchema.has("system")) {
							String system = jsonSchema.getString("system");
							jiraFieldMeta.setSystem(system);
						}

						if (jsonSchema.has("custom")) {
							String custom = jsonSchema.getString("custom");
							jiraFieldMeta.setCustom(custom);
						}

						if (jsonField.has("hasDefaultValue")) {
							boolean hasDefaultValue = jsonField.getBoolean("hasDefaultValue");
							jiraFieldMeta.setHasDefaultValue(hasDefaultValue);
						}

						populateAllowedValues(jsonField, jiraFieldMeta);

						jiraIssueTypeMeta.add(jiraFieldMeta);
					}

					jiraProjectMeta.getJiraIssueTypesMetaSet().add(jiraIssueTypeMeta);
				}
			}

			return jiraProjectMeta;
		} 
		
		if (StringUtils.isBlank(projectKey)) {
			return null;
		}
		
		throw new IllegalArgumentException("Could not load metadata for project " + projectKey);
	}

	/**
	 * Fallback path used when createmeta returned nothing. It fetches the project with issueTypes
	 * expanded, then makes one createmeta call per non-subtask issue type, sending the numeric
	 * project id and type id. Throws IllegalArgumentException when the project response is blank
	 * or lacks key or name.
	 */
	private static JiraProjectMeta getJiraProjectMetaThroughProject(JiraConnectionManager jiraConnectionManager, ConfiFormsCacheManager confiFormsCacheManager, String projectKey, WSConfig wsConfig, String applinkName, int timeout) {
		String metadataDetails = "";
		try {
			if (wsConfig != null) {
				JSONResult query = WSConnector.query(wsConfig, "/rest/api/2/project/" + projectKey + "?expand=issueTypes", jiraConnectionManager, confiFormsCacheManager, timeout);
				metadataDetails = query.getRAWResponse();
			} else {
				metadataDetails = jiraConnectionManager.sendRequestToService(applinkName, "/rest/api/2/project/" + projectKey + "?expand=issueTypes", null, Request.MethodType.GET);
			}
		} catch (Throwable e) {
			ConfiLogger.log("Could not get project metadata and fields through the 'project issueTypes' service...", e);
		}

		if (StringUtils.isNotBlank(metadataDetails)) {
			JSONObject jsonProject = new JSONObject(metadataDetails);
			// Both key and name are required to build the project. The id read below is also
			// required, and getString throws if it is absent.
			if (jsonProject.has("key") && jsonProject.has("name")) {
				JiraProjectMeta jiraProjectMeta = new JiraProjectMeta(jsonProject.getString("key"), jsonProject.getString("name"));
				jiraProjectMeta.setSourceType(wsConfig != null ? "ws" : "applink");
				jiraProjectMeta.setSource(wsConfig != null ? wsConfig.getId() : applinkName);
				String projectId = jsonProject.getString("id");
				// A project response without issueTypes yields a project with no issue types
				// rather than an error.
				JSONArray issueTypes = jsonProject.has("issueTypes") ? jsonProject.getJSONArray("issueTypes") : new JSONArray();
				for (int i = 0; i < issueTypes.length(); i++) {
					JSONObject issueType = issueTypes.getJSONObject(i);
					boolean isSubtask = issueType.getBoolean("subtask");
					if (!isSubtask) {
						String issueTypeId = issueType.getString("id");
						JiraIssueTypeMeta jiraIssueTypeMeta = new JiraIssueTypeMeta(issueType.getString("id"), issueType.getString("name"));
						
						String issueTypeIdDetails = "";
						try {
							if (wsConfig != null) {
								// Per-type field list, capped at 200 entries by maxResults. Fields
								// beyond that are not fetched.
								JSONResult query = WSConnector.query(wsConfig, "/rest/api/2/issue/createmeta/" + projectId + "/issuetypes/" + issueTypeId + "?maxResults=200", jiraConnectionManager, confiFormsCacheManager, timeout);
								issueTypeIdDetails = query.getRAWResponse();
							} else {
								issueTypeIdDetails = jiraConnectionManager.sendRequestToService(applinkName, "/rest/api/2/issue/createmeta/" + projectId + "/issuetypes/" + issueTypeId + "?maxResults=200", null, Request.MethodType.GET);
							}

							JSONObject fields = new JSONObject(issueTypeIdDetails);
							// This response is a values array whose entries carry the code in
							// fieldId, unlike the keyed object read by getJiraProjectMeta.
							JSONArray jsonFields = fields.getJSONArray("values");
							for (int j = 0; j < jsonFields.length(); j++) {
								JSONObject jsonField = jsonFields.getJSONObject(j);
								JiraFieldMeta jiraFieldMeta = new JiraFieldMeta(jsonField.getString("fieldId"), jsonField.getString("name"), jsonField.getBoolean("required"));

								JSONObject jsonSchema = jsonField.getJSONObject("schema");
								String type = jsonSchema.getString("type");
								jiraFieldMeta.setType(type);
								
								if (jsonSchema.has("system")) {
									String system = jsonSchema.getString("system");
									jiraFieldMeta.setSystem(system);
								}

								if (jsonSchema.has("custom")) {
									String custom = jsonSchema.getString("custom");
									jiraFieldMeta.setCustom(custom);
								}

								if (jsonField.has("hasDefaultValue")) {
									boolean hasDefaultValue = jsonField.getBoolean("hasDefaultValue");
									jiraFieldMeta.setHasDefaultValue(hasDefaultValue);
								}

								populateAllowedValues(jsonField, jiraFieldMeta);

								jiraIssueTypeMeta.add(jiraFieldMeta);
							}

							// The issue type is added only after all its fields parse. A failure
							// anywhere above leaves it out, while the other types still load.
							jiraProjectMeta.getJiraIssueTypesMetaSet().add(jiraIssueTypeMeta);
						} catch (Throwable e) {
							//Errors for a single issue type are logged, the issue type is skipped
							ConfiLogger.log("Could not get fields for issue type " + issueTypeId + " through the 'createmeta' service...", e);
						}
					}
				}

				// Returned even if every issue type failed, so callers can receive a project with
				// an empty issue type set.
				return jiraProjectMeta;
			}
		}
		
		throw new IllegalArgumentException("Could not load metadata for project " + projectKey);
	}

	/**
	 * Copies allowedValues into a TreeMap keyed by the id as a string. Keys therefore sort as
	 * text: ids 10, 2 and 3 come out as "10", "2", "3". A repeated id keeps the last entry. The
	 * label comes from value, else from name, and stays null when neither is present.
	 */
	private static void populateAllowedValues(JSONObject jsonField, JiraFieldMeta jiraFieldMeta) {
		if (jsonField.has("allowedValues")) {
			JSONArray jsonAllowedValues = jsonField.getJSONArray("allowedValues");

			Map<String, String> orderedAllowedValues = new TreeMap<>();
			for (int m = 0; m < jsonAllowedValues.length(); m++) {
				JSONObject jsonAllowedValue = jsonAllowedValues.getJSONObject(m);
				Object allowedValueObject = jsonAllowedValue.get("id");
				if (allowedValueObject != null) {
					String allowedValueId = allowedValueObject.toString();

					String allowedValueName = null;
					if (jsonAllowedValue.has("value")) {
						allowedValueName = jsonAllowedValue.getString("value");
					} else if (jsonAllowedValue.has("name")) {
						allowedValueName = jsonAllowedValue.getString("name");
					}

					orderedAllowedValues.put(allowedValueId, allowedValueName);
				}
			}
			// Left unset when the field has no allowedValues key, rather than set to an empty map.
			jiraFieldMeta.setAllowedValues(orderedAllowedValues);
		}
	}

	public String getReadyHtml() {
		return readyHtml;
	}

	/**
	 * Returns ERROR for a missing connection, a missing project key, an unknown configuration id
	 * or denied access. Otherwise it returns SUCCESS, even when the page only holds an error
	 * message. Only IOException becomes page text; other exceptions leave the method.
	 */
	public String execute() throws Exception {

		// With neither connection parameter, the request is treated as a first visit and the
		// landing page is shown.
		if (StringUtils.isBlank(webServiceId) && StringUtils.isBlank(applinkName)) {
			readyHtml = prepareLandingPage();
			return ERROR;
		} else if (StringUtils.isBlank(projectKey)) {
			readyHtml = "Project key parameter 'projectKey' is missing";
			return ERROR;
		}
		
		WSConfig wsConfig = null;
		// When webServiceId is present it takes precedence. The loaded wsConfig routes all Jira
		// calls through WSConnector.
		if (StringUtils.isNotBlank(webServiceId)) {
			wsConfig = storageManager.loadWsConfig(webServiceId);
			if (wsConfig == null) {
				readyHtml = "Web service connection configuration has not been found by given id '" + StringEscapeUtils.escapeHtml(webServiceId) + "'";
				return ERROR;
			}
			
			// Access is granted to Confluence administrators, or to users allowed by the
			// configuration's restrictions set. This check runs only on the web service path.
			if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) &&
					!BaseAction.hasAccessToConfig(wsConfig.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
				readyHtml = "You must have Confluence administrator permissions or have access to this configuration to use this service";
				return ERROR;
			}
		} 
		
		try {
			JiraProjectMeta jiraProjectMeta = getJiraProjectMeta(jiraConnectionManager, confiFormsCacheManager, projectKey, wsConfig, applinkName, getConnectionTimeout());
			if (StringUtils.isBlank(issueType)) {
				Map<String, Object> contextMap = GeneralUtils.createDefaultVelocityContext();
				contextMap.put("jiraProjectMeta", jiraProjectMeta);
				contextMap.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());

				// Issue-type listing mode. The template receives the full project metadata and the
				// base URL.
				readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_TYPES, contextMap);
			} else {
				// Project name, key and issue type are HTML-escaped because they come from Jira or
				// from the request.
				String header = "<h1>Fields mapping for project: " + StringEscapeUtils.escapeHtml(jiraProjectMeta.getProjectName()) + "(" + StringEscapeUtils.escapeHtml(jiraProjectMeta.getProjectKey()) + ") issue type: " + StringEscapeUtils.escapeHtml(issueType) + " </h1>";
				// hasIssueType decides between an error block and the mapping. The mapping itself
				// is escaped and wrapped in pre so the JSON shows as text.
				if (!jiraProjectMeta.hasIssueType(issueType)) {
					readyHtml = header + "<div class=\"aui-message aui-message-error\">Issue type was not found. Probably it does not exist in this project or you dont have access to it</div>";
				} else {
					readyHtml = header + "<pre>" + StringEscapeUtils.escapeHtml(printMappingFor(jiraProjectMeta, issueType, mandatoryOnly)) + "</pre>";
				}
			}
		} catch (IOException e) {
			readyHtml = e.getMessage();
		}

		return SUCCESS;
	}

	/**
	 * Lists the web service configurations and Jira application links the landing template offers.
	 * Configurations the current user may not use are removed, using the same rule as execute.
	 */
	private String prepareLandingPage() {
		Map<String, Object> contextMap = GeneralUtils.createDefaultVelocityContext();

		List<WSConfig> wsConfigs = storageManager.loadWsConfigs();

		Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupJiraAppLinks();
		List<ApplicationLinkCopy> links = new ArrayList<>();
		for (ApplicationLink appLink : applicationLinks) {
			// Each link is wrapped via ApplicationLinkCopy.create before it reaches the template.
			links.add(ApplicationLinkCopy.create(appLink));
		}

		wsConfigs.removeIf(wsConfig -> !MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) && !BaseAction.hasAccessToConfig(wsConfig.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));

		// Sorted by name so the landing page lists connections in a stable order.
		wsConfigs.sort(ComparatorFactory.getComparator("name"));
		contextMap.put("wsConfigs", wsConfigs);
		contextMap.put("appLinks", links);
		contextMap.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());

		return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE, contextMap);
	}

	/**
	 * Produces {"fields": {"project": {"key": K}, "issuetype": {"name": T}, ...}}, printed with
	 * four-space indentation. Required fields are added first and optional ones after, unless
	 * mandatoryOnly is set. Metadata fields named project or issuetype overwrite the preset
	 * entries, but toJSON returns the same shapes for them.
	 */
	public static String printMappingFor(JiraProjectMeta jiraProjectMeta, String issueType, boolean mandatoryOnly) {
		JSONObject mapping = new JSONObject();

		JSONObject fields = new JSONObject();
		mapping.put("fields", fields);

		fields.put("project", new JSONObject().put("key", jiraProjectMeta.getProjectKey()));
		fields.put("issuetype", new JSONObject().put("name", issueType));

		addToMapping(fields, jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType), issueType, jiraProjectMeta.getProjectKey());

		if (!mandatoryOnly) {
			addToMapping(fields, jiraProjectMeta.getJiraNonMandatoryFieldsByIssueType(issueType), issueType, jiraProjectMeta.getProjectKey());
		}

		return mapping.toString(4);
	}

	/**
	 * Puts each field under its code, so a code already present is replaced. The attachment field
	 * is always left out of the mapping.
	 */
	private static void addToMapping(JSONObject mapping, Set<JiraFieldMeta> fields, String issueType, String projectKey) {
		for (JiraFieldMeta fieldMeta : fields) {

			if ("attachment".equals(fieldMeta.getCode())) {
				continue;
			}

			mapping.put(fieldMeta.getCode(), toJSON(fieldMeta, issueType, projectKey));
		}
	}

	/**
	 * Chooses a placeholder value shaped for the field's Jira type. Most branches build from
	 * "<label> [entry.field_name]", so a field labelled Summary gives "Summary
	 * [entry.field_name]". User fields get the current user, and date or datetime fields get the
	 * current time. Branches are tested in order, so an earlier match wins.
	 */
	private static Object toJSON(JiraFieldMeta fieldMeta, String issueType, String projectKey) {
		String fieldNameExpression = fieldMeta.getLabel() + " [entry.field_name]";
		// User-type fields map to {"name": "[entry._user]"}, whatever the field's label.
		if ("user".equals(fieldMeta.getType()) || "assignee".equals(fieldMeta.getType()) || "user-assignee".equals(fieldMeta.getFullKey())) {
			return new JSONObject().put("name", "[entry._user]");
		} else if ("date".equals(fieldMeta.getType()) || "date-duedate".equals(fieldMeta.getFullKey())) {
			return "[entry._now.jiraDate]";
		} else if ("datetime".equals(fieldMeta.getType())) {
			return "[entry._now.jiraDateTime]";
		} else if ("group".equals(fieldMeta.getType())) {
			return new JSONObject().put("name", fieldNameExpression);
		} else if ("issuetype".equals(fieldMeta.getType())) {
			return new JSONObject().put("name", issueType);
		} else if ("project".equals(fieldMeta.getType())) {
			return new JSONObject().put("key", projectKey);
		} else if ("option".equals(fieldMeta.getType())) {
			return new JSONObject().put("id", fieldNameExpression);
		} else if ("requesttype".equals(fieldMeta.getType())) {
			return new JSONObject().put("id", fieldNameExpression);
		} else if ("priority-priority".equals(fieldMeta.getFullKey())) {
			return new JSONObject().put("name", fieldNameExpression);
		} else if ("priority".equals(fieldMeta.getFullKey())) {
			return new JSONObject().put("name", fieldNameExpression);
		} else if ("array-components".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("name", fieldNameExpression));
		} else if ("array-fixVersions".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("name", fieldNameExpression));
		} else if ("array-labels".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(fieldNameExpression);
		} else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
		} else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
		} else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:people".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
		} else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:people-multi".equals(fieldMeta.getFullKey())) {
			return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
		} else if ("array".equals(fieldMeta.getType())) {
			return new JSONObject().put("name", fieldNameExpression);
		} else if ("priority".equals(fieldMeta.getType())) {
			return new JSONObject().put("name", fieldNameExpression);
		} else if ("any-com.pyxis.greenhopper.jira:gh-epic-link".equals(fieldMeta.getType())) {
			return fieldNameExpression;
		} else if ("user-com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(fieldMeta.getType())) {
			return new JSONObject().put("id", fieldNameExpression);
		} else if ("option-with-child-com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect".equals(fieldMeta.getFullKey())) {
			return new JSONObject().put("id", fieldNameExpression).put("child", new JSONObject().put("id", fieldNameExpression));
		}


		// Unmatched types, such as plain strings, become the bare field expression.
		return fieldNameExpression;
	}

	/**
	 * Multiplies the configured connection timeout by 1000, so a setting of 20 gives 20000. It
	 * falls back to 30000 when no settings manager has been injected.
	 */
	private int getConnectionTimeout() {
		return confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout()*1000 : 30000;
	}

}
