package com.calnetor.confluence.plugins.confiforms.util;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Compares any two values in ascending order: null first, numbers (or texts that are numbers) by
 * value, other values of one comparable class by their natural order, and the rest by their text,
 * ignoring case.
 */
public class GenericComparator implements Comparator<Object> {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        }
        BigDecimal n1 = toNumber(o1);
        BigDecimal n2 = toNumber(o2);
        if (n1 != null && n2 != null) {
            return n1.compareTo(n2);
        }
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass() && !(o1 instanceof String)) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareToIgnoreCase(o2.toString());
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
