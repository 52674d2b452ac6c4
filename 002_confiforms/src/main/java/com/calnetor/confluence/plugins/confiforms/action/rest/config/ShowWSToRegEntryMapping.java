/*
 * Loads a web-service connection configuration by the request id, checks that the caller may use
 * it, queries the service at the requested service URL and renders the returned rows as an
 * indented JSON array of numbered records. The `serviceUrl`, `root` and `fieldId` setters take
 * request parameters before `execute` runs. Every outcome, including errors, is written to
 * `readyHtml` with a matching content type set through `setHeaders`. `execute` always returns
 * "success".
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WsBackedRegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowWSToRegEntryMapping extends LoadWSConfigAction {

	private String serviceUrl;
	private String root;
	private String fieldId;

	@StrutsParameter
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@StrutsParameter
	public void setRoot(String root) {
		this.root = root;
	}

	@StrutsParameter
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public String execute() throws Exception {
		JSONResult jsonResult = null;
		try {
			// `id` comes from the parent action; a blank id gets a plain-text "not found" message
			// without touching storage.
			if (StringUtils.isNotBlank(id)) {
				WSConfig config = storageManager.loadWsConfig(id);
				if (config != null) {
					// Checking access restrictions
					if (isAdmin() ||
							(config.hasEditRestrictions()
									? BaseAction.hasAccessToConfig(
											config.getEditRestrictionsSet(), userAccessor,
											AuthenticatedUserThreadLocal.getUsername())
									: BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor,
											AuthenticatedUserThreadLocal.getUsername()))
									&& !AuthenticatedUserThreadLocal.isAnonymousUser()) {
						// When the connection URL or the service URL holds an entry reference, no query is made and a
						// plain-text notice is returned instead.
						if (!ValueFinder.hasEntryRef(config.getConnectionUrl()) && !ValueFinder.hasEntryRef(serviceUrl)) {
							// init user services object
							UserServiceContext userServiceContext = getUserServiceContext();
							// A blank service URL becomes an empty string so variable substitution
							// still receives a non-null template.
							if(StringUtils.isBlank(serviceUrl)) {
								serviceUrl = "";
							}
							// Context variables are resolved against an empty `RegEntry` and the
							// current user, because no stored entry exists for this request.
							serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, new RegEntry(), AuthenticatedUserThreadLocal.get(),
									Collections.emptyList(), false, false, userServiceContext, true);
							// `jsonResult` is assigned before mapping starts, so if mapping later
							// fails the catch block can still include the raw response.
							jsonResult = storageManager.queryWebService(config.getId(), serviceUrl, userServiceContext, null, true);
							// creating mapping
							WSMapping mapping = createMapping(root, fieldId);
							JSONArray result = new JSONArray();
							// Record ids start at 1 and count up across all mapped rows in output
							// order, so three rows get ids 1, 2 and 3.
							int i = 0;
							// With no root path, every row of the result is mapped; otherwise only
							// the data found at the root path is used.
							if (StringUtils.isBlank(root)) {
									List<JSONObject> rows = jsonResult.getRows();
									for (JSONObject jsonObject : rows) {
										RegEntry entryFromWs = createMappedRowObject(jsonObject, mapping);
										i++;
										entryFromWs.setRecordId(i);
										result.put(((WsBackedRegEntry)entryFromWs).asJSON(root));
									}
							} else {
								Object byPath = new JSONArray(jsonResult.getByPath(root));
								if (byPath instanceof JSONObject) {
									RegEntry entryFromWs = createMappedRowObject((JSONObject) byPath, mapping);
									i++;
									entryFromWs.setRecordId(i);
									result.put(entryFromWs.asJSON());
								} else if(byPath instanceof JSONArray){
									JSONArray jsonArray = (JSONArray) byPath;
									// Only `JSONObject` elements are mapped; other elements are
									// skipped and use up no record id.
									for (int j = 0; j < jsonArray.length(); j++) {
										Object o = jsonArray.get(j);
										if(o instanceof JSONObject) {
											RegEntry entryFromWs = createMappedRowObject((JSONObject) o, mapping);
											i++;
											entryFromWs.setRecordId(i);
											result.put(entryFromWs.asJSON());
										}
									}
								}
							}
							// Pretty-printed with an indent of four spaces.
							readyHtml = result.toString(4);
							setHeaders("application/json;charset=utf-8");
						} else {
							readyHtml = "Showing mapping for proxy enabled configurations is not supported";
							setHeaders("text");
						}
					} else {
						readyHtml = "You must have Confluence administrator permissions or have access to this configuration to use this service";
						setHeaders("text");
					}
				} else {
					readyHtml = "Configuration was not found. Configuration id is incorrect";
					setHeaders("text");
				}
			} else {
				readyHtml = "Configuration was not found";
				setHeaders("text");
			}
		} catch (Throwable e) {
			// Any `Throwable` is caught. The raw response is escaped through `xssSafe` before it
			// is put into the message.
			readyHtml = "Could not create mappings, "
					+ "as the request has resulted in an error. "
					+ (StringUtils.isBlank(e.getMessage()) ? "" : e.getMessage())
					+ (jsonResult != null ? " Response: " + GeneralUtils.xssSafe(jsonResult.getRAWResponse()) : "")
					+ " Please see Confluence server logs for the detailed information";
			setHeaders("text");
			ConfiLogger.log("Web-service connection mappings creation has failed.", e);
		}
		return "success";
	}

	/**
	 * Builds a record from one JSON object using the mapping, which is null when both root and
	 * field id are blank. A record without a "label" field gets the value at field index 1 as its
	 * label. Its creation time is set to the current time.
	 */
	private RegEntry createMappedRowObject(JSONObject jsonObject, WSMapping mapping) {
		RegEntry entryFromWs = RegEntry.createFromJson(jsonObject, mapping);
		// checking label field
		if(!entryFromWs.hasField("label")) {
			entryFromWs.addFieldValue("label", entryFromWs.getFieldValueByIndex(1));
		}
		entryFromWs.setCreated(System.currentTimeMillis());
		return entryFromWs;
	}

	/**
	 * Returns null when both values are blank; otherwise null values become empty via `unnullify`.
	 * For example, root "items" with a blank field id gives "items||".
	 */
	private WSMapping createMapping(String root, String fieldId) {
		if(StringUtils.isBlank(root) && StringUtils.isBlank(fieldId)) {
			return null;
		}
		return WSMapping.create(GeneralUtils.unnullify(root) + "|" + GeneralUtils.unnullify(fieldId) + "|");
	}

	/**
	 * Headers are set only when a response is available from the action context; content is always
	 * marked inline.
	 */
	protected void setHeaders(String type) {
		HttpServletResponse response = AppActionContext.getResponse();
		if (response != null) {
			response.setHeader("Content-Type", type);
			response.setHeader("Content-Disposition", "inline");
		}
	}

	/**
	 * Only the page manager and storage manager are supplied; all other context slots are null.
	 */
	public UserServiceContext getUserServiceContext() {
		return new UserServiceContext(null, pageManager, storageManager, null, null, null, null, null, null, null, null);
	}

}
