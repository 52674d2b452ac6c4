/*
 * Holds one named variable: id, name, value, secret flag, comma-separated restrictions and a
 * selection flag used when listing entries. It is serializable and can be written to JSON. The
 * secret flag controls display only: getValuePrinted and toString mask the value, but toJSON and
 * getVariableValue return it unchanged. A blank id marks an entry that has not been stored yet.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONObject;

public class VarConfig implements Serializable {
    private String id;
    private String name;
    private String variableValue;
    private boolean secret;
    private String restrictions;
    /**
     * Selection is view state set through select or setSelected, yet it takes part in equals and
     * hashCode.
     */
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    @ParameterSafe
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Marks this entry selected only when the given id equals its own; a null argument or a null
     * own id leaves it unselected.
     */
    public void select(String id) {
        this.selected = (id != null && id.equals(getId()));
    }

    public String getId() {
        return id;
    }

    @ParameterSafe
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns "" for a null name so callers can use it without a null check; the raw field may
     * still be null in toJSON.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    @ParameterSafe
    public void setName(String name) {
        this.name = name;
    }

    public String getVariableValue() {
        return variableValue;
    }

    @ParameterSafe
    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public boolean isSecret() {
        return secret;
    }

    @ParameterSafe
    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getRestrictions() {
        return restrictions;
    }

    @ParameterSafe
    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * Compares all six fields, including selected, so two copies of the same entry that differ
     * only in selection are unequal; hashCode uses the same six fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VarConfig varConfig = (VarConfig) o;

        return new EqualsBuilder()
                .append(this.secret, varConfig.secret)
                .append(this.selected, varConfig.selected)
                .append(this.id, varConfig.id)
                .append(this.name, varConfig.name)
                .append(this.variableValue, varConfig.variableValue)
                .append(this.restrictions, varConfig.restrictions)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.id)
                .append(this.name)
                .append(this.variableValue)
                .append(this.secret)
                .append(this.restrictions)
                .append(this.selected)
                .toHashCode();
    }

    /**
     * Replaces a secret value with a fixed mask of ten asterisks whatever its length; a non-secret
     * null value is returned as null.
     */
    public String getValuePrinted() {
        return isSecret() ? "**********" : variableValue;
    }

    @Override
    public String toString() {
        return "VarConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", value='" + getValuePrinted() + '\'' +
                ", secret='" + secret + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", selected=" + selected +
                '}';
    }

    /**
     * Writes the raw value even for secret entries and leaves out selected; a null field is
     * dropped from the object, since org.json removes a key put with null.
     */
    public JSONObject toJSON() {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("value", variableValue)
                .put("secret", secret)
                .put("restrictions", restrictions);
    }

    /**
     * Same comparison as select but without changing state; a null own id never matches.
     */
    public boolean isSameId(String selectedConfigId) {
        return getId() != null && getId().equals(selectedConfigId);
    }

    public boolean isNew() {
        return StringUtils.isBlank(id);
    }

    public boolean hasRestrictions() {
        return StringUtils.isNotBlank(restrictions);
    }

    /**
     * Splits on commas with no trimming, so "a, b" yields "a" and " b"; String.split also drops
     * trailing empty entries, so "a,b," yields two items.
     */
    public String[] getRestrictionsSet() {
        return hasRestrictions() ? restrictions.split(",") : new String[0];
    }
}
