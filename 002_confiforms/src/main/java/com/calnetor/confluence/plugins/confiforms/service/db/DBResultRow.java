package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of a data source's query: column label to value. */
public class DBResultRow {
    private final Map<String, Object> columns;

    public DBResultRow(Map<String, Object> columns) {
        this.columns = columns;
    }

    /** The row as a record: each column becomes a field of that name (null: ""). */
    public RegEntry asRegEntry() {
        Map<String, String> values = new LinkedHashMap<>();
        columns.forEach((name, value) -> values.put(name, value == null ? "" : String.valueOf(value)));
        return RegEntry.createFromMap(values);
    }
}
