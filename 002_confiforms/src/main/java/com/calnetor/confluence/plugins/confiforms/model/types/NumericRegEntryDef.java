/*
 * Accepts numbers in plain form or written with the user's locale separators, and uses the same
 * parsing for both conversion and validation. The locale parse runs only when
 * formatSettingsManager is set; without it only plain numbers convert.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.apache.commons.lang.StringUtils;

/**
 * Number field. Values are stored as typed; toNumeric reads a plain number first and then a number
 * written in the user's locale (grouping and decimal separators).
 */
public class NumericRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

    protected FormatSettingsManager formatSettingsManager;
    protected LocaleManager localeManager;
    /**
     * When true, renders an HTML number input with step="any", so browsers accept decimals;
     * otherwise renders a text input.
     */
    private boolean renderAsNumericInputField;

    public NumericRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return asInput(renderAsNumericInputField ? "number" : "text", renderAsNumericInputField ? " step=\"any\"" : "", value);
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useSafeConversion) {
        String v = value == null ? "" : value.trim();
        try {
            // Plain form is tried first, e.g. "1234.5" or "-1E3".
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            // Blank text skips the locale parse and goes straight to the fallback.
            if (formatSettingsManager != null && StringUtils.isNotBlank(v)) {
                ParsePosition pos = new ParsePosition(0);
                Number n = NumberFormat.getInstance(new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale()).parse(v, pos);
                // The whole text must be consumed. With a German locale, "1.234,5" reads as
                // 1234.5, but "12abc" stops early and is rejected.
                if (n != null && pos.getIndex() == v.length()) {
                    return new BigDecimal(n.toString());
                }
            }
            if (useSafeConversion) {
                return BigDecimal.ZERO;
            }
            throw e;
        }
    }

    @Override
    public boolean isValid(String value) {
        if (StringUtils.isBlank(value)) {
            // A blank value counts as valid unless the field is required.
            return !required;
        }
        try {
            // Conversion here is strict, so text that safe conversion would read as zero is
            // rejected.
            toNumeric(value, false);
        } catch (NumberFormatException e) {
            return false;
        }
        // A number that parses must still match the configured regular expression when one is set.
        return !hasValidation() || isValidByRegExp(value);
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_NUMBER;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setRenderAsNumericInputField(boolean renderAsNumericInputField) {
        this.renderAsNumericInputField = renderAsNumericInputField;
    }
}
