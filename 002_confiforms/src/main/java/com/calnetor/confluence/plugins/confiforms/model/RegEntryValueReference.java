/*
 * Describes where a field's values come from: page id, form name, field name, whether it refers to
 * a value, a sort flag and a label field name. All fields can be changed through setters. equals
 * and hashCode use every field except pageIdOriginal, so changing one of those fields changes
 * equality and the hash code.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import org.apache.commons.lang.StringUtils;

public class RegEntryValueReference {

    /**
     * Shared instance with blank strings and refToValue false.
     */
    public static final RegEntryValueReference EMPTY = new RegEntryValueReference("", "", "", false, "", "");

    private String pageId;
    private String pageTitle;
    private String formName;
    private String fieldName;
    private boolean refToValue;
    private String sortType;
    private String labelFieldName;

    /**
     * Optional page id that getPageIdOriginal prefers over pageId when it is non-blank.
     */
    private String pageIdOriginal;

    public RegEntryValueReference(String pageId, String formName, String fieldName, boolean refToValue, String sortType, String labelFieldName) {
        this.pageId = pageId;
        // Starts as "" rather than null; equals and hashCode both compare it.
        this.pageTitle = "";
        this.formName = formName;
        this.fieldName = fieldName;
        this.refToValue = refToValue;
        this.sortType = sortType;
        this.labelFieldName = labelFieldName;
    }

    public static RegEntryValueReference create(String formName, ConversionContext conversionContext) {
        // Takes the page id from the conversion context's entity, points at field "id" with
        // refToValue true, uses a null sort type (no sorting) and a blank label field.
        return new RegEntryValueReference(conversionContext.getEntity().getIdAsString(), formName, "id", true, null, "");
    }

    public String getPageId() {
        return pageId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFormName() {
        return formName;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public boolean isRefToValue() {
        return refToValue;
    }

    public void setRefToValue(boolean refToValue) {
        this.refToValue = refToValue;
    }

    /**
     * "false" means ascending and "true" means descending. A blank value means no sort, and any
     * other text, such as "asc", matches none of the three although hasSortingType still returns
     * true.
     */
    public boolean isAscending() {
        return "false".equals(sortType);
    }

    public boolean isDescending() {
        return "true".equals(sortType);
    }

    public boolean isNoSort() {
        return StringUtils.isBlank(sortType);
    }

    public String getSortType() {
        return sortType;
    }

    public String getLabelFieldName() {
        return labelFieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a RegEntryValueMultiReference never equals a plain
        // reference that has the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        RegEntryValueReference that = (RegEntryValueReference) o;

        if (refToValue != that.refToValue) return false;
        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
        if (formName != null ? !formName.equals(that.formName) : that.formName != null) return false;
        if (labelFieldName != null ? !labelFieldName.equals(that.labelFieldName) : that.labelFieldName != null)
            return false;
        if (pageId != null ? !pageId.equals(that.pageId) : that.pageId != null) return false;
        if (pageTitle != null ? !pageTitle.equals(that.pageTitle) : that.pageTitle != null) return false;
        if (sortType != null ? !sortType.equals(that.sortType) : that.sortType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = pageId != null ? pageId.hashCode() : 0;
        result = 31 * result + (pageTitle != null ? pageTitle.hashCode() : 0);
        result = 31 * result + (formName != null ? formName.hashCode() : 0);
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        result = 31 * result + (refToValue ? 1 : 0);
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (labelFieldName != null ? labelFieldName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Smart field configuration: " +
                "fieldName='" + fieldName + '\'' +
                ", pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                ", formName='" + formName + '\'' +
                ", refToValue='" + refToValue + '\'' +
                ", sortType='" + sortType + '\'' +
                ", labelFieldName='" + labelFieldName + '\'';
    }

    public SortingType getSortTypeAsSortingType() {
        // Null when the sort type is blank; otherwise isDescending() goes in as the second
        // argument, so every non-blank value except "true" gives false there.
        return isNoSort() ? null : new SortingType(false, isDescending());
    }

    public boolean hasSortingType() {
        return StringUtils.isNotBlank(sortType);
    }

    public void setPageIdOriginal(String pageIdOriginal) {
        this.pageIdOriginal = pageIdOriginal;
    }

    public String getPageIdOriginal() {
        // Falls back to pageId when no non-blank original id has been set.
        return StringUtils.isNotBlank(this.pageIdOriginal) ? this.pageIdOriginal : this.getPageId();
    }
}
