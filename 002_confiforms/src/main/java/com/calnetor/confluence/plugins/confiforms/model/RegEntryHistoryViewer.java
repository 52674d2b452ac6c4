/*
 * Groups a flat list of history records by field name, then by entry id within each field, and
 * builds one FieldTooltip for each field and entry pair. Both levels use LinkedHashMap, so
 * tooltips follow the order in which fields and entries first appear in the input. EMPTY is a
 * shared instance with no changes, no format manager and no definitions.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base object to show history changes.
 */
public class RegEntryHistoryViewer {
    public static final RegEntryHistoryViewer EMPTY = new RegEntryHistoryViewer(Collections.<RegEntryHistory>emptyList(), null,
            Collections.<RegEntryDef>emptyList());

    /**
     * Maps a field name to its records in input order; it is filled only by the constructor.
     */
    private final Map<String, List<RegEntryHistory>> changesByField = new LinkedHashMap<>();
    private final FormatSettingsManager formatSettingsManager;
    private final List<RegEntryDef> entryDefs;

    public RegEntryHistoryViewer(List<RegEntryHistory> changes,
                                 FormatSettingsManager formatSettingsManager, List<RegEntryDef> entryDefs) {
        // The changes list must be non-null, since isEmpty is called on it directly.
        if (!changes.isEmpty()) {
            for (RegEntryHistory change : changes) {
                // Gets the existing list or creates one. Putting an existing key again keeps that
                // key's original position in the LinkedHashMap.
                List<RegEntryHistory> fieldValueChanges = changesByField.containsKey(change.getFieldName()) ?
                        changesByField.get(change.getFieldName()) : new ArrayList<RegEntryHistory>();
                fieldValueChanges.add(change);
                changesByField.put(change.getFieldName(), fieldValueChanges);
            }
        }
        this.formatSettingsManager = formatSettingsManager;
        this.entryDefs = entryDefs;
    }

    /**
     * Returns the map's live key view, so removing a name from it also removes that field's
     * changes.
     */
    public Set<String> getFieldNames() {
        return changesByField.keySet();
    }

    /**
     * Input records (a,e1),(b,e1),(a,e2) produce tooltips for a/e1, a/e2 and b/e1, in that order.
     * The definition lookup runs again for each entry.
     */
    public List<FieldTooltip> getFieldsTooltips() {
        List<FieldTooltip> tooltips = new ArrayList<>();
        for (String fieldName : getFieldNames()) {
            Map<String, List<RegEntryHistory>> byEntryId = groupByEntryId(getChangesByFieldName(fieldName));
            for (Map.Entry<String, List<RegEntryHistory>> entry : byEntryId.entrySet()) {
                tooltips.add(new FieldTooltip(entry.getKey(), fieldName, entry.getValue(), formatSettingsManager,
                        getRegEntryDef(entryDefs, fieldName)));
            }
        }
        return tooltips;
    }

    /**
     * Returns the first definition whose name equals the field name, or null when none matches. A
     * null result makes each tooltip show bracketed raw values.
     */
    private RegEntryDef getRegEntryDef(List<RegEntryDef> entryDefs, String fieldName) {
        for (RegEntryDef def : entryDefs) {
            if (def.getName().equals(fieldName)) {
                return def;
            }
        }
        return null;
    }

    private Map<String, List<RegEntryHistory>> groupByEntryId(List<RegEntryHistory> byFieldName) {
        Map<String, List<RegEntryHistory>> grouped = new LinkedHashMap<>();
        for (RegEntryHistory change : byFieldName) {
            List<RegEntryHistory> fieldValueChanges = grouped.containsKey(change.getRegEntryId()) ?
                    grouped.get(change.getRegEntryId()) : new ArrayList<RegEntryHistory>();
            fieldValueChanges.add(change);
            grouped.put(change.getRegEntryId(), fieldValueChanges);
        }
        return grouped;
    }

    /**
     * Returns the internal list itself, not a copy, or null for a field name that has no changes.
     */
    public List<RegEntryHistory> getChangesByFieldName(String fieldName) {
        return changesByField.get(fieldName);
    }

}
