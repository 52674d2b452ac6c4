/*
 * Shows the entry's meta value as read-only markup even in edit mode, and marks the field as
 * filled automatically rather than typed.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

/** The built-in "meta" field: data the app keeps on the entry; shown, never typed in. */
public class MetaDataRegEntryDef extends TextRegEntryDef {

    public MetaDataRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Reuses the read-only rendering with the field's css and no description tooltip, so the
        // edit form and the view show the same markup.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_META;
    }
}
