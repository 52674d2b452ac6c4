/*
 * Defines a numeric field filled by the app that holds an entry's version number; it is shown but
 * never edited. The form view reuses the read-only markup, and toNumeric turns the stored text
 * into a number so entries can be compared by version.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import java.math.BigDecimal;

import org.apache.commons.lang.math.NumberUtils;

/** The entry's version number, counted up by the app on every save; shown, never typed in. */
public class VersionRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

    public VersionRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // There is no input: the form shows the read-only markup, so the version cannot be typed
        // in.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useSafeConversion) {
        // Null, blank, non-numeric or out-of-range text all become 0; for example " 7 " gives 7
        // and "v2" gives 0.
        return new BigDecimal(NumberUtils.toLong(value == null ? "" : value.trim(), 0));
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    @Override
    public boolean isAutoField() {
        // Marks the field as filled in by the app rather than by the user.
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_VERSION;
    }
}
