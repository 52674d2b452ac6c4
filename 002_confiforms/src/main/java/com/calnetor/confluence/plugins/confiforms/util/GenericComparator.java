package com.calnetor.confluence.plugins.confiforms.util;

import java.util.Comparator;
import java.util.Date;

/**
 * Compares two values of any kind: nulls first, numbers by value, dates by time, other
 * comparable values of one class by their own order, anything else by text (ignoring case).
 */
public class GenericComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1 instanceof Number && o2 instanceof Number) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        if (o1 instanceof Date && o2 instanceof Date) {
            return ((Date) o1).compareTo((Date) o2);
        }
        if (o1 instanceof String && o2 instanceof String) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
        if (o1 instanceof Comparable && o1.getClass().equals(o2.getClass())) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c1 = (Comparable<Object>) o1;
            return c1.compareTo(o2);
        }
        return o1.toString().compareToIgnoreCase(o2.toString());
    }
}
