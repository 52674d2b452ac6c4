package com.calnetor.confluence.plugins.confiforms.model;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * A copy of an entry that is being changed (by field rules, IFTTTs), which remembers the entry as
 * it was before, so that "_previousState" and hasChanged can compare the two.
 */
public class WorkingCopyRegEntry extends RegEntry {
    private RegEntry previousState;

    private WorkingCopyRegEntry(String id) {
        super(id);
    }

    /** A working copy of the entry (its fields copied); a null entry gives an empty working copy. */
    public static WorkingCopyRegEntry create(RegEntry regEntry) {
        WorkingCopyRegEntry copy = new WorkingCopyRegEntry(regEntry == null ? "" : regEntry.getId());
        if (regEntry != null) {
            copy.tempId = regEntry.getTempIdOrId();
            copy.recordId = regEntry.getRecordId();
            copy.ownedBy = regEntry.getOwnedBy();
            copy.createdBy = regEntry.getCreatedBy();
            copy.created = regEntry.getCreated();
            copy.fields = new LinkedHashMap<String, String>(regEntry.getFields());
        }
        return copy;
    }

    public RegEntry getPreviousState() {
        return previousState;
    }

    public void setPreviousState(RegEntry previousState) {
        this.previousState = previousState;
    }

    /**
     * Without a previous state nothing has changed. A null property compares all fields and the
     * owner, else only that field.
     */
    @Override
    public boolean hasChanged(String property) {
        if (previousState == null) {
            return false;
        }
        if (property == null) {
            return !fields.equals(previousState.getFields()) || !Objects.equals(ownedBy, previousState.getOwnedBy());
        }
        if (SF_OWNED_BY.equals(property)) {
            return !Objects.equals(ownedBy, previousState.getOwnedBy());
        }
        return !Objects.equals(getFieldValue(property), previousState.getFieldValue(property));
    }
}
