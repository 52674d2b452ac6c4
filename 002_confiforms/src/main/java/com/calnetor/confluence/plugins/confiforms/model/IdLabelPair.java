/*
 * Pairs an option id with its display label, and acts as a single-value ValuesList whose only
 * possible value is the id. Equality and hashing use both parts, while toString, getValues and
 * hasValue use the id alone.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IdLabelPair implements ValuesList
{
    /**
     * Has a blank id, so isEmpty returns true for it.
     */
    public static final IdLabelPair EMPTY = new IdLabelPair("", "");
    private final String id;
    private final String label;

    public IdLabelPair(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    /**
     * Creates one pair per map entry, in the map's iteration order.
     */
    public static List<IdLabelPair> create(Map<String, String> values) {
        final ArrayList<IdLabelPair> options = new ArrayList<>();
        for(Map.Entry<String, String> entry : values.entrySet()){
            options.add(new IdLabelPair(entry.getKey(), entry.getValue()));
        }
        return options;
    }

    public boolean isNotEmpty(){
        return !isEmpty();
    }

    /**
     * Depends on the id only, so a whitespace-only id counts as empty even when a label is set.
     */
    public boolean isEmpty(){
        return StringUtils.isBlank(id);
    }

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean hasLabel(String label) {
        return GeneralUtils.unnullify(label).equals(this.label);
    }

    public boolean hasId(String id) {
        return GeneralUtils.unnullify(id).equals(this.id);
    }

    @Override
    public String toString()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdLabelPair that = (IdLabelPair)o;

        return (id != null ? id.equals(that.id) : that.id == null) &&
                (label != null ? label.equals(that.label) : that.label == null);

    }

    @Override
    public int hashCode()
    {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    /**
     * Uses the same text as both id and label.
     */
    public static IdLabelPair create(String label)
    {
        return new IdLabelPair(label, label);
    }

    @Override
    public String[] getValues()
    {
        // A blank id gives an empty array rather than an array holding a blank string.
        return StringUtils.isBlank(id) ? new String[0] : new String[]{id};
    }

    @Override
    public boolean hasValue(String value)
    {
        // A blank id never matches anything, not even a blank value.
        return StringUtils.isNotBlank(id) && id.equals(value);
    }
}
