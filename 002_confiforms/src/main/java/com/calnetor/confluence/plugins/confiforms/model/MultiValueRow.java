/*
 * Holds one stored value as a JSONObject whose "content" key is the value text and whose other
 * keys are attributes such as label or timestamp. Rows are read and changed in place through the
 * accessors and setters, and asXML writes a list of them back to XML.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class MultiValueRow {
    /**
     * The given JSONObject is wrapped, not copied, so setters change the caller's object too.
     */
    private final JSONObject data;

    public MultiValueRow(JSONObject data) {
        this.data = data;
    }

    public static MultiValueRow createWithValue(String value) {
        return new MultiValueRow(new JSONObject().put("content", value));
    }

    public static MultiValueRow create(JSONObject jsonObject) {
        return new MultiValueRow(jsonObject);
    }

    /**
     * Null or empty input gives "". Each row's JSON goes into the array under "values", so
     * org.json writes one values element per row, the concatenated form that MultiValueHolder
     * splits on the closing tag.
     */
    public static String asXML(List<MultiValueRow> rows) {
        if (rows == null || rows.isEmpty()) return "";
        JSONObject valuesDoc = new JSONObject();
        JSONArray values = new JSONArray();
        for (MultiValueRow row : rows) {
            values.put(row.asRawJSON());
        }
        valuesDoc.put("values", values);
        return XML.toString(valuesDoc);
    }

    public static MultiValueRow createEmpty() {
        return new MultiValueRow(new JSONObject());
    }

    private JSONObject asRawJSON() {
        return data;
    }

    public String getValue() {
        return attributeValue("content");
    }

    public String attributeValue(String property) {
        return ValueLookupHelper.getPropertyAsString(data, property);
    }

    public boolean hasAttributeValue(String property) {
        // True only for a named key that exists and whose string form is non-blank.
        return StringUtils.isNotBlank(property) && data.has(property) && StringUtils.isNotBlank(attributeValue(property));
    }

    /**
     * A row that has no content but does have another key, such as only a label, is not empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(getValue()) && data.isEmpty();
    }

    public void setValue(String newValue) {
        data.put("content", newValue);
    }

    public void setAttributeValue(String property, String newValue) {
        data.put(property, newValue);
    }

    @Override
    public String toString() {
        return data == null ? "" : data.toString();
    }
}
