/*
 * Parses a stored multi-value string into MultiValueRow objects and exposes them as ids, labels,
 * id/label pairs, JSON or text. The stored string is either a "<values>" XML document or a plain
 * comma-separated list. Instance methods mostly go through getMultiValueRows, which parses
 * storageValue once and caches the array in valueRows. The static overloads and getAsIdLabelPairs
 * parse again on every call. Ids and labels come from createdMultiValueMap, which is keyed by row
 * value, so repeated values collapse into one entry.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Iteration and the ValuesList methods read the cached rows; size-style methods count distinct row
 * values, not raw rows.
 */
public class MultiValueHolder implements Iterable<MultiValueRow>, ValuesList {

    /**
     * Raw stored text as given to the constructor; toString returns it unchanged and every parse
     * starts from it.
     */
    protected String storageValue = "";

    /**
     * Used to only evaluate the elements once.
     */
    private MultiValueRow[] valueRows = null;

    /**
     * When true, plain rows whose text holds commas are split into separate, trimmed, deduplicated
     * rows; comment and attachment rows are never split.
     */
    private boolean extractVals = true;

    public MultiValueHolder(String storageValue, boolean extractVals) {
        this.storageValue = storageValue;
        this.extractVals = extractVals;
    }

    public static MultiValueRow[] fromStorage(String value, boolean extractVals) {
        return MultiValueHolder.getMultiValueRows(value, extractVals);
    }

    public static MultiValueRow[] getMultiValueRows(String storageValue, boolean extractVals) {
        return readInAsElements(storageValue, extractVals);
    }

    /**
     * Trimmed, case-insensitive check: " <VALUES><value>a</value></VALUES>" gives true, while
     * "a,b" and null give false.
     */
    public static boolean isMultiValueStorage(String fieldValue) {
        return (
                fieldValue != null && (fieldValue.trim().equalsIgnoreCase("<values/>")
                                       || fieldValue.trim().toLowerCase().startsWith("<values>")
                )
        );
    }

    public MultiValueRow[] getMultiValueRows() {
        // The empty array is non-null too, so an empty result is also cached and never recomputed
        // for this instance.
        if (valueRows != null) return valueRows;
        valueRows = readInAsElements(storageValue, extractVals);
        return valueRows;
    }

    /**
     * Blank text and the known empty markers give an empty array without parsing. Text that does
     * not start with "<" is read as a comma-separated list. Anything else is parsed as XML through
     * org.json, where an element that has attributes keeps its text under "content", which is the
     * key MultiValueRow.getValue reads.
     */
    private static MultiValueRow[] readInAsElements(String storageValue, boolean extractVals) {
        if (StringUtils.isBlank(storageValue) || "<values/>".equals(storageValue) || "<values><value>&lt;values/&gt;</value></values>".equals(storageValue)) {
            return new MultiValueRow[0];
        }

        List<MultiValueRow> read = new ArrayList<MultiValueRow>();
        if (!storageValue.trim().startsWith("<")) {
            processAsUsers(storageValue, read);
        } else try {
            String[] rows = (storageValue.contains("</values>") ? StringUtils.splitByWholeSeparator(storageValue, "</values>") : new String[]{storageValue});
            for (String row : rows) {
                if (StringUtils.isNotBlank(row)) {

                    JSONObject rootObject = XML.toJSONObject(row + (storageValue.contains("</values>") ? "</values>" : ""));

                    // get throws when the piece has no values element; the catch ends the whole
                    // loop, and rows gathered from earlier pieces are still returned.
                    Object nodeVals = rootObject.get("values");
                    Object val = null;
                    JSONArray rowsArray = new JSONArray();

                    // Several value children arrive as a JSONArray and one child as a single item;
                    // a values object without value children is itself the row, and a plain values
                    // node becomes the single row.
                    if (nodeVals instanceof JSONObject) {
                        JSONObject values = rootObject.getJSONObject("values");
                        val = (values.has("value") ? values.get("value") : values);

                        if (val instanceof JSONArray) {
                            rowsArray.putAll(values.getJSONArray("value"));
                        } else {
                            rowsArray.put(val);
                        }
                    } else
                        rowsArray.put(nodeVals);

                    for (int i = 0; i < rowsArray.length(); i++) {
                        Object item = rowsArray.isNull(i) ? null : rowsArray.get(i);
                        // Object items keep all their keys, so "<value label=\"Red\">r</value>"
                        // becomes a row with content "r" and label "Red"; a JSON null becomes an
                        // empty row and any other item becomes its text.
                        MultiValueRow multiValueRow = (item instanceof JSONObject) ? MultiValueRow.create(rowsArray.getJSONObject(i)) : (item == null) ? MultiValueRow.createEmpty() : MultiValueRow.createWithValue(item.toString());
                        // Rows with neither content nor any other key are dropped.
                        if (!multiValueRow.isEmpty()) {

                            String text = multiValueRow.getValue();

                            //the following will handle the case when storage format contains the ids together separated with comma
                            // like '<value>a,b,c</value><value>d,e,f</value>' therefore MultiValueRow will contain 'a,b,c','d,e,f'.
                            if (StringUtils.isNotBlank(text) && extractVals && !MultiValueHolder.isComment(multiValueRow) && !MultiValueHolder.isAttachment(multiValueRow)) {
                                // Example: " a, b ,a," splits to " a", " b ", "a" (String.split
                                // drops the trailing empty part), trims to a, b, a and dedupes to
                                // rows "a" and "b". The new rows carry only content, so attributes
                                // of the original row such as label are not kept.
                                if (text.contains(",")) {
                                    String[] vals = text.split(",");
                                    for (int k = 0; k < vals.length; k++) vals[k] = vals[k].trim();
                                    LinkedHashSet<String> removeddups = new LinkedHashSet<String>(Arrays.asList(vals));
                                    for (String v : removeddups) {
                                        if (StringUtils.isNotBlank(v)) {
                                            read.add(MultiValueRow.createWithValue(v.trim()));
                                        }
                                    }
                                } else
                                    read.add(multiValueRow);
                            } else {
                                // Also reached for rows with blank text but other keys, which are
                                // kept; only a row whose value is literally "<values/>" is dropped
                                // here.
                                if (!"<values/>".equals(multiValueRow.getValue()))
                                    read.add(multiValueRow);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (!storageValue.trim().startsWith("<")) {
                processAsUsers(storageValue, read);
            }
        }
        return read.toArray(new MultiValueRow[read.size()]);
    }

    /**
     * Splits on commas, trims, drops blanks and keeps the first of each duplicate in order: "bob,
     * alice,,bob" gives rows "bob" and "alice".
     */
    private static void processAsUsers(String storageValue, List<MultiValueRow> read) {
        Set<String> unames = new LinkedHashSet<String>();
        String[] usernames = storageValue.split(",");
        for (String u : usernames) {
            if (StringUtils.isNotBlank(u.trim())) unames.add(u.trim());
        }
        for (String uname : unames) {
            read.add(MultiValueRow.createWithValue(uname));
        }
    }

    /**
     * A row counts as a comment when its timestamp attribute is present and non-blank.
     */
    public static boolean isComment(MultiValueRow multiValueRow) {
        return multiValueRow != null && multiValueRow.hasAttributeValue("timestamp");
    }

    /**
     * Any one non-blank contentType, name or id attribute marks a row as an attachment, so a row
     * carrying an id attribute is treated as one.
     */
    public static boolean isAttachment(MultiValueRow multiValueRow) {
        return multiValueRow != null && (multiValueRow.hasAttributeValue("contentType") || multiValueRow.hasAttributeValue("name") || multiValueRow.hasAttributeValue("id"));
    }

    /**
     * Counts map entries, so two rows that both hold "a" count as one.
     */
    public int getSize() {
        return getLabels().size();
    }

    public int length() {
        return getSize();
    }

    public int size() {
        return getSize();
    }

    public List<IdLabelPair> getLabelsList() {
        MultiValueRow[] elements = getMultiValueRows();
        return getIdLabelPairs(elements, null);
    }

    /**
     * Rows whose GeneralUtils.xssSafe value is blank are skipped. The label comes from the row's
     * label attribute, or else from def's lookup by id when def is given and has values. The pair
     * stores the raw row value, and its label may stay blank when neither source yields one.
     */
    private static List<IdLabelPair> getIdLabelPairs(MultiValueRow[] multiValueRows, RegEntryDef def) {
        List<IdLabelPair> labels = new ArrayList<IdLabelPair>();
        for (MultiValueRow val : multiValueRows) {
            String labelsValue = GeneralUtils.xssSafe(val.getValue());
            if (StringUtils.isNotBlank(labelsValue)) {
                String label = val.attributeValue("label");
                //try lookup
                if (StringUtils.isBlank(label) && def != null && def.hasValues()) {
                    String labelById = def.lookupLabelById(val.getValue());
                    if (StringUtils.isNotBlank(labelById)) {
                        label = labelById;
                    }
                }
                labels.add(new IdLabelPair(val.getValue(), label));
            }
        }
        return labels;
    }

    public static List<IdLabelPair> getLabelsList(String storageValue, boolean extractVals) {
        MultiValueRow[] elements = getMultiValueRows(storageValue, extractVals);
        return getIdLabelPairs(elements, null);
    }

    /**
     * Parses again instead of using the cache, and is the only path here that passes a RegEntryDef
     * for label lookup.
     */
    public Collection<IdLabelPair> getAsIdLabelPairs(RegEntryDef def) {
        MultiValueRow[] elements = readInAsElements(storageValue, extractVals);
        return getIdLabelPairs(elements, def);
    }

    public Collection<IdLabelPair> getAsIdLabelPairs() {
        return getLabelsList(storageValue, extractVals);
    }

    /**
     * Each entry is the row's label attribute, or the row value when the row has no non-blank
     * label.
     */
    public Collection<String> getLabels() {
        return multiValueToMap("label").values();
    }

    public Collection<String> getIds() {
        return multiValueToMap(null).values();
    }

    public boolean hasLabel(String label) {
        Collection<String> labels = getLabels();
        for (String storedLabel : labels) {
            if (storedLabel != null && storedLabel.equals(label))
                return true;
        }

        return false;
    }

    public boolean hasId(String id) {
        Collection<String> ids = getIds();
        for (String storedId : ids) {
            if (storedId != null && storedId.equals(id))
                return true;
        }

        return false;
    }

    private Map<String, String> multiValueToMap(String attributeName) {
        MultiValueRow[] elements = getMultiValueRows();
        return createdMultiValueMap(attributeName, elements);
    }

    public static Map<String, String> multiValueToMap(String storageValue, String attributeName, boolean extractVals) {
        MultiValueRow[] elements = getMultiValueRows(storageValue, extractVals);
        return createdMultiValueMap(attributeName, elements);
    }

    /**
     * Keys are row values. With an attribute name, the mapped value is that attribute when it is
     * non-blank and otherwise the row value: rows r(label Red) and g give {r=Red, g=g}. A repeated
     * value keeps its first position but takes the later row's mapped value.
     */
    private static Map<String, String> createdMultiValueMap(String attributeName, MultiValueRow[] elements) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (elements != null) {
            for (MultiValueRow multiValueRow : elements) {
                if (StringUtils.isNotBlank(attributeName)) {
                    map.put(multiValueRow.getValue(), multiValueRow.hasAttributeValue(attributeName) ? multiValueRow.attributeValue(attributeName) : multiValueRow.getValue());
                } else {
                    map.put(multiValueRow.getValue(), multiValueRow.getValue());
                }
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return storageValue;
    }

    /**
     * The "[]" check matters because "[]" does not start with "<" and would otherwise parse as one
     * comma-list row; when no marker matches, size() parses and caches the rows.
     */
    public boolean isEmpty() {
        return (StringUtils.isBlank(storageValue) ||
                "[]".equals(storageValue.trim()) ||
                "<values/>".equals(storageValue.trim()) ||
                "<values><value>&lt;values/&gt;</value></values>".equals(storageValue.trim())
                || size() == 0);
    }

    /**
     * Labels are joined with no separator: "Red" and "Green" give "RedGreen".
     */
    public String getLabelsAsString() {
        Collection<String> labels = getLabels();
        StringBuilder sb = new StringBuilder();
        for (String label : labels) {
            sb.append(label);
        }
        return sb.toString();
    }

    /**
     * One JSON object is added per row. The attachment test runs before the comment test, so a row
     * that matches both is written as an attachment. A plain row whose GeneralUtils.xssSafe id is
     * blank still adds an empty object.
     */
    public JSONArray toJSON() {
        JSONArray values = new JSONArray();
        MultiValueRow[] rows = getMultiValueRows();
        if (rows != null) {
            for (MultiValueRow multiValueRow : rows) {
                JSONObject jsonObject = new JSONObject();
                if (MultiValueHolder.isAttachment(multiValueRow)) {
                    addJSONField(jsonObject, multiValueRow, "id");
                    addJSONField(jsonObject, multiValueRow, "contentType");
                    addJSONField(jsonObject, multiValueRow, "version");
                    addJSONField(jsonObject, multiValueRow, "name");
                    jsonObject.put("fileName", multiValueRow.getValue());

                } else if (MultiValueHolder.isComment(multiValueRow)) {
                    addJSONField(jsonObject, multiValueRow, "timestamp");
                    addJSONField(jsonObject, multiValueRow, "user");
                    jsonObject.put("content", multiValueRow.getValue());
                } else {
                    String idValue = GeneralUtils.xssSafe(multiValueRow.getValue());
                    if (StringUtils.isNotBlank(idValue)) {
                        jsonObject.put("id", idValue);
                        jsonObject.put("label", multiValueRow.attributeValue("label"));
                    }
                }
                values.put(jsonObject);
            }
        }
        return values;
    }

    /**
     * Only attributes that are present and non-blank are copied.
     */
    private void addJSONField(JSONObject jsonObject, MultiValueRow multiValueRow, String name) {
        if (multiValueRow.hasAttributeValue(name)) jsonObject.put(name, multiValueRow.attributeValue(name));
    }

    /**
     * Writes one "id label" line per pair from a fresh parse; "r" labelled "Red" gives "r Red\n".
     */
    public String dumpToString() {
        Collection<IdLabelPair> asIdLabelPairs = getAsIdLabelPairs();
        if (asIdLabelPairs.isEmpty()) return "";
        StringBuilder values = new StringBuilder();
        for (IdLabelPair pair : asIdLabelPairs) {
            values.append(pair.getId()).append(" ").append(pair.getLabel()).append("\n");
        }
        return values.toString();
    }

    /**
     * Arrays.asList gives a fixed-size view of the cached array, so remove through this iterator
     * throws.
     */
    public Iterator<MultiValueRow> iterator() {
        return Arrays.asList(getMultiValueRows()).iterator();
    }

    /**
     * The false-checkbox string is matched exactly, with no trimming.
     */
    public boolean isEmptyCheckboxGroup() {
        return isEmpty() || "<values><value>false</value></values>".equals(toString());
    }

    public String[] getValues() {
        return getIds().toArray(new String[0]);
    }

    /**
     * Compares against row values (ids), not labels, with an exact match.
     */
    public boolean hasValue(String value) {
        return new LinkedHashSet<String>(getIds()).contains(value);
    }
}
