package com.calnetor.confluence.plugins.confiforms.model;

import org.apache.commons.lang.StringUtils;

/**
 * How the options of a choice field are ordered: by id (the key) or by label, ascending or
 * reversed.
 */
public class SortingType {
    private final boolean byId;
    private final boolean reverse;

    public SortingType(boolean byId, boolean reverse) {
        this.byId = byId;
        this.reverse = reverse;
    }

    /**
     * Reads a sort setting such as "label", "id", "label-reverse" or "id desc". Blank text, or
     * text that names no sort, gives null (options keep their given order).
     */
    public static SortingType create(String sort) {
        if (StringUtils.isBlank(sort)) {
            return null;
        }
        String s = sort.trim().toLowerCase();
        boolean byId = s.startsWith("id") || s.contains("byid");
        boolean reverse = s.contains("reverse") || s.contains("desc");
        if (!byId && !reverse && !s.startsWith("label") && !s.contains("bylabel")) {
            return null;
        }
        return new SortingType(byId, reverse);
    }

    public boolean isById() {
        return byId;
    }

    public boolean isReverse() {
        return reverse;
    }

    @Override
    public String toString() {
        return (byId ? "id" : "label") + (reverse ? "-reverse" : "");
    }
}
