package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One issue type of a project with the fields of its create screen (in the order Jira lists them)
 * and, for a service desk, the request types built on it. Identity is the issue type id alone.
 */
public class JiraIssueTypeMeta {
    private final String id;
    private final String name;
    private final Set<JiraFieldMeta> jiraFieldMetaSet = new LinkedHashSet<>();
    private final Set<JiraServiceDeskRequestTypeMeta> requestTypeOptions = new LinkedHashSet<>();

    public JiraIssueTypeMeta(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<JiraFieldMeta> getJiraFieldMetaSet() {
        return jiraFieldMetaSet;
    }

    /** A field with a code already present is not added again. */
    public void add(JiraFieldMeta jiraFieldMeta) {
        jiraFieldMetaSet.add(jiraFieldMeta);
    }

    public void addRequestTypeOption(JiraServiceDeskRequestTypeMeta requestTypeMeta) {
        requestTypeOptions.add(requestTypeMeta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraIssueTypeMeta && String.valueOf(id).equals(String.valueOf(((JiraIssueTypeMeta) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return "JiraIssueTypeMeta{id='" + id + "', name='" + name + "', fields=" + jiraFieldMetaSet + ", requestTypes=" + requestTypeOptions + '}';
    }
}
