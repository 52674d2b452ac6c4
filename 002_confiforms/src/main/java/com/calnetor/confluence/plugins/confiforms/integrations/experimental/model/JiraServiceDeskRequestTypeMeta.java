package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

/**
 * A service desk request type: its id, name and the id of the issue type it creates.
 */
public class JiraServiceDeskRequestTypeMeta {
    private final String id;
    private final String name;
    private final String issueTypeId;

    public JiraServiceDeskRequestTypeMeta(String id, String name, String issueTypeId) {
        this.id = id;
        this.name = name;
        this.issueTypeId = issueTypeId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    @Override
    public String toString() {
        return "JiraServiceDeskRequestTypeMeta{id='" + id + "', name='" + name + "', issueTypeId='" + issueTypeId + "'}";
    }
}
