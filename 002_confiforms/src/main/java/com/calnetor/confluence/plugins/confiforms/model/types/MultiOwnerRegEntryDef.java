package com.calnetor.confluence.plugins.confiforms.model.types;

/** The built-in "ownedBy" field: the users who own an entry, stored like a multi-user field. */
public class MultiOwnerRegEntryDef extends MultiUserSelectRegEntryDef {

    public MultiOwnerRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MULTI_OWNER;
    }
}
