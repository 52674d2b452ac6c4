package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Describes a form's fields as JSON. */
public class DefinitionAction extends BaseAction {

    /** {"name": form name, "fields": [each field's JSON]}. */
    public static JSONObject defsToJSON(String formName, List<RegEntryDef> defs) {
        JSONArray fields = new JSONArray();
        for (RegEntryDef def : defs) {
            fields.put(def.toJSON());
        }
        return new JSONObject().put("name", formName).put("fields", fields);
    }
}
