/*
 * Renders a text input that carries the mask settings as data attributes for the client widget,
 * and turns masked text into a number by keeping only digits and dots. setTypeAndPattern fills
 * maskType and pattern, which both asHtml and isConvertibleToNumeric read, so the number behaviour
 * depends on that setter having been called.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * Text typed through an input mask (the widget reads data-mask). The "type:pattern" setting names
 * the kind of value the mask yields; a "number" kind makes the digits usable as a number.
 */
public class MaskedTextRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

    private String mask;
    private String maskType;
    private String pattern;

    public MaskedTextRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The mask attribute is always written, empty when no mask is set; the type and pattern
        // attributes appear only when non-blank. Every value is XML-escaped before it goes inside
        // quotes.
        return asInput("text", " data-mask=\"" + GeneralUtils.escapeXml(GeneralUtils.unnullify(mask)) + "\""
                + (StringUtils.isNotBlank(maskType) ? " data-mask-type=\"" + GeneralUtils.escapeXml(maskType) + "\"" : "")
                + (StringUtils.isNotBlank(pattern) ? " data-mask-pattern=\"" + GeneralUtils.escapeXml(pattern) + "\"" : ""), value);
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useSafeConversion) {
        // The mask's literals are dropped: "12-34" reads as 1234, "-1 234.5" as -1234.5.
        String digits = value == null ? "" : (value.trim().startsWith("-") ? "-" : "") + value.replaceAll("[^0-9.]", "");
        // A minus is kept only when it leads the trimmed text, so "12-34" gives "1234". Text with
        // two dots, or with no digits at all (digits ""), cannot be parsed.
        try {
            return new BigDecimal(digits);
        } catch (NumberFormatException e) {
            // With safe conversion such input reads as zero; otherwise the NumberFormatException
            // reaches the caller.
            if (useSafeConversion) {
                return BigDecimal.ZERO;
            }
            throw e;
        }
    }

    @Override
    public boolean isConvertibleToNumeric() {
        // The match is case-insensitive, so "NUMBER" qualifies; any other type, including an unset
        // (null) one, leaves the field non-numeric.
        return "number".equalsIgnoreCase(maskType) || "numeric".equalsIgnoreCase(maskType);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MASKEDTEXT;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getMask() {
        return mask;
    }

    /** "type" or "type:pattern", e.g. "number" or "regex:[A-Z]{2}\d+". */
    public void setTypeAndPattern(String typeAndPattern) {
        // A null setting is read as an empty one. The type part is trimmed and the pattern kept as
        // given; with no pattern part the pattern is null and asHtml omits its attribute.
        String[] parts = GeneralUtils.splitByFirst(GeneralUtils.unnullify(typeAndPattern), ":");
        this.maskType = parts.length > 0 ? parts[0].trim() : "";
        this.pattern = parts.length > 1 ? parts[1] : null;
    }
}
