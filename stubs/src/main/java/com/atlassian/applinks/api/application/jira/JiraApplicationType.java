// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api.application.jira;

/** The type of an application link to Jira. */
public class JiraApplicationType {
}
