package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.sal.api.net.Request.MethodType;

/**
 * A GET to the Insight REST API: the URL is sent as given, without the Jira search parameters.
 */
public class InsightRequestType extends JiraRequestType {

    InsightRequestType() {
        super(null, MethodType.GET, null, 0, 0);
    }

    public static InsightRequestType createDefault() {
        return new InsightRequestType();
    }

    @Override
    public boolean isToJira() {
        return false;
    }
}
