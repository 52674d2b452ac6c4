package com.calnetor.confluence.plugins.confiforms.model;

/**
 * A field's data source: the id of a database configuration and the SQL (or the id of a saved
 * query) that gives its options.
 */
public class DbConnReference {
    private final String dbConfigId;
    private final String sql;

    private DbConnReference(String dbConfigId, String sql) {
        this.dbConfigId = dbConfigId;
        this.sql = sql;
    }

    public static DbConnReference create(String dbConfigId, String sql) {
        return new DbConnReference(dbConfigId, sql);
    }

    public String getDbConfigId() {
        return dbConfigId;
    }

    public String getSql() {
        return sql;
    }
}
