/*
 * Handles field definitions whose stored value is an XML list of rows, each row holding a value
 * and attributes such as a label. toStorage turns submitted values into that XML, while
 * getRawValues, merge, remove, replaceValueRef and findIllegalValue parse it through
 * MultiValueHolder, work on the rows and write them back with MultiValueRow.asXML. The options map
 * from getValues is shared: it gives labels on storage, display text on export and the allowed
 * keys for strict validation. shouldExtractValues picks, by concrete subclass, how
 * MultiValueHolder parses stored values, and every parse here passes it.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract
class MultiValueSupportRegEntryDef
    extends RegEntryDef
{
    /**
     * Joins exported entries; a blank separator is replaced by a single space.
     */
    protected String separator;

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public String getSeparator()
    {
        return separator;
    }

    protected MultiValueSupportRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Builds the storage XML. Duplicates are dropped in first-seen order, blank entries are
     * skipped, and each row gets a label from the options map plus every extra attribute. For
     * values {"a","b","a",""} two rows are written, a then b. A null array gives an empty string,
     * not an empty XML list.
     */
    protected String toStorage(String[] values, Map<String,String> attributes)
    {
        List<MultiValueRow> processed = new ArrayList<>();
        if (values != null) {
                LinkedHashSet<String> noDuplicates = new LinkedHashSet<>(Arrays.asList(values));
                for(String val : noDuplicates) {
                    if (StringUtils.isNotBlank(val)) {
                        MultiValueRow multiValueRow = MultiValueRow.createWithValue(val);
                        multiValueRow.setAttributeValue("label", getValues().get(val));
                        // Extra attributes are set after the label, so an attribute named label
                        // replaces it.
                        if (attributes != null) {
                            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                                multiValueRow.setAttributeValue(entry.getKey(), entry.getValue());
                            }
                        }
                        processed.add(multiValueRow);
                    }
                }
                return MultiValueRow.asXML(processed);
            }
        return "";   
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        return new MultiValueHolder(value, shouldExtractValues());
    }

    /**
     * True only for the six listed subclass types. The flag is passed to each MultiValueHolder
     * parse, so a field type always reads its stored values the same way.
     */
    public boolean shouldExtractValues() {
        return (this instanceof MultiUserSelectRegEntryDef || this instanceof MultiPageRegEntryDef
            || this instanceof MultiJiraIssueRegEntryDef || this instanceof MultiInsightObjectRegEntryDef
            || this instanceof CommentRegEntryDef || this instanceof DynamicMultiLabelRegEntryDef);
    }

    /**
     * Each entry parsed from the stored XML is swapped for its option text when it is an options
     * key, then the entries are joined. With entries x and y, options {x: X} and separator ";",
     * the result is "X;y", or "X y" with a blank separator. If parsing fails the input comes back
     * unchanged, and a later failure returns the text built so far.
     */
    @Override
    public String getValueForExport(String value) {
        try {
            Map < String, String > values=getValues();
            Map<String, String> mv = MultiValueHolder.multiValueToMap(value, "label", shouldExtractValues());
            value = "";
            if (!mv.isEmpty()) {
                for (Map.Entry<String, String> entry : mv.entrySet()) {
                    String entryValue = entry.getValue();
                    if (entryValue != null && values!=null && values.containsKey(entryValue)) {
                        entryValue = values.get(entryValue);
                    }
                    // The first entry has no prefix; later ones get the separator, or a space when
                    // the separator is blank.
                    value += ((value.isEmpty() ? "" : StringUtils.isBlank(separator)? " " : separator) + entryValue);
                }
            }
            return value;
        } catch (Exception e) {
            return value;
        }
    }
    
    /**
     * Blank values pass. Only under strict validation must every row's value be a key of the
     * options map.
     */
    @Override
    public boolean isLegalValue(String value)
    {
        if (StringUtils.isBlank(value))
            return true;

        if (isStrictValidation()){
            Map<String, String> values = getValues();
            MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());
            for ( MultiValueRow multiValueRow : multiValueRows) {
                if (!values.containsKey(multiValueRow.getValue()))
                    return false;
            }
        }

        return true;
    }
   
    /**
     * Passes when no pattern is set or the pattern is exactly "[unique]". Otherwise "[unique]" is
     * removed and the rest must fully match either the raw value or, when the value is an options
     * key, its label.
     */
    @Override
    public boolean isValid(String value) {
        Map<String,String> values = getValues();
        String labelValue = values!=null && values.containsKey(value) ? values.get(value):null;
        return validation == null
            || "[unique]".equals(validation)
            || (value != null && Pattern.compile(validation.replace("[unique]", "")).matcher(value).matches())
            || (labelValue != null && Pattern.compile(validation.replace("[unique]", "")).matcher(labelValue).matches());
    }    
    
    /**
     * Collects searchable strings per row: the value as split by getRawValue, followed by the
     * row's label when that is not blank.
     */
    public String[] getRawValues(String value)
    {
        List<String> rawValues = new ArrayList<>();
        MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());
        for (MultiValueRow multiValueRow : multiValueRows) {
            rawValues.addAll(Arrays.asList(getRawValue(multiValueRow.getValue())));
            String label = multiValueRow.attributeValue("label");
            if ( StringUtils.isNotBlank(label) )
                rawValues.add(label);
        }
        return rawValues.toArray(new String[0]);
    }
   
    /**
     * Subclasses may override this to split a row value. The default gives one element, or none
     * for a blank value.
     */
    protected String[] getRawValue(String value)
    {
        return StringUtils.isNotBlank(value) ? new String[]{value} : new String[0];
    }
   
    /**
     * Copies the settings, options and the smart, database and web service definitions onto a new
     * single-select definition.
     */
    public RegEntryDef toSingleChoiceFieldDef()
    {
        SelectRegEntryDef def = new SelectRegEntryDef(getName(), getTitle(), getDescriptionRawValue(), getPlaceholder(), isRequired(), getCss(), getValidation(), getValidationMessage(), isStrictValidation(), this.restrictions);
        def.setValuesFrom(getValues());
        def.setSmartDefRef(getSmartDefRef(), this.userServiceContext);
        def.setDbDef(getDbDef());
        def.setWsDef(getWsDef());
        return def;
    }

    /**
     * Copies the first request value stored under key+attributeName into attributes under
     * attributeName, and adds nothing when the key is absent. Parameter values must be String
     * arrays.
     */
    protected void findAttribute(String key, String attributeName, Map parameters, LinkedHashMap<String, String> attributes) {
        if (parameters.containsKey(key + attributeName))
            attributes.put(attributeName, ((String[]) parameters.get(key + attributeName))[0]);
    }

    /**
     * Appends the rows of parameterValue after the existing rows without removing duplicates; an
     * empty side adds no rows.
     */
    public String merge(String existingValue, String parameterValue)
    {
        MultiValueRow[] existingValues = StringUtils.isEmpty(existingValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
        MultiValueRow[] newValues = StringUtils.isEmpty(parameterValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(parameterValue, shouldExtractValues());
        List<MultiValueRow> merged = new ArrayList<>(Arrays.asList(existingValues));
        Collections.addAll(merged, newValues);
        return MultiValueRow.asXML(merged);
    }

    /**
     * Drops every row whose value equals valueId and writes the rest back; valueId must not be
     * null.
     */
    public String remove(String existingValue, String valueId)
    {
        MultiValueRow[] existingValues = StringUtils.isEmpty(existingValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
        List<MultiValueRow> processed = new ArrayList<>(Arrays.asList(existingValues));
        Iterator<MultiValueRow> iterator = processed.iterator();
        while ( iterator.hasNext() ) {
            MultiValueRow row = iterator.next();
            if (valueId.equals(row.getValue()))
                iterator.remove();
        }
        return MultiValueRow.asXML(processed);
    }
    
    @Override
    public boolean isEmptyValue(String value)
    {
        // Empty means blank, an empty values element, or a holder that reports no content.
        return StringUtils.isBlank(value) || "<values/>".equals(value.trim()) || ((MultiValueHolder)getOriginalFieldValue(value)).isEmpty();
    }
    
    /**
     * Rows with an id attribute have that id replaced when it equals oldVal. Other rows have their
     * value XML-escaped, split into ids on commas and spaces, matching ids replaced, and the ids
     * rejoined with commas. With "1,2 3", oldVal 2 and newVal 9, the row becomes "1,9,3". The
     * escaped text is what gets stored back.
     */
    public String replaceValueRef(String fieldValue, String oldVal, String newVal)
    {
        MultiValueRow[] multiValueRows = StringUtils.isEmpty(fieldValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(fieldValue,shouldExtractValues());
        List<MultiValueRow> processed = new ArrayList<>();
        for (MultiValueRow multiValueRow : multiValueRows) {
            if (multiValueRow.hasAttributeValue("id")) {
                String fileAttachIdAttributeValue = multiValueRow.attributeValue("id");
                if (oldVal.equals(fileAttachIdAttributeValue)) {
                    multiValueRow.setAttributeValue("id", newVal);
                }
            } else {
                String values = multiValueRow.getValue();
                String pageIds = GeneralUtils.escapeXml(values);
                if (StringUtils.isNotBlank(pageIds)) {
                    List<String> ids = new ArrayList<>();
                    String[] pagesArray = pageIds.split(",");
                    for(String pageId:pagesArray) {
                        String[] pIds = pageId.split(" ");
                        ids.addAll(Arrays.asList(pIds));
                    }

                    for (int i = 0; i < ids.size(); i++) {
                        if (ids.get(i).equals(oldVal)) {
                            ids.set(i, newVal);
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    for (String id : ids) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(id);
                    }
                    multiValueRow.setValue(sb.toString());
                }
            }
            processed.add(multiValueRow);

        }
        return MultiValueRow.asXML(processed);           
    }
    
    /**
     * Returns the first row value that is not an options key, or null when every value is known or
     * the input is blank. getValues is only called when there are rows.
     */
    public String findIllegalValue(String value)
    {
        if ( StringUtils.isNotBlank(value) ) {
            MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());
            Map<String,String> values = multiValueRows.length > 0 ? getValues() : Collections.<String, String>emptyMap();
            for ( MultiValueRow multiValueRow : multiValueRows)
                if (!values.containsKey(multiValueRow.getValue()))
                    return multiValueRow.getValue();
        }
        return null;
    }
    
}
