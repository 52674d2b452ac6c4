// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app.gateway;

/** The details of a migration: its id, name and the cloud site it goes to. */
public class MigrationDetailsV1 {
    private final String migrationId;
    private final String name;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String name, String cloudUrl) {
        this.migrationId = migrationId;
        this.name = name;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getName() {
        return name;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
