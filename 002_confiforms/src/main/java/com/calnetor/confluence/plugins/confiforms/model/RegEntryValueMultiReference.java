/*
 * A reference that also carries a list of references. The list starts with the instance itself, so
 * getMultiRefs returns the base reference followed by every added one, in the order they were
 * added.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.ArrayList;
import java.util.List;

public class RegEntryValueMultiReference extends RegEntryValueReference {

    private List<RegEntryValueReference> multiRefs = new ArrayList<RegEntryValueReference>();

    private RegEntryValueMultiReference(String pageId, String formName, String fieldName, boolean refToValue, String sortType, String labelFieldName) {
        super(pageId, formName, fieldName, refToValue, sortType, labelFieldName);
        // The self-entry is what makes the base reference the first element of the list.
        multiRefs.add(this);
    }

    public RegEntryValueMultiReference(RegEntryValueReference smartRef) {
        this(smartRef.getPageId(), smartRef.getFormName(), smartRef.getFieldName(), smartRef.isRefToValue(), smartRef.getSortType(), smartRef.getLabelFieldName());
    }

    public void addRegEntryValueReference(RegEntryValueReference regEntryValueReference) {
        multiRefs.add(regEntryValueReference);
    }

    /**
     * Returns the live list, so changes through it affect this object.
     */
    public List<RegEntryValueReference> getMultiRefs() {
        return multiRefs;
    }
}
