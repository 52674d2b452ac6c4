package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.List;
import java.util.Set;

/** A field whose values are Jira issue keys, loaded through an application link. */
public interface JiraIssueLoadingDef {
    List<JiraIssue> loadIssues(String keys);

    /** The issue fields to load; empty for Jira's default set. */
    Set<String> getLimitFields();

    void setFatalFailureOnLoad(boolean fatalFailureOnLoad);

    boolean isFatalFailureOnLoad();
}
