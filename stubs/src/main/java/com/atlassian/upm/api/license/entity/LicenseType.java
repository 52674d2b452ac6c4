// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEVELOPER, EVALUATION, OPEN_SOURCE, PERSONAL, STARTER
}
