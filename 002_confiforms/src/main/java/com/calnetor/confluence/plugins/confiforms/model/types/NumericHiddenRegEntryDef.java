package com.calnetor.confluence.plugins.confiforms.model.types;

/** A number kept in a hidden input: counts as a number in formulas and filters, shows no input. */
public class NumericHiddenRegEntryDef extends NumericRegEntryDef {

    public NumericHiddenRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return asInput("hidden", "", value);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_NUMBER_HIDDEN;
    }
}
