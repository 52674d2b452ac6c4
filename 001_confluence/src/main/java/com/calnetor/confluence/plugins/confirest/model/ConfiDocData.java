package com.calnetor.confluence.plugins.confirest.model;

import com.calnetor.confluence.plugins.confirest.utils.ComparatorFactory;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;
import com.calnetor.confluence.plugins.confirest.utils.ValueFinder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * A data set loaded from a data source: its entries, each a JSON object or a map of values.
 * filter and sort change the set in place.
 */
public class ConfiDocData implements Iterable<Object> {
    private final List<Object> entries;
    private final String original;

    ConfiDocData(List<Object> entries) {
        this(entries, "");
    }

    private ConfiDocData(List<Object> entries, String original) {
        this.entries = entries;
        this.original = original;
    }

    /**
     * A set of one entry.
     */
    public static ConfiDocData create(JSONObject entry) {
        List<Object> entries = new ArrayList<>();
        entries.add(entry);
        return new ConfiDocData(entries, entry.toString());
    }

    /**
     * Parses JSON, XML (content type with "xml", or text starting with "<?xml") or CSV (content
     * type with "csv"; the first row names the columns). root, a dotted path as in field names,
     * picks the part of the document that holds the entries. An array gives one entry per item,
     * anything else one entry. Text in no such format throws JSONException.
     */
    public static ConfiDocData create(String text, String contentType, String root, RegEntryHelperLoader loader) throws JSONException {
        String type = StringUtils.defaultString(contentType).toLowerCase();
        String trimmed = StringUtils.defaultString(text).trim();
        Object parsed;
        if (type.contains("csv")) {
            parsed = CDL.toJSONArray(trimmed);
        } else if (type.contains("xml") || trimmed.startsWith("<?xml")) {
            parsed = XML.toJSONObject(trimmed);
        } else {
            parsed = new JSONTokener(trimmed).nextValue();
            if (!(parsed instanceof JSONObject || parsed instanceof JSONArray)) {
                throw new JSONException("Data is not structured (JSON, XML or CSV)");
            }
        }
        Object selected = StringUtils.isBlank(root) ? toPlain(parsed) : getProperty(parsed, root.trim(), loader);
        List<Object> entries = new ArrayList<>();
        if (selected instanceof Collection) {
            entries.addAll((Collection<?>) selected);
        } else if (selected != null) {
            entries.add(selected);
        }
        return new ConfiDocData(entries, text);
    }

    public static ConfiDocData createEmpty() {
        return new ConfiDocData(new ArrayList<>());
    }

    /**
     * A copy that filters and sorts without changing the given set.
     */
    public static ConfiDocData createCopy(ConfiDocData data) {
        return new ConfiDocData(new ArrayList<>(data.entries), data.original);
    }

    /**
     * Resolves a dotted path on an entry: "address.city", "items.0.name" or "items[0].name" walk
     * JSON objects, maps, arrays and lists; any segment that is a function (e.g. "upperCase") or a
     * bean property goes through ValueFinder. JSON arrays come back as lists and JSON null as
     * null. A path that cannot be resolved gives null; "_id" of an entry without one, its identity.
     */
    public static Object getProperty(Object entry, String path, RegEntryHelperLoader loader) {
        if (entry == null || StringUtils.isBlank(path)) {
            return null;
        }
        if ("_id".equals(path) && !hasKey(entry, "_id")) {
            // An entry without an id of its own is known by its identity; copies of a set share entries.
            return Integer.toHexString(System.identityHashCode(entry));
        }
        try {
            ValueFinder.FieldProperty property = ValueFinder.FieldProperty.create(path);
            String name = property.getRootName();
            boolean structured = entry instanceof JSONObject || entry instanceof JSONArray || entry instanceof Map || entry instanceof List;
            // Function names match by prefix ("add" in "address"), so a key of the entry wins.
            if (!structured || property.isFunction() && !hasKey(entry, name) || "@self".equalsIgnoreCase(name)) {
                return ValueFinder.getProperty(toPlain(entry), path, loader);
            }
            Object value = entry;
            int index = name.indexOf('[');
            value = child(value, index > 0 ? name.substring(0, index) : name);
            while (value != null && index > -1 && name.indexOf(']', index) > index) {
                value = child(value, name.substring(index + 1, name.indexOf(']', index)));
                index = name.indexOf('[', index + 1);
            }
            return property.hasRemaining() ? getProperty(value, property.getRemaining(), loader) : value;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasKey(Object entry, String name) {
        return entry instanceof JSONObject ? ((JSONObject) entry).has(name) : entry instanceof Map && ((Map<?, ?>) entry).containsKey(name);
    }

    private static Object child(Object value, String name) {
        Object child = null;
        if (value instanceof JSONObject) {
            child = ((JSONObject) value).opt(name);
        } else if (value instanceof Map) {
            child = ((Map<?, ?>) value).get(name);
        } else if ((value instanceof JSONArray || value instanceof List) && StringUtils.isNumeric(name)) {
            List<?> list = (List<?>) toPlain(value);
            int i = Integer.parseInt(name);
            child = i < list.size() ? list.get(i) : null;
        }
        return toPlain(child);
    }

    /**
     * JSON arrays become lists of their items and JSON null becomes null.
     */
    private static Object toPlain(Object value) {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(JSONObject.NULL.equals(item) ? null : item);
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * The property names of all entries, in the order they first appear.
     */
    public Set<String> asFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (Object entry : entries) {
            if (entry instanceof JSONObject) {
                fields.addAll(((JSONObject) entry).keySet());
            } else if (entry instanceof Map) {
                for (Object key : ((Map<?, ?>) entry).keySet()) {
                    fields.add(String.valueOf(key));
                }
            }
        }
        return fields;
    }

    /**
     * Keeps the entries that match the filter. Conditions "field:value" are joined by " AND " and
     * " OR " (AND binds tighter) and grouped with parentheses; "!" before the field or the value
     * negates. Values match ignoring case: "*" anything, "x*" / "*x" / "*x*" prefix, suffix or
     * part, other "*" any text, "[empty]" blank, ">n", ">=n", "<n", "<=n" by number (by text when
     * either side is no number). A value _today, _now, _user or _page stands for that value of
     * the working context. A condition without ":" matches entries where any field holds the
     * text. "*" keeps all entries and "!*" none.
     */
    public void filter(String filter, RegEntryHelperLoader loader) {
        if (StringUtils.isBlank(filter)) {
            return;
        }
        Map<String, String> context = ValueFinder.getWorkingContext(loader == null ? 0 : loader.getPageId());
        entries.removeIf(entry -> !matches(entry, filter.trim(), context, loader));
    }

    private static boolean matches(Object entry, String filter, Map<String, String> context, RegEntryHelperLoader loader) {
        List<String> alternatives = splitTopLevel(filter, " OR ");
        if (alternatives.size() > 1) {
            return alternatives.stream().anyMatch(part -> matches(entry, part.trim(), context, loader));
        }
        List<String> conditions = splitTopLevel(filter, " AND ");
        if (conditions.size() > 1) {
            return conditions.stream().allMatch(part -> matches(entry, part.trim(), context, loader));
        }
        if (filter.startsWith("(") && filter.endsWith(")") && splitTopLevel(filter.substring(1), ")").size() == 1) {
            return matches(entry, filter.substring(1, filter.length() - 1).trim(), context, loader);
        }
        if ("*".equals(filter) || "!*".equals(filter)) {
            return "*".equals(filter);
        }
        boolean inverse = filter.startsWith("!");
        String condition = inverse ? filter.substring(1) : filter;
        int split = findFieldSplit(condition);
        if (split < 0) {
            return inverse != containsText(entry, condition.toLowerCase());
        }
        String value = StringUtils.strip(condition.substring(split + 1).trim(), "\"");
        if (value.startsWith("!")) {
            inverse = !inverse;
            value = value.substring(1);
        }
        value = context.getOrDefault(value, value);
        Object property = getProperty(entry, condition.substring(0, split).trim(), loader);
        return inverse != valueMatches(value, property == null ? "" : property.toString().trim());
    }

    /**
     * The first ':' outside parentheses, so "formatDate(HH:mm):12:00" splits after the ')'.
     */
    private static int findFieldSplit(String condition) {
        int depth = 0;
        for (int i = 0; i < condition.length(); i++) {
            char c = condition.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ':' && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitTopLevel(String filter, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && filter.startsWith(separator, i)) {
                parts.add(filter.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(filter.substring(start));
        return parts;
    }

    private static boolean containsText(Object entry, String text) {
        Collection<?> values = entry instanceof JSONObject ? ((JSONObject) entry).toMap().values() :
                entry instanceof Map ? ((Map<?, ?>) entry).values() : Collections.singleton(entry);
        for (Object value : values) {
            if (value != null && value.toString().toLowerCase().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean valueMatches(String toMatch, String value) {
        if ("[empty]".equals(toMatch)) {
            return value.isEmpty();
        }
        String operator = toMatch.startsWith(">=") || toMatch.startsWith("<=") ? toMatch.substring(0, 2) :
                toMatch.startsWith(">") || toMatch.startsWith("<") ? toMatch.substring(0, 1) : "";
        if (!operator.isEmpty()) {
            String bound = toMatch.substring(operator.length()).trim();
            int result;
            try {
                result = new BigDecimal(value).compareTo(new BigDecimal(bound));
            } catch (NumberFormatException e) {
                result = value.compareToIgnoreCase(bound);
            }
            return ">".equals(operator) ? result > 0 : ">=".equals(operator) ? result >= 0 : "<".equals(operator) ? result < 0 : result <= 0;
        }
        if (toMatch.contains("*")) {
            String regex = Arrays.stream(toMatch.split("\\*", -1)).map(part -> part.isEmpty() ? "" : Pattern.quote(part)).collect(Collectors.joining(".*"));
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
        }
        return value.equalsIgnoreCase(toMatch.trim());
    }

    /**
     * Sorts by "field [ASC|DESC], field2 [ASC|DESC], ..." (ASC when not given); later fields break
     * ties. Values come through the extractor and compare as GenericComparator does.
     */
    @SuppressWarnings("unchecked")
    public void sort(String sort, ComparatorFactory.ValueExtractor extractor, RegEntryHelperLoader loader) {
        if (StringUtils.isBlank(sort)) {
            return;
        }
        String[] parts = sort.split(",");
        String[] fields = new String[parts.length];
        boolean[] ascending = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] tokens = parts[i].trim().split("\\s+");
            fields[i] = tokens[0];
            ascending[i] = !(tokens.length > 1 && "DESC".equalsIgnoreCase(tokens[tokens.length - 1]));
        }
        entries.sort(ComparatorFactory.getComparator(fields, ascending, extractor, loader));
    }

    public List<Object> getAsList() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * The text the set was parsed from.
     */
    public String toOriginal() {
        return original;
    }

    @Override
    public Iterator<Object> iterator() {
        return new ArrayList<>(entries).iterator();
    }
}
