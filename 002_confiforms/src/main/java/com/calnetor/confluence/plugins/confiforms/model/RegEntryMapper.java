/*
 * Turns a JSON request shaped like {"fields": {...}} into a map from parameter name to string
 * array, keeping field order. A plain value gives a one-element array and a null gives [""]. An
 * array is split into multi-value parameters from its plain items and multi-row parameters from
 * its object items. Bad input surfaces as IllegalArgumentException, with JSON parse errors wrapped
 * into it.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegEntryMapper {
    public static Map<String, String[]> create(String mappingContents) {

        if (StringUtils.isBlank(mappingContents))
            throw new IllegalArgumentException("Entry mapping request cannot be empty");

        Map<String, String[]> entryParams = new LinkedHashMap<String, String[]>();
        try {

            JSONObject assetMappingJSON = new JSONObject(mappingContents);

            // This is thrown inside the try but is not a JSONException, so it reaches the caller
            // unchanged.
            if (!assetMappingJSON.has("fields") || !(assetMappingJSON.get("fields") instanceof JSONObject)) {
                throw new IllegalArgumentException("Incorrect format for the asset mapping request");
            }
            JSONObject fields = assetMappingJSON.getJSONObject("fields");
            if (fields.keySet().isEmpty()) {
                throw new IllegalArgumentException("Entry mapping must have at least one field specified");
            }
            for (String field : fields.keySet()) {
                Object o = fields.get(field);
                // isNull is also true when the key is missing, so an object value without a key
                // equal to the field name, such as "color": {"x":1}, maps to [""]; an object that
                // holds that key falls through to its toString.
                if (JSONObject.NULL.equals(o) || (o instanceof JSONObject && ((JSONObject) o).isNull(field))) {
                    entryParams.put(field, new String[]{""});
                } else if (o instanceof JSONArray) {

                    Set<String> fieldParamsSet = new LinkedHashSet<String>();
                    JSONArray fieldParams = (JSONArray) o;

                    Set<String> groupNames = new LinkedHashSet<>();

                    for (int i = 0; i < fieldParams.length(); i++) {

                        Object fieldParam = fieldParams.get(i);
                        if (fieldParam != null && !JSONObject.NULL.equals(fieldParam)) {
                            if (GeneralUtils.isJSONObject(fieldParam.toString())) {

                                //Multi-row
                                JSONObject multiRow = new JSONObject(fieldParam.toString());

                                // The group number follows the array position, null items
                                // included: an object at index 2 becomes "grp3".
                                String group = "grp" + (i + 1);
                                groupNames.add(group);

                                Set<String> multiRowFields = multiRow.keySet();
                                for (String fld : multiRowFields) {
                                    if ("id".equals(fld)) {
                                        // Example: field "items" with first element
                                        // {"id":"e1","qty":2} gives "grp1items__entryId"=["e1"]
                                        // and "grp1items__qty"=["2"].
                                        entryParams.put(group + field + "__entryId", new String[]{multiRow.getString(fld)});
                                    } else {
                                        Object val = multiRow.get(fld);
                                        if (val != null) {
                                            entryParams.put(group + field + "__" + fld, new String[]{val.toString()});
                                        }
                                    }
                                }
                            } else {
                                //Multi-value
                                fieldParamsSet.add(fieldParam.toString());
                            }
                        }

                    }
                    if (!groupNames.isEmpty()) {
                        // Lists the group names in array order so the rows can be found under
                        // their grpN prefixes.
                        entryParams.put(field + "__mrk", groupNames.toArray(new String[groupNames.size()]));
                    }

                    // The field is always written, with an empty array when every item was an
                    // object or null; repeated plain items collapse through the set.
                    entryParams.put(field, fieldParamsSet.toArray(new String[fieldParamsSet.size()]));

                } else if (o != null) {
                    entryParams.put(field, new String[]{o.toString()});
                }
            }
            return entryParams;
        } catch (JSONException e) {
            // The parser message is passed through GeneralUtils.xssSafe before it goes into the
            // exception text.
            throw new IllegalArgumentException("Entry mapping request must be in a JSON format, but it is not. " + GeneralUtils.xssSafe(e.getMessage()));
        }
    }
}
