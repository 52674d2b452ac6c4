/*
 * Holds Jira metadata for one project: its key and name, an insertion-ordered set of issue types
 * with their field metadata, plus a service desk id and source details. Lookups walk the
 * issue-type set, match an issue type by id or name, and split its fields into required and
 * optional sets using each field's isRequired flag. setRequestTypes must run after the issue types
 * are loaded, because it only attaches request types to issue types already in the set. Equality
 * and hashing use the project key alone, so a set of these objects holds one entry per key.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JiraProjectMeta {

    /**
     * Shared instance built by the single-argument constructor, so its name is null and its
     * issue-type set starts empty; its fields stay mutable, so any change is seen through every
     * reference to EMPTY.
     */
    public static final JiraProjectMeta EMPTY = new JiraProjectMeta("");

    private String projectKey;
    private String projectName;
    /**
     * LinkedHashSet keeps issue types in insertion order for the lookups below; a set passed to
     * the setter replaces it, and that ordering guarantee goes with it.
     */
    private Set<JiraIssueTypeMeta> jiraIssueTypesMetaSet = new LinkedHashSet<>();
    /**
     * Stays 0 unless set; isServiceDesk treats only positive values as a service desk.
     */
    private long serviceDeskId;
    private String sourceType;
    private String source;

    public JiraProjectMeta(String projectKey, String projectName) {
        this.projectKey = projectKey;
        this.projectName = projectName;
    }

    public JiraProjectMeta(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Set<JiraIssueTypeMeta> getJiraIssueTypesMetaSet() {
        return jiraIssueTypesMetaSet;
    }

    public void setJiraIssueTypesMetaSet(Set<JiraIssueTypeMeta> jiraIssueTypesMetaSet) {
        this.jiraIssueTypesMetaSet = jiraIssueTypesMetaSet;
    }

    public static Set<JiraFieldMeta> getJiraMandatoryFields(JiraProjectMeta jiraProjectMeta, String issueType) {
        return jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType);
    }

    public static Set<JiraFieldMeta> getJiraNonMandatoryFields(JiraProjectMeta jiraProjectMeta, String issueType) {
        return jiraProjectMeta.getJiraNonMandatoryFieldsByIssueType(issueType);
    }

    /**
     * Returns the fields of the first project whose key equals projectKey, or a new empty set
     * rather than null when none matches; each element's key must be non-null because equals is
     * called on it.
     */
    public static Set<JiraFieldMeta> getJiraMandatoryFields(Set<JiraProjectMeta> jiraProjectMetas, String projectKey, String issueType) {
        for (JiraProjectMeta jiraProjectMeta : jiraProjectMetas) {
            if (jiraProjectMeta.getProjectKey().equals(projectKey)) {
                return jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType);
            }
        }
        return new HashSet<>();
    }

    /**
     * Merges required fields from every issue type whose id or name equals issueType, so the id
     * and the name of the same type give the same result; an unknown type yields an empty set.
     */
    public Set<JiraFieldMeta> getJiraMandatoryFieldsByIssueType(String issueType) {
        Set<JiraFieldMeta> jiraFieldMetas = new HashSet<>();
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (jiraFieldMeta.isRequired()) {
                        jiraFieldMetas.add(jiraFieldMeta);
                    }
                }
            }
        }
        return jiraFieldMetas;
    }

    /**
     * Mirror of the method above that keeps only fields whose isRequired is false, so together the
     * two calls split a matched issue type's fields between them.
     */
    public Set<JiraFieldMeta> getJiraNonMandatoryFieldsByIssueType(String issueType) {
        Set<JiraFieldMeta> jiraFieldMetas = new HashSet<>();
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (!jiraFieldMeta.isRequired()) {
                        jiraFieldMetas.add(jiraFieldMeta);
                    }
                }
            }
        }
        return jiraFieldMetas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JiraProjectMeta that = (JiraProjectMeta) o;

        // Only the key is compared, so two instances with the same key but different names or
        // issue types are equal; projectKey must be non-null here and in hashCode.
        return projectKey.equals(that.projectKey);

    }

    @Override
    public int hashCode() {
        return projectKey.hashCode();
    }

    public boolean isForProject(String projectKey) {
        return getProjectKey().equals(projectKey);
    }

    /**
     * Unlike the other lookups, this matches the issue type by id only, not by name; it returns
     * the first field whose code equals fieldId, or null when no issue type or field matches.
     */
    public JiraFieldMeta getJiraFieldMeta(String issueType, String fieldId) {
        for (JiraIssueTypeMeta jiraIssueTypeMeta : getJiraIssueTypesMetaSet()) {
            if (jiraIssueTypeMeta.getId().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (jiraFieldMeta.getCode().equals(fieldId)) {
                        return jiraFieldMeta;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "JiraProjectMeta{" +
                "projectKey='" + projectKey + '\'' +
                ", projectName='" + projectName + '\'' +
                ", jiraIssueTypesMetaSet=" + jiraIssueTypesMetaSet +
                '}';
    }

    /**
     * Not a plain setter and stores nothing itself: each request type is attached to every issue
     * type in the set whose id equals its issue type id, so issue types must be loaded first; a
     * null list does nothing.
     */
    public void setRequestTypes(List<JiraServiceDeskRequestTypeMeta> requestTypes) {
        if (requestTypes != null) {
            for (JiraServiceDeskRequestTypeMeta requestTypeMeta : requestTypes) {
                for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
                    if (requestTypeMeta.getIssueTypeId().equals(jiraIssueTypeMeta.getId())) {
                        jiraIssueTypeMeta.addRequestTypeOption(requestTypeMeta);
                    }
                }
            }
        }
    }

    public void setServiceDeskId(long serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }

    public long getServiceDeskId() {
        return serviceDeskId;
    }

    public boolean isServiceDesk() {
        return serviceDeskId > 0;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * The literal comes first, so a null sourceType gives false instead of throwing.
     */
    public boolean isAppLink() {
        return "applink".equals(sourceType);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Form-encodes source as UTF-8; for example a space becomes '+' and '/' becomes %2F.
     */
    public String getSourceEncoded() throws UnsupportedEncodingException {
        return URLEncoder.encode(source, "UTF-8");
    }

    /**
     * Stops at the first issue type that matches by id or name; an empty set gives false.
     */
    public boolean hasIssueType(String issueType) {
        boolean result = false;
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
