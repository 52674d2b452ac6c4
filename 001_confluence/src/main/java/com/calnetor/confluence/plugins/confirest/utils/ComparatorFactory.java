/*
 * Builds Comparators that order objects by named properties. FieldComparator, and
 * ReverseFieldComparator which negates it, compare one property read through
 * ConfiDocData.getProperty with the loader. FieldsComparator compares several properties in turn,
 * each with its own direction, and reads values through an optional ValueExtractor or, when that
 * is null, through the same lookup. All of them pass the two values to GenericComparator.compare,
 * first turning empty strings into null when the type is TYPE_EMPTY_STRINGS_AS_NULLS. Overloads
 * without a type argument use TYPE_DEFAULT.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.calnetor.confluence.plugins.confiforms.util.GenericComparator;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;

import java.util.Comparator;

public class ComparatorFactory {

    /**
     * Only the exact empty string is mapped to null; whitespace-only strings are compared as they
     * are.
     */
    private static final String EMPTY_STRING = "";
    /**
     * This value turns on the empty-string-to-null step in both comparators. Any other int,
     * including TYPE_DEFAULT, leaves values untouched.
     */
    public static final int TYPE_EMPTY_STRINGS_AS_NULLS = 1;
    public static final int TYPE_DEFAULT = 0;

    /*
     * Instantiation should be from static method only
     */
    private ComparatorFactory() {
        super();

    }

    public static Comparator getComparator(String fieldName, final RegEntryHelperLoader loader) {
        return new ComparatorFactory.FieldComparator(fieldName, loader, TYPE_DEFAULT);
    }

    public static Comparator getReverseComparator(String fieldName, final RegEntryHelperLoader loader) {
        return new ComparatorFactory.ReverseFieldComparator(fieldName, loader, TYPE_DEFAULT);
    }

    /**
     * Names and flags are paired by index, so isAscending must be at least as long as fieldName or
     * compare throws ArrayIndexOutOfBoundsException.
     */
    public static Comparator getComparator(String[] fieldName, boolean[] isAscending, final ValueExtractor extractor, final RegEntryHelperLoader loader) {
        return new ComparatorFactory.FieldsComparator(fieldName, isAscending, loader, TYPE_DEFAULT, extractor);
    }

    /**
     * Every field is ascending, through createOrder.
     */
    public static Comparator getComparator(String[] fieldName, final ValueExtractor extractor, final RegEntryHelperLoader loader) {
        return new ComparatorFactory.FieldsComparator(fieldName, createOrder(fieldName, true), loader, TYPE_DEFAULT, extractor);
    }

    /**
     * Every field is descending. Each field's result is negated on its own, so the order in which
     * fields take precedence stays the same.
     */
    public static Comparator getReverseComparator(String[] fieldName, final ValueExtractor extractor, final RegEntryHelperLoader loader) {
        return new ComparatorFactory.FieldsComparator(fieldName, createOrder(fieldName, false), loader, TYPE_DEFAULT, extractor);
    }


    /*
     * Definite type methods
     */
    public static Comparator getComparator(String fieldName, final RegEntryHelperLoader loader, int type) {
        return new ComparatorFactory.FieldComparator(fieldName, loader, type);
    }

    public static Comparator getReverseComparator(String fieldName, final RegEntryHelperLoader loader, int type) {
        return new ComparatorFactory.ReverseFieldComparator(fieldName, loader, type);
    }

    /**
     * Unlike the overload above, loader and type come before the extractor here.
     */
    public static Comparator getComparator(String[] fieldName, boolean[] isAscending, final RegEntryHelperLoader loader, int type, final ValueExtractor extractor) {
        return new ComparatorFactory.FieldsComparator(fieldName, isAscending, loader, type, extractor);
    }

    public static Comparator getComparator(String[] fieldName, final RegEntryHelperLoader loader, int type, final ValueExtractor extractor) {
        return new ComparatorFactory.FieldsComparator(fieldName, createOrder(fieldName, true), loader, type, extractor);
    }

    public static Comparator getReverseComparator(String[] fieldName, final RegEntryHelperLoader loader, int type, final ValueExtractor extractor) {
        return new ComparatorFactory.FieldsComparator(fieldName, createOrder(fieldName, false), loader, type, extractor);
    }

    /**
     * Fills every position with the same flag. An empty name array gives an empty array, and the
     * comparator then returns 0 for any pair.
     */
    private static boolean[] createOrder(final String[] fieldName, boolean order) {
        boolean[] asc = new boolean[fieldName.length];
        for (int i = 0; i < asc.length; i++) {
            asc[i] = order;
        }

        return asc;
    }

    private static class ReverseFieldComparator extends ComparatorFactory.FieldComparator {

        public ReverseFieldComparator(String fieldName, final RegEntryHelperLoader loader, int type) {
            super(fieldName, loader, type);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The whole result is negated, including the null handling in FieldComparator, so here
            // a null object sorts after a non-null one.
            return -1 * super.compare(o1, o2);
        }
    }

    private static class FieldComparator extends GenericComparator {
        private final RegEntryHelperLoader loader;
        protected String fieldName = null;
        private int type;

        public FieldComparator(String fieldName, final RegEntryHelperLoader loader, int type) {
            super();
            this.fieldName = fieldName;
            this.type = type;
            this.loader = loader;
        }

        /**
         * Null objects are ordered before non-null ones without any property lookup, and two nulls
         * are equal.
         */
        public int compare(Object obj, Object obj1) {
            if (obj == null && obj1 == null) {
                return 0;
            }

            if (obj == null && obj1 != null) {
                return -1;
            }

            if (obj != null && obj1 == null) {
                return 1;
            }

            // A failed property read comes out of getValue as IllegalArgumentException.
            Object v1 = ComparatorFactory.getValue(obj, fieldName, loader);
            Object v2 = ComparatorFactory.getValue(obj1, fieldName, loader);

            if (typeIs(type, TYPE_EMPTY_STRINGS_AS_NULLS)) {
                if (EMPTY_STRING.equals(v1)) {
                    v1 = null;
                }

                if (EMPTY_STRING.equals(v2)) {
                    v2 = null;
                }
            }

            // GenericComparator compares the property values, not the objects themselves.
            return super.compare(v1, v2);
        }

    }

    private static class FieldsComparator extends GenericComparator {
        private final RegEntryHelperLoader loader;
        private String[] fieldNames;
        private boolean[] ascending;
        private int type;
        private ValueExtractor extractor;

        public FieldsComparator(String[] fieldNames, boolean[] ascending, final RegEntryHelperLoader loader, int type, final ComparatorFactory.ValueExtractor extractor) {
            super();
            this.fieldNames = fieldNames;
            this.ascending = ascending;
            this.type = type;
            this.extractor = extractor;
            this.loader = loader;
        }

        /**
         * Fields act as successive tie-breakers. For example, with names {"a","b"}, if a is equal
         * on both objects the result for b is returned, and if every field is equal the result is
         * 0. Null objects are passed on to the value lookup rather than handled here.
         */
        public int compare(Object s1, Object s2) {
            int result = 0;
            for (int i = 0; i < fieldNames.length; i++) {
                result = compareRecursive(s1, s2, fieldNames[i], ascending[i]);
                if (result != 0) {
                    return result;
                }
            }

            return result;
        }

        public int compareRecursive(Object s1, Object s2, String fieldName, boolean ascending) {
            int result = 0;
            // A non-null extractor replaces the loader lookup for both values.
            Object s1_value = extractor == null ? ComparatorFactory.getValue(s1, fieldName, loader) : extractor.getValue(s1, fieldName);
            Object s2_value = extractor == null ? ComparatorFactory.getValue(s2, fieldName, loader) : extractor.getValue(s2, fieldName);

            if (typeIs(type, TYPE_EMPTY_STRINGS_AS_NULLS)) {
                if (EMPTY_STRING.equals(s1_value)) {
                    s1_value = null;
                }

                if (EMPTY_STRING.equals(s2_value)) {
                    s2_value = null;
                }
            }
            result = super.compare(s1_value, s2_value);

            if (result != 0) {
                // A true flag keeps the GenericComparator result; a false flag negates it.
                return ascending ? result : -1 * result;
            }

            return result;
        }
    }

    public interface ValueExtractor {
        Object getValue(final Object reg, final String propertyName);
    }

    /**
     * Any Throwable, including an Error, becomes an IllegalArgumentException whose message names
     * the object and property and adds the cause's message. The throwable itself is not attached
     * as the cause.
     */
    private static Object getValue(final Object reg, final String propertyName, final RegEntryHelperLoader loader) {
        final Object value;
        try {
            value = ConfiDocData.getProperty(reg, propertyName, loader);
        } catch (final Throwable e) {
            throw new IllegalArgumentException("Could not get property value for object: " + reg + " property: " + propertyName + " " + e.getMessage());
        }
        return value;

    }


    /**
     * Checks whether the comparator type matches the given constant type.
     */
    private static boolean typeIs(int type, int constType) {
        return type == constType;
    }
}
