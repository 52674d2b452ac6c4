package com.calnetor.confluence.plugins.confiforms.model.types;

/** Holds the id of a database row (the first row the configured query returns); see TextObjRefEntryDef. */
public class TextDBRefEntryDef extends TextObjRefEntryDef {

    public TextDBRefEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                             String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_DB_ROW_REF;
    }
}
