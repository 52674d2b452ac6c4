package com.calnetor.confluence.plugins.confiforms.model;

/**
 * One change of a change set: the entry as it was saved and whether it was created, updated or
 * deleted.
 */
public class ChangeLog {
    public static final String CREATE = "create";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    private final RegEntry regEntry;
    private final String type;

    public ChangeLog(RegEntry regEntry, String type) {
        this.regEntry = regEntry;
        this.type = type;
    }

    public RegEntry getRegEntry() {
        return regEntry;
    }

    /** "Created", "Updated" or "Deleted". */
    public String getTypeAsLabel() {
        return isCreate() ? "Created" : isDelete() ? "Deleted" : isUpdate() ? "Updated" : String.valueOf(type);
    }

    public boolean isCreate() {
        return CREATE.equals(type);
    }

    public boolean isDelete() {
        return DELETE.equals(type);
    }

    public boolean isUpdate() {
        return UPDATE.equals(type);
    }
}
