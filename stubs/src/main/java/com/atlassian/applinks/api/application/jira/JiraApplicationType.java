// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

public class JiraApplicationType extends ApplicationType {
}
