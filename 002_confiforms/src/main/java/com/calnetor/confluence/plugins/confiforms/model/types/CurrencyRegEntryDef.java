/*
 * Keeps money amounts as plain decimal strings and formats them only for display and export.
 * getParameterValue strips the prefix, commas and whitespace from the typed text, but keeps the
 * raw text when that does not leave a number. isValid then accepts blank or numeric text that also
 * passes the field's regular expression. getValueForExport formats numbers with the pattern and
 * the viewer's locale symbols. toNumeric and getOriginalFieldValue give the value as a BigDecimal
 * for calculations.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Money amount. It is stored as a plain number and shown with the currency prefix and the decimal
 * pattern (default "#,##0.00") in the viewer's locale, so 1234.5 with "$" shows "$1,234.50".
 */
public class CurrencyRegEntryDef extends RegEntryDef implements ConvertableToNumeric {

    private static final String DEFAULT_PATTERN = "#,##0.00";

    private String currencyPrefix = "";
    private String decimalFormatPattern = DEFAULT_PATTERN;
    /**
     * When localeManager is null, export formats with the JVM default locale's symbols instead of
     * the user's locale.
     */
    private LocaleManager localeManager;
    private FormatSettingsManager formatSettingsManager;

    public CurrencyRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "currency";
    }

    @Override
    protected String asHtml(String value) {
        // The prefix is written as text outside the input, and only the trimmed stored value goes
        // into the value attribute.
        return GeneralUtils.escapeXml(currencyPrefix) + " <input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name
                + "\" class=\"text medium-field cf_currency " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\"" : "")
                + (isRequired() ? " aria-required=\"true\" required" : "")
                + (StringUtils.isBlank(value) ? "" : " value=\"" + GeneralUtils.escapeXml(value.trim()) + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(getValueForExport(value)) + "</span>";
    }

    /**
     * A value that is not a number is returned as stored.
     */
    @Override
    public String getValueForExport(String value) {
        if (StringUtils.isBlank(value) || !GeneralUtils.isNumber(value.trim())) {
            // Blank or non-numeric values come back as stored, with null turned into "".
            return value == null ? "" : value;
        }
        // The grouping and decimal symbols follow the chosen locale, so with pattern "#,##0.00",
        // 1234.5 gives "1,234.50" in an English locale but "1.234,50" in a German one.
        DecimalFormat format = new DecimalFormat(decimalFormatPattern, DecimalFormatSymbols.getInstance(
                localeManager == null ? java.util.Locale.getDefault() : new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale()));
        return currencyPrefix + format.format(new BigDecimal(value.trim()));
    }

    /**
     * The prefix, spaces and group commas a user may type are removed, so "$ 1,200.5" is kept as
     * "1200.5".
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        String value = super.getParameterValue(key, parameters);
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String cleaned = StringUtils.remove(StringUtils.isEmpty(currencyPrefix) ? value : StringUtils.remove(value, currencyPrefix), ',').replaceAll("\\s", "");
        // If the cleaned text is still not a number, for example "12abc", the value is kept as
        // typed so that isValid can reject it.
        return GeneralUtils.isNumber(cleaned) ? cleaned : value;
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useSafeConversion) {
        try {
            // A null value throws NullPointerException here, which the RuntimeException catch also
            // turns into 0 in safe mode.
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            if (useSafeConversion) {
                return BigDecimal.ZERO;
            }
            throw e;
        }
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Numeric text becomes a BigDecimal so that comparisons and sums work on numbers; any
        // other text is returned unchanged.
        return StringUtils.isBlank(value) || !GeneralUtils.isNumber(value.trim()) ? value : new BigDecimal(value.trim());
    }

    @Override
    public boolean isValid(String value) {
        return (StringUtils.isBlank(value) || GeneralUtils.isNumber(value.trim())) && isValidByRegExp(value);
    }

    public void setCurrencyPrefix(String currencyPrefix) {
        // A null prefix becomes "", so concatenation and remove never see null.
        this.currencyPrefix = currencyPrefix == null ? "" : currencyPrefix;
    }

    public void setDecimalFormatPattern(String decimalFormatPattern) {
        // A blank pattern restores the default instead of building a DecimalFormat from it.
        this.decimalFormatPattern = StringUtils.isBlank(decimalFormatPattern) ? DEFAULT_PATTERN : decimalFormatPattern;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }
}
