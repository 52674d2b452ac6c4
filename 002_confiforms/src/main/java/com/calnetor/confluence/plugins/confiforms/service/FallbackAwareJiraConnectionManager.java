/*
 * Wraps the primary JiraConnectionManager so that each Jira call is tried there first and, on
 * failure, re-sent directly over HTTP through ConfiFormsHttpClient to each configured web-service
 * connection in list order. The issue, Insight and app-link request methods fall back only when
 * the primary throws a JiraStorageException flagged unauthorized, forbidden or bad request, while
 * the two upload methods fall back on any failure. The first fallback that succeeds supplies the
 * result; if none does, the exception from the primary call is rethrown. All fallback requests
 * share the timeout that getConnectionTimeout reads from the settings manager on each call.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager.JiraStorageException;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FallbackAwareJiraConnectionManager {

	private final JiraConnectionManager jiraConnectionManager;

	private final ConfiFormsSettingsManager confiFormsSettingsManager;

	// List of fallback Jira connections based on web-service authentication (used if the others do not authenticate properly)
	private final List<WSConfig> configs;

	/**
	 * The list is copied into a new ArrayList, so later changes to the caller's list don't alter
	 * the fallbacks, and a null list becomes empty so every loop over configs runs without a null
	 * check.
	 */
	public FallbackAwareJiraConnectionManager(JiraConnectionManager jiraConnectionManager, ConfiFormsSettingsManager confiFormsSettingsManager, List<WSConfig> configs) {
		this.jiraConnectionManager = jiraConnectionManager;
		this.confiFormsSettingsManager = confiFormsSettingsManager;
		this.configs = configs == null ? new ArrayList<WSConfig>() : new ArrayList<>(configs);
		ConfiLogger.log("Found fallback connections: " + this.configs.size());
	}

	public boolean hasFallbackConnection() {
		return !configs.isEmpty();
	}

	public void uploadAttachment(String jiraAppLink, String issueKey, File file) throws IOException {
		try {
			jiraConnectionManager.uploadAttachment(jiraAppLink, issueKey, file);
		}
		catch (Throwable e) {
			// Without fallbacks the primary failure is rethrown at once; rethrowing a caught
			// Throwable compiles because Java's precise rethrow narrows it to what the try block
			// can throw, here IOException or unchecked errors.
			if(!hasFallbackConnection()) {
				throw e;
			}
			// The file is sent through the fallback connections in order until one succeeds. A
			// fallback failure is logged, and if none succeeds the original exception propagates.
			for(WSConfig config : configs) {
				try {
					ConfiFormsHttpClient.uploadAttachment(config.getConnectionUrl() + "/rest/api/latest/issue/" + issueKey + "/attachments", file, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
							"POST", "X-Atlassian-Token:nocheck", "file", getConnectionTimeout());
					return;
				}
				catch(Throwable ex) {
					ConfiLogger.log("Request to Jira (uploadAttachment) using the connection '" + config.getId() + " "  + config.getName() + "' has failed...", ex);
				}
			}//for
			throw e;
		}
	}
	
	public String createIssue(String jiraAppLink, final String jiraIssueJSON, Collection<Participant> userParticipating) throws IOException {
		try {
			return jiraConnectionManager.createIssue(jiraAppLink, jiraIssueJSON, userParticipating);
		}
		catch (Throwable e) {
			// The converted payload is both logged and posted to the fallbacks, so every fallback
			// connection receives the same body.
			String jiraIssueJSONFinal = GeneralUtils.toJSON(jiraIssueJSON);
			ConfiLogger.log("Create Jira: " + e + ", JSON posted: " + jiraIssueJSONFinal);
			if(e instanceof JiraStorageException) {
				JiraStorageException jiraEx = (JiraStorageException) e;
				if(configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				}
				else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				// Any other failure, whether a JiraStorageException without one of these three
				// flags or a different exception, skips the fallbacks and reaches the rethrow
				// below.
				if(jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					if(!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					for(WSConfig config : configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(config.getConnectionUrl() + "/rest/api/latest/issue/", jiraIssueJSONFinal, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
									"POST", "Content-Type:application/json;", getConnectionTimeout());
							// A blank or non-JSON response counts as a failure and the loop moves
							// on; a JSON response without a "key" makes getString throw, which the
							// catch below logs before the next connection is tried.
							if(StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return new JSONObject(result).getString("key");
							}
							else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " "  + config.getName() + "' response: " + result);
							}
						}
						catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (createIssue) using the connection '" + config.getId() + " "  + config.getName() + "' has failed... JSON posted: " + jiraIssueJSONFinal, ex);
						}
					}//for
				}
			}
			throw e;
		}
	}
	
	/**
	 * Follows the same rules as createIssue, but posts to the endpoint of the given issue key and
	 * returns the "key" field of the fallback's JSON response.
	 */
	public String updateIssue(String jiraAppLink, final String jiraIssueJSON, String issueKey, Collection<Participant> userParticipating) throws JiraStorageException {
		try {
			return jiraConnectionManager.updateIssue(jiraAppLink, jiraIssueJSON, issueKey, userParticipating);
		}
		catch (Throwable e) {
			String jiraIssueJSONFinal = GeneralUtils.toJSON(jiraIssueJSON);
			ConfiLogger.log("Update Jira: " + e + ", JSON posted: " + jiraIssueJSONFinal);
			if(e instanceof JiraStorageException) {
				if(configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				}
				else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				JiraStorageException jiraEx = (JiraStorageException) e;
				if(jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					if(!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					for(WSConfig config : configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(config.getConnectionUrl() + "/rest/api/latest/issue/" + issueKey, jiraIssueJSONFinal, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
									"POST", "Content-Type:application/json;", getConnectionTimeout());
							if(StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return new JSONObject(result).getString("key");
							}
							else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " "  + config.getName() + "' response: " + result);
							}
						}
						catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (updateIssue) using the connection '" + config.getId() + " "  + config.getName() + "' has failed... JSON posted: " + jiraIssueJSONFinal, ex);
						}
					}//for
				}
			}
			throw e;
		}
	}

	/**
	 * Same fallback rules as createIssue, sent to the Insight object-create endpoint; the value
	 * returned is the "id" field of the fallback's JSON response rather than a key.
	 */
	public String createInsightObject(String jiraAppLink, final String insightObjectJSON) throws JiraStorageException {
		try {
			return jiraConnectionManager.createInsightObject(jiraAppLink, insightObjectJSON);
		}
		catch (Throwable e) {
			String insightObjectJSONFinal = GeneralUtils.toJSON(insightObjectJSON);
			ConfiLogger.log("Create Insight: " + e + ", JSON posted: " + insightObjectJSONFinal);
			if(e instanceof JiraStorageException) {
				if(configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				}
				else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				JiraStorageException jiraEx = (JiraStorageException) e;
				if(jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					if(!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					for(WSConfig config : configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(config.getConnectionUrl() + "/rest/insight/1.0/object/create", insightObjectJSONFinal, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
									"POST", "Content-Type:application/json;", getConnectionTimeout());
							if(StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return new JSONObject(result).getString("id");
							}
							else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " "  + config.getName() + "' response: " + result);
							}
						}
						catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (createInsightObject) using the connection '" + config.getId() + " "  + config.getName() + "' has failed... JSON posted: " + insightObjectJSONFinal, ex);
						}
					}//for
				}
			}
			throw e;
		}
	}

	/**
	 * Unlike the other methods this one neither checks the exception type nor logs the primary
	 * failure: any error sends the file to serviceUrl appended to each fallback base URL, and the
	 * first upload that doesn't throw returns its response as is. With no fallbacks the loop is
	 * skipped and the primary error is rethrown.
	 */
	public String uploadFile(final String appLink, String serviceUrl, File file) throws IOException {
		try {
			return jiraConnectionManager.uploadFile(appLink, serviceUrl, file);
		}
		catch (Throwable e) {
			for(WSConfig config : configs) {
				try {
					return ConfiFormsHttpClient.uploadAttachment(config.getConnectionUrl() + serviceUrl, file, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
							"POST", "X-Atlassian-Token:nocheck", "file", getConnectionTimeout());
				}
				catch(Throwable ex) {
					ConfiLogger.log("Request to Jira (uploadFile) using the connection '" + config.getId() + " "  + config.getName() + "' has failed...", ex);
				}
			}//for
			throw e;
		}
	}

	public String sendRequestToAppLinkService(final String appLink, String serviceUrl, final String method, String content) throws IOException {
		// Round-tripping through JSONObject normalises a JSON object body; content that doesn't
		// parse as a JSON object is logged as a warning and sent unchanged. The reassigned value
		// is what both the primary call and the fallbacks receive.
		try {
			content = new JSONObject(content).toString();
		}
		catch(Throwable e) {
			ConfiLogger.logWarn("Could not transform '" + content + "' to JSON...", e);
		}
		try {
			return jiraConnectionManager.sendRequestToAppLinkService(appLink, serviceUrl, method, content);
		}
		catch (Throwable e) {
			ConfiLogger.log("Send to AppLink: " + e + (StringUtils.isNotBlank(content) ? ", contents posted: " + content : ""));
			if(e instanceof JiraStorageException) {
				if(configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				}
				else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				JiraStorageException jiraEx = (JiraStorageException) e;
				if(jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					if(!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					for(WSConfig config : configs) {
						try {
							// The fallback uses the caller's HTTP method and serviceUrl appended
							// to each connection's base URL, and the raw response is returned only
							// when it is non-blank JSON.
							String result = ConfiFormsHttpClient.makeRequest(config.getConnectionUrl() + serviceUrl, content, config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(),
									method, "Content-Type:application/json;", getConnectionTimeout());
							if(StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return result;
							}
							else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " "  + config.getName() + "' response: "+ result);
							}
						}
						catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (sendRequestToAppLinkService) using the connection '" + config.getId() + " "  + config.getName() + "' has failed..." 
										 	+ (StringUtils.isNotBlank(content) ? " Content posted: " + content : ""), ex);
						}
					}//for
				}
			}
			throw e;
		}
	}

	/**
	 * Converts the configured timeout from seconds to milliseconds, so 60 gives 60000; with no
	 * settings manager the default is 30000 ms.
	 */
	private int getConnectionTimeout() {
	    return confiFormsSettingsManager != null ? (confiFormsSettingsManager.getConnectionTimeout() * 1000) : 30 * 1000;
	}
}
