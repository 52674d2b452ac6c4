package com.calnetor.confluence.plugins.confiforms.model.types;

import java.math.BigDecimal;

/**
 * A field whose value has a number form (a number, a date as epoch milliseconds, a count), for
 * formulas, sums, sorting and numeric filters.
 */
public interface ConvertableToNumeric {
    /**
     * @param value the stored value
     * @param useSafeConversion give 0 for a value that does not convert, instead of failing
     */
    BigDecimal toNumeric(String value, boolean useSafeConversion);
}
