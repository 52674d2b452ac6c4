/*
 * Builds Comparators that order beans or RegEntry rows by named fields. FieldComparator sorts on
 * one field, and ReverseFieldComparator negates it. FieldsComparator sorts on several fields, each
 * with its own flag. Both read values through getValue, which turns numeric text into Long or
 * Double, and pass the pair to GenericComparator's compare. createComparator turns a "field
 * [ASC|DESC], ..." sort string into a FieldsComparator. TYPE_EMPTY_STRINGS_AS_NULLS makes ""
 * compare as null.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ComparatorFactory
{
    /**
     * Only FieldsComparator uses an extractor; when it is null, or for FieldComparator, the static
     * getValue is used.
     */
    public interface ValueExtractor
    {
        public Object getValue(Object object, String fieldName);
    }

    private static final String EMPTY_STRING = "";

    /**
     * Represents comparison type where empty strings are treated as nulls
     */
    public static final int TYPE_EMPTY_STRINGS_AS_NULLS = 1;
    /**
     * Represents default comparison type
     */
    public static final int TYPE_DEFAULT = 0;

    private static boolean typeIs(int type, int constType)
    {
        return type == constType;
    }

    private ComparatorFactory()
    {
    }

    public static Comparator getComparator(String fieldName)
    {
        return new FieldComparator(fieldName, TYPE_DEFAULT);
    }

    public static Comparator getReverseComparator(String fieldName)
    {
        return new ReverseFieldComparator(fieldName, TYPE_DEFAULT);
    }

    /**
     * getComparator the fields in the specified order
     *
     * @param fieldNames String[]
     * @param ascending  boolean[]
     * @return Comparator
     */
    public static Comparator getComparator(String[] fieldNames, boolean[] ascending, ValueExtractor extractor)
    {
        // In the boolean array, a true entry reverses that field's natural order (see
        // compareRecursive). The array must be at least as long as fieldNames.
        return new FieldsComparator(fieldNames, ascending, TYPE_DEFAULT, extractor);
    }

    /**
     * getComparator the fields in the specified order
     *
     * @param fieldNames String[]
     * @return Comparator
     */
    public static Comparator getComparator(String[] fieldNames, ValueExtractor extractor)
    {
        // createOrder with true yields all-false flags, so every field keeps its natural order.
        return new FieldsComparator(fieldNames, createOrder(fieldNames, true), TYPE_DEFAULT, extractor);
    }

    /**
     * comparator for the fields in the reverse order
     *
     * @param fieldNames String[]
     * @return Comparator
     */
    public static Comparator getReverseComparator(String[] fieldNames, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, false), TYPE_DEFAULT, extractor);
    }

    public static Comparator getComparator(String fieldName, int type)
    {
        return new FieldComparator(fieldName, type);
    }

    public static Comparator getReverseComparator(String fieldName, int type)
    {
        return new ReverseFieldComparator(fieldName, type);
    }

    /**
     * getComparator the fields in the specified order
     *
     * @param fieldNames String[]
     * @param ascending  boolean[]
     * @param type       int
     * @return Comparator
     */
    public static Comparator getComparator(String[] fieldNames, boolean[] ascending, int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, ascending, type, extractor);
    }

    /**
     * getComparator the fields in the specified order
     *
     * @param fieldNames String[]
     * @param type       int
     * @return Comparator
     */
    public static Comparator getComparator(String[] fieldNames, int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, true), type, extractor);
    }

    /**
     * comparator for the fields in the reverse order
     *
     * @param fieldNames String[]
     * @param type       int
     * @return Comparator
     */
    public static Comparator getReverseComparator(String[] fieldNames, int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, false), type, extractor);
    }

    /**
     * Fills the array with the negation of order. Example: two fields with order false give {true,
     * true}, reversing both fields.
     */
    private static boolean[] createOrder(String[] fieldNames, boolean order)
    {
        boolean[] asc = new boolean[fieldNames.length];
        Arrays.fill(asc, !order);
        return asc;
    }

    /**
     * Example: "name, date DESC" gives fields [name, date] and flags [false, true], so name keeps
     * its natural order and date is reversed. Any direction other than DESC, in any case, counts
     * as ascending.
     */
    public static Comparator createComparator(String sort, ValueExtractor valueExtractor)
    {
        List<String> fieldNames = new ArrayList<String>();
        List<Boolean> orders = new ArrayList<Boolean>();
        String[] conditions = sort.split(",");
        if (conditions.length > 0)
        {
            for (String condition : conditions)
            {
                // Splits on single spaces, so only the second token is read as the direction and
                // any further tokens are ignored.
                String[] fieldAndOrder = condition.trim().split(" ");
                if (fieldAndOrder.length > 0)
                {
                    String field = fieldAndOrder[0];
                    String order = fieldAndOrder.length > 1 ? fieldAndOrder[1] : "ASC";

                    fieldNames.add(field);
                    orders.add("DESC".equalsIgnoreCase(order.trim()));
                }
            }
        }
        boolean[] bo = new boolean[orders.size()];
        for (int i = 0; i < orders.size(); i++)
            bo[i] = orders.get(i).booleanValue();
        return ComparatorFactory.getComparator(fieldNames.toArray(new String[fieldNames.size()]), bo, valueExtractor);
    }

    /**
     * Negates the whole result, including the null-object ordering, so null objects sort last
     * here.
     */
    private static class ReverseFieldComparator extends FieldComparator
    {
        public ReverseFieldComparator(String fieldName, int type)
        {
            super(fieldName, type);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return -1 * super.compare(o1, o2);
        }
    }

    private static class FieldComparator extends GenericComparator
    {

        protected String fieldName = null;
        private final int type;

        public FieldComparator(String fieldName, int type)
        {
            this.fieldName = fieldName;
            this.type = type;
        }

        @Override
        public int compare(Object obj, Object obj1)
        {
            // Null objects sort before non-null ones; only two non-null objects have their field
            // values read.
            if (obj == null && obj1 == null)
                return 0;
            if (obj == null)
                return -1;
            if (obj1 == null)
                return 1;

            Object fieldValue = getValue(obj, fieldName);
            Object fieldValue2 = getValue(obj1, fieldName);

            if (typeIs(type, TYPE_EMPTY_STRINGS_AS_NULLS))
            {
                if (EMPTY_STRING.equals(fieldValue))
                {
                    fieldValue = null;
                }

                if (EMPTY_STRING.equals(fieldValue2))
                {
                    fieldValue2 = null;
                }
            }

            return super.compare(fieldValue, fieldValue2);
        }
    }

    private static class FieldsComparator extends GenericComparator
    {
        private final String[] fieldNames;
        private final boolean[] ascending;
        private final int type;
        private final ValueExtractor extractor;

        public FieldsComparator(String[] fieldNames, boolean[] ascending, int type, ValueExtractor extractor)
        {
            this.fieldNames = fieldNames;
            this.ascending = ascending;
            this.type = type;
            this.extractor = extractor;
        }

        @Override
        public int compare(Object s1, Object s2)
        {
            // Fields are compared in order and the first non-zero result decides. All-equal
            // fields, or no fields, give 0.
            int result = 0;
            for (int i = 0; i < fieldNames.length; i++)
            {
                result = compareRecursive(s1, s2, fieldNames[i], ascending[i]);
                if (result != 0)
                    break;
            }
            return result;
        }

        public int compareRecursive(Object s1, Object s2, String fieldName, boolean ascending)
        {
            int result = 0;
            Object s1_value = ((extractor == null) ? getValue(s1, fieldName) : extractor.getValue(s1, fieldName));
            Object s2_value = ((extractor == null) ? getValue(s2, fieldName) : extractor.getValue(s2, fieldName));

            if (typeIs(type, TYPE_EMPTY_STRINGS_AS_NULLS))
            {
                if (EMPTY_STRING.equals(s1_value))
                {
                    s1_value = null;
                }

                if (EMPTY_STRING.equals(s2_value))
                {
                    s2_value = null;
                }
            }

            result = super.compare(s1_value, s2_value);

            // A true flag negates the result, so "DESC" from createComparator reverses that field.
            if (result != 0)
                return ascending ? -1 * result : result;
            else
                return result;
        }
    }

    /**
     * RegEntry rows are read through getFieldValue; other objects go through PropertyUtils, so
     * nested bean paths work. Numeric text is tried as Long, then as Double: "42" gives 42L, "1e3"
     * fails parseLong and gives 1000.0. If neither parser accepts the text, the original value is
     * returned.
     */
    private static Object getValue(Object obj, String fieldName)
    {
        try
        {
            if (obj instanceof RegEntry) {
				String fieldValue = ((RegEntry) obj).getFieldValue(fieldName);
				// NumberUtils.isNumber returns false for null, so a missing field value comes back
				// as null.
				if (NumberUtils.isNumber(fieldValue)) {
					try {
						return Long.parseLong(fieldValue);
					} catch (Exception e) {
						try {
							return Double.parseDouble(fieldValue);
						} catch (Exception ex) {
							return fieldValue;
						}
					}
				} else {
					return fieldValue;
				}
            } else {
            	Object property = PropertyUtils.getProperty(obj, fieldName);
            	// The null check comes first because property.toString() would throw on a null
            	// property.
            	if (property != null && NumberUtils.isNumber(property.toString())) {
					try {
						return Long.parseLong(property.toString());
					} catch (Exception e) {
						try {
							return Double.parseDouble(property.toString());
						} catch (Exception ex) {
							return property;
						}
					}
				} else {
            		return property;
				}
			}
        }
        catch (NestedNullException nex)
        {
        	//A null along the nested property path is compared as null
        	return null;
        }
        catch (Throwable e)
        {
            throw new IllegalArgumentException("Could not get property value for object: " + obj + " property: " + fieldName + " " + e.getMessage());
        }
    }
}
