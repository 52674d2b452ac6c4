/*
 * Resolves dotted property paths against nested JSON objects, JSON arrays, collections and plain
 * beans, with optional filter and index syntax inside a segment. getProperty splits the path via
 * FieldProperty and walks it one segment at a time through getValue, which dispatches on the
 * current object's type. For arrays and collections, getValue fans out through processValues,
 * which recurses into getValue for each element, and returnValues collapses one-element results to
 * the bare value. MatchingSelector parses filters of the form root(name=value) and
 * ArrayValueSelector parses indexes of the form prop[i][j]. Lookup failures are caught and end as
 * an empty string or null rather than an exception.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValueLookupHelper {
    public static String getPropertyAsString(Object o, String propertyName) {
        return getPropertyAsString(o, propertyName, null);
    }

    /**
     * A String with a blank property name comes back as is. Otherwise the resolved value is turned
     * into text, with null giving an empty string. For a list whose text is wrapped in brackets,
     * the brackets are dropped, so a List of a and b gives "a, b".
     */
    public static String getPropertyAsString(Object o, String propertyName, PropertyNotFoundHelper helper) {
        if (o instanceof String && StringUtils.isBlank(propertyName)) {
            return o.toString();
        }
        Object value = getProperty(o, propertyName, helper);
        if (value == null) {
            return "";
        }
        if (value.getClass().isArray() || value instanceof Collection) {
            String val = value.toString();
            if (val == null) {
                return "";
            }
            if (val.startsWith("[") && val.endsWith("]")) {
                return val.substring(1, val.length() - 1);
            }
        }
        return value.toString();
    }

    public static Object getProperty(Object o, String propertyName) {
        return getProperty(o, propertyName, null);
    }

    /**
     * Each non-null segment result becomes the object for the next segment. When a segment yields
     * null, the next lookup tries that segment joined by a dot with the following one. A null on
     * the final segment, or any exception, gives an empty string. A missing JSON key yields an
     * empty string rather than null, so the walk continues from that string instead of retrying.
     */
    public static Object getProperty(Object o, String propertyName, PropertyNotFoundHelper helper) {
        Object currentObject = o;
        try {
            String[] parts = FieldProperty.create(propertyName).getParts();
            String propToLook = "";
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                propToLook += (StringUtils.isNotBlank(propToLook) ? "." : "") + part;
                Object returnedValue = getValue(currentObject, propToLook, helper);
                if (returnedValue != null) {
                    currentObject = returnedValue;
                    propToLook = "";
                } else {
                    propToLook = part;
                    // An earlier miss leaves currentObject unchanged for the combined retry; only
                    // a miss on the last segment ends the walk.
                    if (i == parts.length - 1) {
                        return "";
                    }
                }
            }
            return currentObject;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null means the segment was not found or an exception was thrown, while JSONObject misses
     * return an empty string instead.
     */
    private static Object getValue(Object o, String propertyName, PropertyNotFoundHelper helper) {
        try {
            if (o instanceof JSONObject) {
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                List<Object> values = new ArrayList<Object>();
                // A filter with no root, such as "(type=book)", tests the current object itself
                // and gives it or an empty list. With a root, as in "items(type=book)", every
                // element of the items array whose type is book is collected. If the root is
                // absent or not an array, the code falls through to the key lookup below.
                if (selector.hasSelector()) {
                    if (!selector.hasRoot()) {
                        if (selector.matches((JSONObject) o)) {
                            values.add(o);
                        }
                        return returnValues(values);
                    }
                    JSONObject obj = (JSONObject) o;
                    if (obj.has(selector.getRoot())) {
                        Object o1 = obj.get(selector.getRoot());
                        if (o1 instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) o1;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject arrayElement = jsonArray.getJSONObject(i);
                                if (selector.matches(arrayElement)) {
                                    values.add(arrayElement);
                                }
                            }
                            return returnValues(values);
                        }
                    }
                } else if (arrayValueSelector.hasSelector()) {
                    // On {"m":[[1,2],[3,4]]}, the segment "m[1][-1]" picks [3,4] and then its last
                    // element, giving 4.
                    Object val = arrayValueSelector.getValue((JSONObject) o);
                    if (val != null) {
                        values.add(val);
                    }
                    return returnValues(values);
                }
                // A "*" segment takes the value of whichever key the key set yields first.
                if ("*".equals(propertyName)) {
                    Set<String> keys = ((JSONObject) o).keySet();
                    if (!keys.isEmpty()) {
                        return ((JSONObject) o).get(keys.iterator().next());
                    }
                }
                // A key that is absent or holds JSON null gives an empty string.
                if (((JSONObject) o).has(propertyName) && !((JSONObject) o).isNull(propertyName)) {
                    return ((JSONObject) o).get(propertyName);
                }
                return "";
            } else if (o instanceof JSONArray) {
                JSONArray array = (JSONArray) o;
                List<Object> values = new ArrayList<Object>();
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                List<Integer> indexes = arrayValueSelector.getIndexes();
                // Bare index segments such as "[0][-1]" pick elements directly. A null index means
                // the last element and a negative one counts from the end, so on a 3-element array
                // this gives positions 0 and 2. Positions out of range are skipped.
                if (!selector.hasSelector() && arrayValueSelector.hasSelector() && !indexes.isEmpty()) {
                    for (Integer idx : indexes) {
                        int pos = idx != null && idx >= 0 ? idx : array.length() - (idx == null ? 1 : -idx);
                        if (pos >= 0 && array.length() > pos) {
                            values.add(array.get(pos));
                        }
                    }
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        Object inner = array.get(i);
                        processValues(propertyName, values, selector, arrayValueSelector, inner, helper);
                    }
                }
                return returnValues(values);
            } else if (o instanceof Collection) {
                Collection array = (Collection) o;
                List<Object> values = new ArrayList<Object>(array.size());
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                for (Object inner : array) {
                    processValues(propertyName, values, selector, arrayValueSelector, inner, helper);
                }
                return returnValues(values);
            } else {
                // If the bean property is not readable and ValueFinder recognises the segment as a
                // function, the optional helper computes the value.
                if (PropertyUtils.isReadable(o, propertyName)) {
                    return PropertyUtils.getProperty(o, propertyName);
                }
                if (helper != null && ValueFinder.isFunction(propertyName)) {
                    return helper.lookupPropertyValue(o, propertyName);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * An empty or multi-element list comes back as a list. Even an empty list is non-null, so
     * getProperty treats it as found.
     */
    private static Object returnValues(List<Object> values) {
        if (values != null && values.size() == 1) {
            Object o1 = values.iterator().next();
            if (o1 instanceof JSONArray && ((JSONArray) o1).length() == 1) {
                return ((JSONArray) o1).get(0);
            } else {
                return o1;
            }
        }
        return values;
    }

    /**
     * The filter and index selectors apply only to JSONObject elements. Other elements go through
     * getValue: list results are flattened into values and nulls are dropped, while an empty
     * string from a missing key is kept.
     */
    private static void processValues(String propertyName, List<Object> values, MatchingSelector selector, ArrayValueSelector arrayValueSelector, Object inner, PropertyNotFoundHelper helper) {
        if (selector.hasSelector() && inner instanceof JSONObject) {
            if (selector.matches((JSONObject) inner)) {
                values.add(inner);
            }
        } else if (arrayValueSelector.hasSelector() && inner instanceof JSONObject) {
            Object val = arrayValueSelector.getValue((JSONObject) inner);
            if (val != null) {
                values.add(val);
            }
        } else {
            Object innerValue = getValue(inner, propertyName, helper);
            if (innerValue instanceof List) {
                values.addAll((List) innerValue);
            } else {
                if (innerValue != null) {
                    values.add(innerValue);
                }
            }
        }
    }

    /**
     * NO_SELECTOR stands for a segment without a filter.
     */
    private static class MatchingSelector {
        public static final MatchingSelector NO_SELECTOR = new MatchingSelector("", "", "");
        private final String root;
        private final String selectorName;
        private final String selectorValue;

        MatchingSelector(String root, String selectorName, String selectorValue) {
            this.root = root;
            this.selectorName = selectorName;
            this.selectorValue = selectorValue;
        }

        /**
         * The text between the first "(" and the final ")" must split on "=" into exactly two
         * pieces. So "type=book" qualifies, but a value containing another "=" or an empty value
         * does not. The root is any text before the "(".
         */
        public static MatchingSelector create(String propertyName) {
            if (StringUtils.isNotBlank(propertyName) && propertyName.contains("(") && propertyName.endsWith(")")) {
                int selectorStartPos = propertyName.indexOf("(");
                String selectorPattern = propertyName.substring(selectorStartPos + 1, propertyName.length() - 1);
                if (StringUtils.isNotBlank(selectorPattern)) {
                    String[] selectorNameAndValuePair = selectorPattern.split("=");
                    if (selectorNameAndValuePair.length == 2) {
                        return new MatchingSelector(selectorStartPos > 0 ? propertyName.substring(0, selectorStartPos) : "", selectorNameAndValuePair[0], selectorNameAndValuePair[1]);
                    }
                }
            }
            return NO_SELECTOR;
        }

        public String getRoot() {
            return root;
        }

        public boolean hasRoot() {
            return StringUtils.isNotBlank(root);
        }

        boolean hasSelector() {
            return StringUtils.isNotBlank(selectorName);
        }

        /**
         * A key matches when its text equals the value or fully matches it as a regular
         * expression, so "type=b.*" also selects "book".
         */
        boolean matches(JSONObject object) {
            return object != null && hasSelector() &&
                    object.has(selectorName) && selectorValue != null &&
                    (isEquals(object) || isMatches(object));
        }

        private boolean isEquals(JSONObject object) {
            Object val = object.get(selectorName);
            return selectorValue.equals(val == null ? "" : val.toString());
        }

        /**
         * This runs only when the plain comparison fails. A selector value that is not a valid
         * regular expression throws here, and getValue then returns null.
         */
        private boolean isMatches(JSONObject object) {
            Object val =  object.get(selectorName);
            return Pattern.compile(selectorValue).matcher(val == null ? "" : val.toString()).matches();
        }
    }

    private static class ArrayValueSelector {
        private final List<Integer> indexes = new ArrayList<Integer>();
        private final String property;

        public ArrayValueSelector(String property, List<Integer> indexes) {
            this.property = property;
            if (indexes != null) {
                this.indexes.addAll(indexes);
            }
        }

        /**
         * For "items[0][-1]", the text from the first "[" is split on "]" into "0" and "[-1", then
         * stripped of the leading "[" to give 0 and -1. Non-numeric index text is stored as null,
         * meaning the last element. Text that NumberUtils accepts but parseInt rejects, such as a
         * decimal, throws into the caller's catch.
         */
        public static ArrayValueSelector create(String propertyName) {
            if (StringUtils.isNotBlank(propertyName) && propertyName.contains("[") && propertyName.endsWith("]")) {
                int selectorStartPos = propertyName.indexOf("[");
                List<Integer> indexes = new ArrayList<Integer>();
                String indexesPattern = propertyName.substring(selectorStartPos);
                if (StringUtils.isNotBlank(indexesPattern)) {
                    String[] selectorIndexes = indexesPattern.substring(1).split("]");
                    for (String idx : selectorIndexes) {
                        idx = StringUtils.removeStart(idx, "[");
                        if (NumberUtils.isNumber(idx)) {
                            indexes.add(Integer.parseInt(idx));
                        } else {
                            indexes.add(null);
                        }
                    }
                    return new ArrayValueSelector(propertyName.substring(0, selectorStartPos), indexes);
                }
            }
            return new ArrayValueSelector("", null);
        }

        public boolean hasSelector() {
            return !indexes.isEmpty();
        }

        /**
         * With no property, the object itself is returned and the indexes are ignored. Each index
         * descends one array level. A non-array value stops the descent and is returned, and an
         * out-of-range index returns null.
         */
        public Object getValue(JSONObject object) {
            if (StringUtils.isBlank(property)) {
                return object;
            }
            Object o = object.get(property);
            for (Integer idx : indexes) {
                try {
                    if (o instanceof JSONArray) {
                        if (idx != null && idx >= 0) {
                            o = ((JSONArray) o).get(idx);
                        } else {
                            // a missing index picks the last element, a negative one counts from the end
                            o = ((JSONArray) o).get(((JSONArray) o).length() - (idx == null ? 1 : -idx));
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            return o;
        }

        /**
         * Returns a copy, so callers cannot change this selector's indexes.
         */
        public List<Integer> getIndexes() {
            return new ArrayList<Integer>(indexes);
        }
    }
}
