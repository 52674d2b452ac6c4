package com.calnetor.confluence.plugins.confiforms.util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Jira issue as loaded through an application link: key, link, summary, description, status
 * and the raw JSON for other fields. An issue made from a key alone is "not found".
 */
public class JiraIssue implements Serializable {
    private String key;
    private String link;
    private String title;
    private String description;
    private String status;
    private String raw;

    public static JiraIssue create(String key) {
        JiraIssue issue = new JiraIssue();
        issue.setKey(key);
        return issue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw == null ? null : raw.toString();
    }

    public JSONObject getRaw() {
        return raw == null ? null : new JSONObject(raw);
    }

    /** No JSON was loaded for the key. */
    public boolean isNotFound() {
        return raw == null;
    }

    /** A value of the raw JSON by a dotted path ("fields.issuetype.iconUrl"), else "". */
    public String getProperty(String path) {
        Object value = raw == null ? null : new JSONObject(raw).optQuery("/" + path.replace(".", "/"));
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    @Override
    public String toString() {
        return key;
    }
}
