/*
 * Holds one named value with an optional comma-separated restrictions string and turns it into
 * JSON. The no-argument constructor plus setters lets it be filled as a bean, and the restrictions
 * string drives both hasRestrictions and getRestrictionsSet.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class ConfiDocGlobals {
    public static final String ALL = "*";

    private String name;
    private String value;
    private String restrictions;

    public ConfiDocGlobals(String name, String value, String restrictions) {
        this.name = name;
        this.value = value;
        this.restrictions = restrictions;
    }
    public ConfiDocGlobals() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Marked HtmlSafe so Velocity templates output the same value as getValue without
     * HTML-escaping it.
     */
    @HtmlSafe
    public String getValueHtml() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("name", name).put("value", value).put("restrictions", restrictions);
    }

    public boolean hasRestrictions(){
        return StringUtils.isNotBlank(restrictions);
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". Blank or null restrictions
     * give an empty array, never null.
     */
    public String[] getRestrictionsSet(){
        return hasRestrictions() ? restrictions.split(",") : new String[]{};
    }

}
