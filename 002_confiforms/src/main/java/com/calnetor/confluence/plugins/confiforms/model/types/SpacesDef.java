package com.calnetor.confluence.plugins.confiforms.model.types;

/** Picks one of the spaces the user can see; the space key is stored, the space name shown. */
public class SpacesDef extends Select2RegEntryDef {

    public SpacesDef(String name, String title, String description, String placeholder, boolean required, String css,
                     String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SPACES;
    }
}
