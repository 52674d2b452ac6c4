package com.calnetor.confluence.plugins.confiforms.model.types;

/**
 * Tags picked from Confluence labels: the suggestions are the user's own labels and the labels
 * used in the form's space.
 */
public class ConfluenceMultiLabelRegEntryDef extends DynamicMultiLabelRegEntryDef {

    public ConfluenceMultiLabelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "confluencemultilabel";
    }

    /**
     * Confluence labels hold no spaces, so "a b" gives two labels.
     */
    @Override
    boolean trySplitBySpace() {
        return true;
    }
}
