/*
 * Sends REST calls to a Jira server, and to the Insight endpoints it hosts, through an Atlassian
 * application link, and turns the replies into strings, JiraIssue or InsightObject values. Read
 * calls go through sendRequestToJIRA, which can build a JQL search body or hand request setup to a
 * callback for multipart uploads. Write calls go through sendRequestToService, which sends a raw
 * JSON body. Both senders resolve the link by name with a fallback to the primary Jira link, and
 * both map HTTP, trust and credential failures to JiraStorageException through checkForErrors.
 * getIssues and getInsightObjectsByObjectType loop over the single-page methods. appLinkService
 * must be injected before any call that looks up a link.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.Gson;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiraConnectionManager {

    /**
     * Socket read timeout for both senders: 5 * 60 * 1000 = 300000 ms, or five minutes. The
     * connect timeout is set separately to 30 seconds.
     */
    public static final int TIMEOUT = 5 * 60 * 1000;
    /**
     * Injected through its setter. lookupAllAppLinks and getPrimaryJiraLink dereference it
     * directly, so it must be set before any request or link lookup.
     */
    ApplicationLinkService appLinkService;
    /**
     * Optional. When it is null, getIssues pages 250 issues at a time and
     * getInsightObjectsByObjectType pages 100 objects.
     */
    ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * Maps lowercase verb names to SAL method types for getMethod. A name outside these seven
     * yields null, and sendRequestToService then treats null as POST.
     */
    private final Map<String, Request.MethodType> httpMethods = new HashMap<>();

    public JiraConnectionManager() {
        httpMethods.put("post", Request.MethodType.POST);
        httpMethods.put("get", Request.MethodType.GET);
        httpMethods.put("delete", Request.MethodType.DELETE);
        httpMethods.put("head", Request.MethodType.HEAD);
        httpMethods.put("put", Request.MethodType.PUT);
        httpMethods.put("options", Request.MethodType.OPTIONS);
        httpMethods.put("trace", Request.MethodType.TRACE);
    }

    /**
     * Adds the seven fields to the caller's set in place, so a set passed to
     * getIssueJSONByIssueKey comes back enlarged. Fields already present are left as they are by
     * set semantics.
     */
    public static void addDefaultFields(Set<String> fields) {
        fields.add("id");
        fields.add("key");
        fields.add("description");
        fields.add("summary");
        fields.add("issuetype");
        fields.add("status");
        fields.add("project");
    }

    /**
     * A LinkedHashSet keeps insertion order, so a fields parameter built from it lists id, key and
     * the rest in the order they were added.
     */
    public static Set<String> getDefaultFields() {
        Set<String> fields = new LinkedHashSet<String>();
        addDefaultFields(fields);
        return fields;
    }

    public void setAppLinkService(ApplicationLinkService appLinkService) {
        this.appLinkService = appLinkService;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    /**
     * Removes one trailing slash so that joining with a REST path that starts with "/" gives no
     * double slash. For example, ".../jira/" becomes ".../jira". Only a single slash is removed.
     */
    String normalizeUrl(URI rpcUrl) {
        String baseUrl = rpcUrl.toString();
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Sends the JQL as a POST search with maxResults 0 and startAt 0, then lets Gson read only the
     * "total" property into RetCounts. The finally block logs completion whether or not the
     * request throws.
     */
    public int getIssuesCount(String appLinkName, String jql) throws JiraStorageException {
        ConfiLogger.log("Getting issues count by JQL (" + jql + ")...");
        try {
            String json = sendRequestToJIRA(appLinkName, "/rest/api/latest/search", JiraRequestType.create(jql, Request.MethodType.POST, null, 0, 0));
            return new Gson().fromJson(json, RetCounts.class).total;
        } finally {
            ConfiLogger.log("Finished getting issues count by JQL (" + jql + ").");
        }
    }

    /**
     * A blank key makes no request and yields an issue with key "" and a link ending in
     * "/browse/". Otherwise the key is uppercased, fetched with the requested fields and wrapped
     * from its JSON.
     */
    public JiraIssue getIssue(String appLinkName, String key, Set<String> fields) throws JiraStorageException {
        if (StringUtils.isNotBlank(key)) {
            String json = getIssueJSONByIssueKey(appLinkName, key.toUpperCase(), fields);
            return toJiraIssue(appLinkName, new JSONObject(json));
        } else {
            return toJiraIssue(appLinkName, key);
        }
    }

    /**
     * Builds an issue that holds only a key and a browse link, without calling Jira; a null or
     * blank key becomes "".
     */
    private JiraIssue toJiraIssue(String appLinkName, String key) {
        JiraIssue jiraIssue = new JiraIssue();
        jiraIssue.setKey(StringUtils.isBlank(key) ? "" : key.toUpperCase());
        jiraIssue.setLink(prepareJiraIssueLink(appLinkName, jiraIssue));
        return jiraIssue;
    }

    /**
     * Uses the link's display URL, not the RPC URL used for requests, to form ".../browse/KEY".
     * When lookupAppLink finds neither a named nor a primary link, the result is the relative
     * "/browse/KEY".
     */
    private String prepareJiraIssueLink(String appLinkName, JiraIssue jiraIssue) {
        ApplicationLink applicationLink = lookupAppLink(appLinkName);
        return (applicationLink != null ? normalizeUrl(applicationLink.getDisplayUrl()) : "") + "/browse/" + jiraIssue.getKey();
    }

    /**
     * The "key" property is required: getString throws JSONException if it is missing. Summary and
     * description fall back to "" on any exception, but status falls back only on JSONException. A
     * null input returns null, and getIssues adds that null for array entries that are not
     * objects. The whole object is kept as raw for callers that need other fields.
     */
    private JiraIssue toJiraIssue(String appLinkName, JSONObject jsonObject) {
        if (jsonObject != null) {
            JiraIssue jiraIssue = new JiraIssue();
            jiraIssue.setKey(jsonObject.getString("key"));
            jiraIssue.setLink(prepareJiraIssueLink(appLinkName, jiraIssue));
            try {
                jiraIssue.setTitle(jsonObject.getJSONObject("fields").getString("summary"));
            } catch (Exception e) {
                jiraIssue.setTitle("");
            }
            try {
                jiraIssue.setDescription(jsonObject.getJSONObject("fields").getString("description"));
            } catch (Exception e) {
                jiraIssue.setDescription("");
            }
            try {
                jiraIssue.setStatus(jsonObject.getJSONObject("fields").getJSONObject("status").getString("name"));
            } catch (JSONException e) {
                jiraIssue.setStatus("");
            }
            jiraIssue.setRaw(jsonObject);
            return jiraIssue;
        }
        return null;
    }

    /**
     * Collects every issue matching the JQL by paging with a startAt offset. The loop stops on a
     * blank page, a page shorter than the limit, a response without "total", or a total equal to
     * startAt + limit. Example with limit 250 and total 500: startAt 0 returns 250 issues and 500
     * is not 250, so it continues; startAt 250 returns 250 and 500 equals 500, so it stops without
     * requesting an empty third page.
     */
    public List<JiraIssue> getIssues(String appLinkName, String jql, Set<String> fields, boolean ignoreErrors) throws JiraStorageException {
        List<JiraIssue> result = new ArrayList<>();

        int startAt = 0;
        int limitPerPage = confiFormsSettingsManager == null ? 250 : confiFormsSettingsManager.getMaxIssuesPerRequest();
        boolean isLastPage = false;
        while (!isLastPage) {
            String issuesJSON = getIssuesJSON(appLinkName, jql, fields, ignoreErrors, limitPerPage, startAt);
            if (StringUtils.isNotBlank(issuesJSON)) {
                JSONObject jsonObject = new JSONObject(issuesJSON);
                JSONArray issues = jsonObject.getJSONArray("issues");
                ConfiLogger.log("Search for jql = " + jql + " has returned " + issues.length() + " issues");
                for (int i = 0; i < issues.length(); i++) {
                    result.add(toJiraIssue(appLinkName, issues.optJSONObject(i)));
                }
                // The isEmpty test also ends the loop when the limit is 0, since no page length is
                // ever below 0.
                if (issues.isEmpty() || issues.length() < limitPerPage) {
                    isLastPage = true;
                }
                if (!isLastPage) {
                    // Without "total", a full page is still treated as the last one, so at most
                    // limitPerPage issues are returned in that case.
                    if (!jsonObject.has("total")) {
                        isLastPage = true;
                    } else {
                        int total = jsonObject.getInt("total");
                        if (total == startAt + limitPerPage) {
                            isLastPage = true;
                        }
                    }
                }
            } else {
                isLastPage = true;
            }
            // Advances by the page size even after the final page. The value is no longer used
            // once isLastPage is set.
            startAt += limitPerPage;
        }
        ConfiLogger.log("Created issue objects. Count = " + result.size());
        return result;
    }

    /**
     * Fetches one page of search results. With ignoreErrors set, every JiraStorageException except
     * CREDENTIALS is logged and turned into "", which getIssues treats as the end of the results.
     * Credential failures always propagate, so the caller still gets the authorization URI.
     */
    public String getIssuesJSON(String appLinkName, String jql, Set<String> fields, boolean ignoreErrors, int maxResults, int startAt) throws JiraStorageException {
        try {
            return sendRequestToJIRA(appLinkName, "/rest/api/latest/search", JiraRequestType.create(jql, Request.MethodType.POST, fields, maxResults, startAt));
        } catch (JiraStorageException e) {
            if (ignoreErrors && !JiraStorageException.Type.CREDENTIALS.equals(e.type)) {
                ConfiLogger.logWarnOnDebug("Could not complete request (and will silently continue): " + jql + " " + e.getMessage(), e);
                return "";
            } else {
                throw e;
            }
        }
    }

    /**
     * Joins trimmed field names with commas behind the separator and "fields=". For example,
     * {"key", " summary"} with "?" gives "?fields=key,summary". A null or empty set gives "", so
     * no parameter is added.
     */
    private String getAsFieldsParameter(Set<String> fields, String separator) {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (String field : fields) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(field.trim());
            }
        }
        return sb.length() > 0 ? separator + "fields=" + sb.toString() : "";
    }

    /**
     * Default fields are merged in only when the caller named some fields. A null or empty set
     * therefore requests the issue without a fields filter. The key is uppercased and URL-encoded,
     * and an encoding failure is reported as a DATA error.
     */
    public String getIssueJSONByIssueKey(String appLinkName, String key, Set<String> fields) throws JiraStorageException {
        try {
            if (fields != null && !fields.isEmpty()) {
                addDefaultFields(fields);
            }
            return sendRequestToJIRA(appLinkName, "/rest/api/latest/issue/" + URLEncoder.encode(key.toUpperCase(), "UTF-8") + getAsFieldsParameter(fields, "?"), JiraRequestType.create(null, Request.MethodType.GET, null, 1, 0));
        } catch (UnsupportedEncodingException e) {
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Posts one file as multipart form data to any service path on the link. The callback replaces
     * sendRequestToJIRA's own body and header setup. Any exception is logged and rethrown
     * unchecked, wrapped in RuntimeException.
     */
    public String uploadFile(String appLinkName, String serviceUrl, final File attachment) {
        try {
            return sendRequestToJIRA(appLinkName, serviceUrl, JiraRequestType.create(null, Request.MethodType.POST, null, 0, 0), new ApplicationLinkRequestCallback() {
                @Override
                public void prepare(ApplicationLinkRequest request) {
                    // The X-Atlassian-Token "nocheck" header asks Jira to skip its token check for
                    // this multipart post.
                    request.addHeader("X-Atlassian-Token", "nocheck");
                    // Sends a single part whose form field name is "file".
                    request.setFiles(Collections.nCopies(1, new RequestFilePart(attachment, "file")));
                }
            });
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Error communicating with service through applink '" + appLinkName + "' uploading file to " +
                    serviceUrl + ", " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same upload as uploadFile, but to the issue's attachments path. issueKey is inserted as
     * given, neither uppercased nor URL-encoded.
     */
    public String uploadAttachment(String appLinkName, String issueKey, final File attachment) {
        try {
            final String api = "/rest/api/latest/issue/" + issueKey + "/attachments";
            return sendRequestToJIRA(appLinkName, api, JiraRequestType.create(null, Request.MethodType.POST, null, 0, 0), new ApplicationLinkRequestCallback() {
                @Override
                public void prepare(ApplicationLinkRequest request) {
                    request.addHeader("X-Atlassian-Token", "nocheck");
                    request.setFiles(Collections.nCopies(1, new RequestFilePart(attachment, "file")));
                }
            });
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Error communicating with service through applink '" + appLinkName + "' uploading attachment to " +
                    issueKey + ", " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses and reserialises the JSON first, so malformed input fails with
     * IllegalArgumentException before any request is sent. The POST goes through
     * sendRequestToService with a null method, which means POST. Watchers are added only when a
     * response body came back, and their failures are only logged. A null response yields ""
     * instead of a key.
     */
    public String createIssue(String appLinkName, String json, Collection<Participant> watchers) throws JiraStorageException {
        final String url = "/rest/api/latest/issue/";

        try {
            String preparedJSON = new JSONObject(json).toString();
            String result = sendRequestToService(appLinkName, url, preparedJSON);
            if (result != null) {
                String issueKey = new JSONObject(result).getString("key");
                addWatchers(appLinkName, watchers, issueKey);
            }
            return result == null ? "" : new JSONObject(result).getString("key");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not prepare JSON: '" + json + "'. Invalid format. " + e.getMessage(), e);
        }

    }

    /**
     * Sends one POST per watcher whose body is the user name as a JSON string literal; for a user
     * named user1 the body is "\"user1\"". Each failure, even an Error, is logged and the loop
     * moves on to the next watcher.
     */
    public void addWatchers(String appLinkName, Collection<Participant> watchers, String issueKey) {
        if (watchers != null && !watchers.isEmpty()) {
            for (Participant watcher : watchers) {

                try {
                    sendRequestToService(appLinkName, "/rest/api/latest/issue/" + issueKey + "/watchers", "\"" + watcher.getConfluenceUser().getName() + "\"");
                } catch (Throwable e) {
                    ConfiLogger.logWarn("Adding watcher " + watcher.getConfluenceUser().getName() + " to Jira issue with the key = " +
                            issueKey + " has failed. Reason reported: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Sends a PUT to the uppercased issue key, then adds watchers using issueKey exactly as passed
     * in. If the response body has no "key" or is not JSON, for example an empty body, the inner
     * catch returns the issueKey passed in. A null response still returns "".
     */
    public String updateIssue(String appLinkName, String json, String issueKey, Collection<Participant> watchers) throws JiraStorageException {
        try {
            String preparedJSON = new JSONObject(json).toString();
            String result = sendRequestToService(appLinkName, "/rest/api/latest/issue/" + issueKey.toUpperCase(), preparedJSON, Request.MethodType.PUT);
            if (result != null) {
                addWatchers(appLinkName, watchers, issueKey);
            }
            try {
                return result == null ? "" : new JSONObject(result).getString("key");
            } catch (JSONException e) {
                return issueKey;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not prepare JSON (" + e.getMessage() + "): '" + json + "'", e);
        }
    }

    /**
     * Returns only links of the Jira application type.
     */
    public Iterable<ApplicationLink> lookupJiraAppLinks() {
        return appLinkService.getApplicationLinks(JiraApplicationType.class);
    }

    /**
     * Returns links of every type; lookupAppLink matches names against this full list.
     */
    public Iterable<ApplicationLink> lookupAllAppLinks() {
        return appLinkService.getApplicationLinks();
    }

    /**
     * Passes a caller-chosen verb and body through to sendRequestToService. A null body becomes
     * "". A blank or unknown verb becomes null and is sent as POST. The body is attached only for
     * POST, PUT or null methods, so GET or DELETE content is dropped.
     */
    public String sendRequestToAppLinkService(String appLinkName, String serviceUrl,
                                              String method, String content) throws JiraStorageException {
        return sendRequestToService(appLinkName, serviceUrl, content == null ? "" : content, getMethod(method));
    }

    /**
     * Lookup is case-insensitive on input because the name is lowercased, and the map keys are
     * lowercase. For example, "PUT" maps to PUT.
     */
    private Request.MethodType getMethod(String method) {
        if (StringUtils.isBlank(method)) {
            return null;
        }
        return httpMethods.get(method.toLowerCase());
    }

    /**
     * Creates an Insight object from a JSON body, reparsed first so bad input fails before the
     * request. The numeric "id" of the response is returned as text, or "" when the response is
     * null.
     */
    public String createInsightObject(String appLinkName, String json) throws JiraStorageException {
        final String url = "/rest/insight/1.0/object/create";

        try {
            String preparedJSON = new JSONObject(json).toString();
            String result = sendRequestToService(appLinkName, url, preparedJSON);
            return result == null ? "" :
                    String.valueOf(new JSONObject(result).getInt("id"));

        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not prepare JSON: '" + json + "'. Invalid format. " + e.getMessage(), e);
        }

    }

    public InsightObject getInsightObject(String appLinkName, String id) throws JiraStorageException {
        return InsightObject.toInsightObject(id, getInsightObjectJSON(appLinkName, id));
    }

    /**
     * Requests one page of an IQL query. page and limit go into the query string as given, and
     * only the IQL text is URL-encoded. An encoding failure becomes a DATA error.
     */
    public String getInsightObjectsJSON(String appLinkName, String iql, int page, int limit) throws JiraStorageException {
        try {
            return sendRequestToJIRA(appLinkName, "/rest/insight/1.0/iql/objects?page=" + page + "&resultPerPage=" + limit +
                    "&iql=" + URLEncoder.encode(iql, "UTF-8"), InsightRequestType.createDefault());
        } catch (UnsupportedEncodingException e) {
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Builds the IQL "objectTypeId=" followed by objectType unchanged. getInsightObjectsJSON then
     * encodes the whole expression.
     */
    public String getInsightObjectsJSONByObjectType(String appLinkName, String objectType, int page, int limit) throws JiraStorageException {
        return getInsightObjectsJSON(appLinkName, "objectTypeId=" + objectType, page, limit);
    }

    /**
     * A blank id returns "" without a request. Otherwise the id is uppercased and URL-encoded into
     * the object path.
     */
    public String getInsightObjectJSON(String appLinkName, String id) throws JiraStorageException {
        if (StringUtils.isBlank(id)) {
            return "";
        }
        try {
            return sendRequestToJIRA(appLinkName, "/rest/insight/1.0/object/" + URLEncoder.encode(id.toUpperCase(), "UTF-8"), InsightRequestType.createDefault());
        } catch (UnsupportedEncodingException e) {
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Loads all objects of a type with 1-based page numbers, unlike getIssues, which uses an
     * offset. The loop stops on a blank response, an empty or short page, or a totalFilterCount
     * equal to page * limit. Example with limit 100 and count 200: page 1 returns 100 and 200 is
     * not 100, so it continues; page 2 returns 100 and 200 equals 2 * 100, so it stops. Unlike
     * getIssues, a response without a count does not end a full page.
     */
    public List<InsightObject> getInsightObjectsByObjectType(String appLinkName, String objectType) throws JiraStorageException {
        List<InsightObject> result = new ArrayList<>();

        int page = 1;
        int limitPerPage = confiFormsSettingsManager == null ? 100 : confiFormsSettingsManager.getMaxInsightObjectsPerRequest();
        boolean isLastPage = false;
        while (!isLastPage) {
            String issuesJSON = getInsightObjectsJSONByObjectType(appLinkName, objectType, page, limitPerPage);
            if (StringUtils.isNotBlank(issuesJSON)) {
                JSONObject jsonObject = new JSONObject(issuesJSON);
                JSONArray ioObjects = jsonObject.getJSONArray("objectEntries");
                ConfiLogger.log("Load insight objects by schema = " + objectType + " has returned " + ioObjects.length() + " objects");
                for (int i = 0; i < ioObjects.length(); i++) {
                    JSONObject ioJSON = ioObjects.optJSONObject(i);
                    // Each entry's integer "id" becomes the object id as text, and the entry's
                    // full JSON is kept alongside it.
                    result.add(InsightObject.toInsightObject(String.valueOf(ioJSON.getInt("id")), ioJSON.toString()));
                }
                if (ioObjects.isEmpty() || ioObjects.length() < limitPerPage) {
                    isLastPage = true;
                }
                if (!isLastPage) {
                    if (jsonObject.has("totalFilterCount")) {
                        int total = jsonObject.getInt("totalFilterCount");
                        if (total == page * limitPerPage) {
                            isLastPage = true;
                        }
                    }
                }
            } else {
                isLastPage = true;
            }
            page++;
        }
        ConfiLogger.log("Loaded insight objects. Count =" + result.size());
        return result;
    }

    /**
     * Target for Gson in getIssuesCount. Gson fills the fields by matching names in the search
     * response.
     */
    public static class RetCounts {
        int end, total;
    }


    /**
     * Convenience overload with no request callback, so the built-in JQL body and header logic
     * applies.
     */
    public String sendRequestToJIRA(String appLinkName, String preUrl, JiraRequestType requestType) throws JiraStorageException {
        return sendRequestToJIRA(appLinkName, preUrl, requestType, null);
    }

    /**
     * Resolves the link, appends preUrl to its RPC URL, defaults the method to GET, and optionally
     * adds query parameters or a JQL JSON body. It then sends an authenticated request with
     * timeouts and returns the body, or "" when none was captured. Failures are unwrapped and
     * rethrown as JiraStorageException: credentials problems as CREDENTIALS with the authorization
     * URI, existing JiraStorageExceptions unchanged, and anything else as DATA. The elapsed time
     * is logged in the finally block on every path.
     */
    public String sendRequestToJIRA(String appLinkName, String preUrl, JiraRequestType requestType, final ApplicationLinkRequestCallback requestCallback) throws JiraStorageException {
        String jql = requestType.getJql();
        if (StringUtils.isNotBlank(jql)) {
            ConfiLogger.log("Requesting: " + jql + " from " + preUrl + " using applink = " + appLinkName);
        } else {
            ConfiLogger.log("Requesting: " + preUrl + " using applink = " + appLinkName);
        }
        long start = System.currentTimeMillis();
        String response;
        try {
            ApplicationLink appLink = lookupAppLink(appLinkName);
            if (appLink == null) {
                // Thrown outside the inner try, so it reaches the caller directly with the CONFIG
                // type set by the one-argument constructor. This happens only when neither the
                // named link nor a primary Jira link exists.
                throw new JiraStorageException("Could not find Jira application link by given name: '" + GeneralUtils.unnullify(appLinkName) + "'");
            }
            String url = normalizeUrl(appLink.getRpcUrl()) + preUrl;

            final ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();

            ConfiLogger.log("Authentication factory has been created.");
            try {
                Request.MethodType methodType = requestType.getMethodType();
                if (methodType == null)
                    methodType = Request.MethodType.GET;

                // For GET requests marked as going to Jira, query parameters are appended. Example
                // with blank JQL, maxResults 50, startAt 0, no fields and a URL without "?": the
                // URL gets "?maxResults=50&validateQuery=false&startAt=0".
                if (Request.MethodType.GET.equals(methodType) && requestType.isToJira()) {
                    url += (StringUtils.isNotBlank(jql) ? "jql=" + URLEncoder.encode(jql, "UTF-8") : "") +
                            (requestType.getMaxResults() > 0 ? (StringUtils.isBlank(jql) && !url.contains("?") ? "?" : "&")
                                    + "maxResults=" + requestType.getMaxResults() : "") + "&validateQuery=false"
                            + "&startAt=" + requestType.getStartAt() + (requestType.hasFields() ? "&fields=" + getAsFieldsParameter(requestType.getFields(), "&") : "");


                }


                ApplicationLinkRequest request = requestFactory.createRequest(methodType, url);
                // An anonymous handler can capture only effectively final locals, so it writes the
                // body into this one-element array, which is read after execute returns.
                final String[] respStrHolder = new String[1];


                request.setConnectionTimeout(30 * 1000);
                request.setSoTimeout(TIMEOUT);

                // A callback takes over request setup completely. Uploads therefore get no JSON
                // body and no application/json Content-Type from this method.
                if (requestCallback != null) {
                    requestCallback.prepare(request);
                } else {
                    // Builds the search body only when JQL is present and the method is POST or
                    // PUT. The body carries jql, validateQuery false, maxResults and startAt, plus
                    // a fields array when fields are set. For example, getIssues with limit 250
                    // sends maxResults 250 and startAt 0 on its first page.
                    if (jql != null && (Request.MethodType.POST.equals(methodType) || Request.MethodType.PUT.equals(methodType))) {
                        JSONObject jiraRequest = new JSONObject()
                                .put("jql", jql)
                                .put("validateQuery", false)
                                .put("maxResults", requestType.getMaxResults())
                                .put("startAt", requestType.getStartAt());

                        if (requestType.hasFields()) {
                            JSONArray fields = new JSONArray();
                            for (String field : requestType.getFields()) {
                                fields.put(field);
                            }

                            jiraRequest.put("fields", fields);
                        }
                        String json = jiraRequest.toString();
                        request.setRequestBody(json);
                        request.setEntity(json);

                        request.setHeader("Content-Type", "application/json");
                    }

                    // GET requests also declare a JSON content type.
                    if (Request.MethodType.GET.equals(methodType)) {
                        request.setHeader("Content-Type", "application/json");
                    }
                }

                request.execute(new ApplicationLinkResponseHandler<Object>() {
                    @Override
                    public Object handle(Response resp) throws ResponseException {
                        try {

                            // The trusted-application status header is checked before the HTTP
                            // status, so a trust failure is reported as UNTRUSTED rather than by
                            // status code.
                            if ("ERROR".equals(resp.getHeader("X-Seraph-Trusted-App-Status"))) {
                                String taError = resp.getHeader("X-Seraph-Trusted-App-Error");
                                throw new JiraStorageException(taError, JiraStorageException.Type.UNTRUSTED);
                            }

                            // JiraStorageException extends IOException, so both this throw and the
                            // UNTRUSTED one are caught below and wrapped in a ResponseException.
                            // The outer catch unwraps the cause again, so the original type
                            // reaches the caller.
                            checkForErrors(resp.isSuccessful(), resp.getStatusCode(), resp.getStatusText(), resp.getResponseBodyAsString());
                            respStrHolder[0] = resp.getResponseBodyAsString();
                            return null;
                        } catch (IOException e) {
                            String responseBodyAsString = "";
                            try {
                                responseBodyAsString = resp.getResponseBodyAsString();
                            } catch (ResponseException e1) {
                                /*do nothing*/
                            }
                            // Wraps the failure with the cause's message and any readable response
                            // body. A failure to read the body leaves that part empty.
                            throw new ResponseException("Error communicating with Jira service: " + e.getMessage() + (e.getCause() != null ? GeneralUtils.unnullify(e.getCause().getMessage()) : "") + " " + responseBodyAsString, e);
                        }
                    }

                    @Override
                    public Object credentialsRequired(final Response response) throws ResponseException {
                        // Wraps CredentialsRequiredException so the outer catch can detect it as
                        // the cause and attach the authorization URI.
                        throw new ResponseException(new CredentialsRequiredException(requestFactory, ""));
                    }
                });
                // Read calls therefore return "" rather than null when no body was captured;
                // sendRequestToService does not do this.
                response = respStrHolder[0] == null ? "" : respStrHolder[0];
            } catch (Exception e) {
                // Unwraps exactly one level, and only for ResponseException, to reach the
                // exception raised inside the handler.
                Throwable t = e instanceof ResponseException && e.getCause() != null ? e.getCause() : e;
                if (t instanceof CredentialsRequiredException) {
                    throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, jql, ((CredentialsRequiredException) t).getAuthorisationURI());
                } else if (t instanceof JiraStorageException) {
                    throw (JiraStorageException) t;
                } else {
                    throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, jql);
                }
            }
        } finally {
            ConfiLogger.log("Jira request has finished in " + (System.currentTimeMillis() - start) + " ms");
        }
        return response;
    }

    /**
     * Convenience overload with a null method, which sendRequestToService sends as POST.
     */
    public String sendRequestToService(String appLinkName, String preUrl, String json) throws JiraStorageException {
        return sendRequestToService(appLinkName, preUrl, json, null);
    }

    /**
     * Sends a body, usually JSON, with the given method (POST when null), adding Content-Type
     * application/json unless a header is already set. Unlike sendRequestToJIRA, it returns the
     * captured body as is, which may be null; createIssue and updateIssue check for that. In the
     * exceptions it builds, the jql slot holds the request body.
     */
    public String sendRequestToService(String appLinkName, String preUrl, String json, Request.MethodType methodType) throws JiraStorageException {
        ApplicationLink appLink = lookupAppLink(appLinkName);
        // Checked before the try, so this CONFIG error reaches the caller unwrapped.
        if (appLink == null) {
            throw new JiraStorageException("Could not find Jira application link by given name: '" + GeneralUtils.unnullify(appLinkName) + "'");
        }
        String url = normalizeUrl(appLink.getRpcUrl()) + preUrl;

        ConfiLogger.log("About to send request to: " + url);
        final ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
        try {
            ApplicationLinkRequest request = requestFactory.createRequest(methodType == null ? Request.MethodType.POST : methodType, url);

            // A body is attached only when it is non-blank and the method is POST, PUT or null
            // (null also means POST here).
            if (StringUtils.isNotBlank(json) && (Request.MethodType.POST.equals(methodType) || methodType == null || Request.MethodType.PUT.equals(methodType))) {
                request.setRequestBody(json);
                request.setEntity(json);
            }
            final String[] respStrHolder = new String[1];

            request.setConnectionTimeout(30 * 1000);
            request.setSoTimeout(TIMEOUT);

            if (!request.getHeaders().containsKey("Content-Type")) {
                request.setHeader("Content-Type", "application/json");
            }

            request.execute(new ApplicationLinkResponseHandler<Object>() {
                @Override
                public Object handle(Response resp) throws ResponseException {
                    try {

                        if ("ERROR".equals(resp.getHeader("X-Seraph-Trusted-App-Status"))) {
                            String taError = resp.getHeader("X-Seraph-Trusted-App-Error");
                            throw new JiraStorageException(taError, JiraStorageException.Type.UNTRUSTED);
                        }


                        // Same wrapping as in sendRequestToJIRA: a JiraStorageException thrown
                        // here is caught as an IOException, wrapped, and restored from the cause
                        // in the ResponseException catch below.
                        checkForErrors(resp.isSuccessful(), resp.getStatusCode(), resp.getStatusText(), resp.getResponseBodyAsString());
                        respStrHolder[0] = resp.getResponseBodyAsString();
                        ConfiLogger.logInfo("Response from Jira: '" + respStrHolder[0] + "', status text = " + resp.getStatusText());
                        return null;
                    } catch (IOException e) {
                        String responseBodyAsString = "";
                        try {
                            responseBodyAsString = resp.getResponseBodyAsString();
                        } catch (ResponseException e1) {
                            // This log appears only when reading the body also fails; in that case
                            // responseBodyAsString is still "".
                            ConfiLogger.logWarnOnDebug("Cannot get the response from '" + preUrl + "', " + e.getMessage()+ ", status text = " + resp.getStatusText() + ", response = " + responseBodyAsString, e);
                        }
                        throw new ResponseException("Error communicating with Jira (url='" + preUrl + "')," + e.getMessage() + " " + resp.getStatusText() + " " + responseBodyAsString, e);
                    }
                }

                @Override
                public Object credentialsRequired(final Response response) throws ResponseException {
                    throw new ResponseException(new CredentialsRequiredException(requestFactory, ""));
                }
            });
            return respStrHolder[0];
        } catch (ResponseException e) {
            // The cause is the exception raised inside the handler, or the
            // CredentialsRequiredException wrapped in credentialsRequired.
            Throwable t = e.getCause();
            ConfiLogger.logWarn("Cannot get the response from '" + preUrl + "', " + e.getMessage()+ ", cause = " + t + (t != null ? ", message = " + t.getMessage() : ""), e);
            if (t instanceof CredentialsRequiredException) {
                throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, json, ((CredentialsRequiredException) t).getAuthorisationURI());
            } else if (t instanceof JiraStorageException) {
                throw (JiraStorageException) t;
            } else {
                throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, json);
            }
        } catch (Exception e) {
            if (e instanceof CredentialsRequiredException) {
                throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, json, ((CredentialsRequiredException) e).getAuthorisationURI());
            } else {
                throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, json);
            }
        }
    }

    /**
     * Matches the name exactly and case-sensitively against links of every type and returns the
     * first match. A blank or unmatched name falls back to the primary Jira link, which may be
     * null. An unknown name therefore silently targets the primary link when one exists.
     */
    ApplicationLink lookupAppLink(String appLinkName) {
        if (StringUtils.isNotBlank(appLinkName)) {
            Iterable<ApplicationLink> applicationLinks = lookupAllAppLinks();
            if (applicationLinks != null) {
                for (ApplicationLink applicationLink : applicationLinks) {
                    if (appLinkName.equals(applicationLink.getName())) {
                        return applicationLink;
                    }
                }
            }
        }
        return getPrimaryJiraLink();
    }

    private ApplicationLink getPrimaryJiraLink() {
        return appLinkService.getPrimaryApplicationLink(JiraApplicationType.class);
    }

    /**
     * Does nothing for successful responses. 403, 401, 400 and 415 map to FORBIDDEN, UNAUTHORIZED,
     * BAD_REQUEST and CONFIG. Every other failure reaches the final throw, whose two-argument
     * constructor sets CONFIG. For example, 404 gives "Status: 404 with message: ... and response:
     * '...'". The status code is stored in each case.
     */
    void checkForErrors(boolean success, int status, String statusMessage, String response) throws IOException {
        if (!success) {
            ConfiLogger.log("Response from Jira. Error status: " + status + ", message: '" + statusMessage + "' with response: '" + response + "'");
            if (status == 403) {
                throw new JiraStorageException(status, "Forbidden. " + statusMessage, JiraStorageException.Type.FORBIDDEN);
            } else if (status == 401) {
                throw new JiraStorageException(status, statusMessage, JiraStorageException.Type.UNAUTHORIZED);
            } else if (status == 400) {
                throw new JiraStorageException(status, statusMessage, JiraStorageException.Type.BAD_REQUEST);
            } else if (status == 415) {
                throw new JiraStorageException(status, "Unsupported media type (HTTP error code 415)" + GeneralUtils.unnullify(statusMessage), JiraStorageException.Type.CONFIG);
            }
            throw new JiraStorageException(status, "Status: " + status + " with message: " + statusMessage + " and response: '" + response + "'");
        }
    }


    /**
     * IOException subclass that carries a failure Type plus, depending on the constructor, the
     * HTTP status, target URL, JQL or request body, and an authorization URI. Constructors without
     * a Type argument set CONFIG, and statusCode stays 0 when none is given.
     */
    public static class JiraStorageException extends IOException {
        private int statusCode;
        private String url, jql;
        private URI authURI;

        public boolean isCredentialsRequired() {
            return Type.CREDENTIALS.equals(type);
        }

        public boolean isUnauthorized() {
            return Type.UNAUTHORIZED.equals(type);
        }

        public boolean isForbidden() {
            return Type.FORBIDDEN.equals(type);
        }

        public boolean isBadRequest() {
            return Type.BAD_REQUEST.equals(type);
        }


        /**
         * getIssuesJSON uses CREDENTIALS to decide which failures may not be silenced, and the is*
         * helpers each test one value.
         */
        public enum Type {UNTRUSTED, UNAUTHORIZED, MALFORMED_URL, DATA, CONFIG, CREDENTIALS, FORBIDDEN, BAD_REQUEST}

        ;

        private final Type type;

        public JiraStorageException(int statusCode, Type type) {
            this.type = type;
            this.statusCode = statusCode;
        }

        public JiraStorageException(int statusCode, String message) {
            super(message);
            type = Type.CONFIG;
            this.statusCode = statusCode;
        }

        public JiraStorageException(String message) {
            super(message);
            type = Type.CONFIG;
        }

        public JiraStorageException(String message, Type type) {
            super(message);
            this.type = type;
        }

        public JiraStorageException(int statusCode, String message, Type type) {
            super(message);
            this.type = type;
            this.statusCode = statusCode;
        }

        public JiraStorageException(int statusCode, String message, Throwable throwable, Type type) {
            super(message, throwable);
            this.type = type;
            this.statusCode = statusCode;
        }

        public JiraStorageException(Throwable throwable, Type type) {
            super(throwable);
            this.type = type;
        }

        public JiraStorageException(Throwable e, Type type, String url, String jql) {
            super(e);
            this.type = type;
            this.url = url;
            this.jql = jql;
        }

        /**
         * Used for CREDENTIALS failures; authURI comes from
         * CredentialsRequiredException.getAuthorisationURI.
         */
        public JiraStorageException(Throwable e, Type type, String url, String jql, URI authURI) {
            super(e);
            this.type = type;
            this.url = url;
            this.jql = jql;
            this.authURI = authURI;
        }

        public String getJql() {
            return jql;
        }

        public Type getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public URI getAuthURI() {
            return authURI;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Includes url, jql (or request body) and authURI as well as the message, so a logged
         * exception shows the failing request.
         */
        @Override
        public String toString() {
            return "JiraStorageException{" +
                    "statusCode=" + statusCode +
                    ", message=" + getMessage() +
                    ", isUnauthorized=" + isUnauthorized() +
                    ", isForbidden=" + isForbidden() +
                    ", isBadRequest=" + isBadRequest() +
                    ", url='" + url + '\'' +
                    ", jql='" + jql + '\'' +
                    ", authURI=" + authURI +
                    ", type=" + type +
                    '}';
        }
    }

    /**
     * Hook run after the timeouts are set and before execute. When given, sendRequestToJIRA skips
     * its own body and Content-Type setup, so the callback must set whatever the endpoint needs.
     */
    public static interface ApplicationLinkRequestCallback {
        void prepare(ApplicationLinkRequest request);
    }
}
