/*
 * Holds a fixed description of one field: its name, a type string, an optional label, input and
 * output formats, CSS and an element id. asFields turns each key of a context map into a bare
 * STRING field, and determineType maps free-form type text onto the FieldType enum. getLabelOrName
 * and getClassName work out display values from the stored name and label.
 */
package com.calnetor.confluence.plugins.confirest.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfiDocField {

    /**
     * These are the values determineType can return, with STRING as its fallback.
     */
    public enum FieldType {
        LINK,
        DATE,
        NUMBER,
        STRING,
        IMAGE,
        EMAIL,
        ARRAY,
        HTML,
        MARKUP,
        MARKDOWN
    }

    private final String name;
    private final String type;
    private final String label;
    private final String inputFormat;
    private final String outputFormat;
    private final String elementId;
    private final String css;

    /**
     * Makes one field per map key, in the map's key iteration order, and ignores the values. An
     * empty map gives an empty list.
     */
    public static List<ConfiDocField> asFields(Map<String, String> workingContext) {
        List<ConfiDocField> fields = new ArrayList<ConfiDocField>();
        for (String fieldName : workingContext.keySet()) {
            fields.add(new ConfiDocField(fieldName));
        }
        return fields;
    }

    /**
     * Builds a name-only field whose type is the enum constant name "STRING" and whose other parts
     * are all null.
     */
    public ConfiDocField(String name) {
        this(name, null, FieldType.STRING.name(), null, null, null, null);
    }

    /**
     * Parameter order differs from the field order: type is third, after label, and css comes
     * before elementId.
     */
    public ConfiDocField(String name, String label, String type, String inputFormat, String outputFormat, String css, String elementId) {
        this.name = name;
        this.label = label;
        // The type is kept as the given text and is not checked against FieldType.
        this.type = type;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.css = css;
        this.elementId = elementId;
    }

    public String getCss() {
        return css;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /**
     * StringUtils.isEmpty treats both null and "" as empty, so a label of "" still shows the name.
     */
    public String getLabelOrName() {
        return StringUtils.isEmpty(label) ? name : label;
    }

    /**
     * The class name is worked out from name through GeneralUtils.prepareCfField on each call and
     * is not cached.
     */
    public String getClassName() {
        return GeneralUtils.prepareCfField(name);
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getElementId() {
        return elementId;
    }

    @Override
    public String toString() {
        return "ConfiDocField{" +
                "css='" + css + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", type='" + type + '\'' +
                ", inputFormat='" + inputFormat + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", elementId='" + elementId + '\'' +
                '}';
    }

    /**
     * Matching ignores case, so "date" and "DATE" both give DATE. null, "String" and any unmatched
     * text all fall through to STRING.
     */
    public static FieldType determineType(final String type) {
        if ("Link".equalsIgnoreCase(type)) {
            return FieldType.LINK;
        } else if ("Date".equalsIgnoreCase(type)) {
            return FieldType.DATE;
        } else if ("Number".equalsIgnoreCase(type)) {
            return FieldType.NUMBER;
        } else if ("Image".equalsIgnoreCase(type)) {
            return FieldType.IMAGE;
        } else if ("Email".equalsIgnoreCase(type)) {
            return FieldType.EMAIL;
        } else if ("Array".equalsIgnoreCase(type)) {
            return FieldType.ARRAY;
        } else if ("Html".equalsIgnoreCase(type)) {
            return FieldType.HTML;
        } else if ("Markup".equalsIgnoreCase(type)) {
            return FieldType.MARKUP;
        } else if ("Markdown".equalsIgnoreCase(type)) {
            return FieldType.MARKDOWN;
        }

        return FieldType.STRING;
    }
}
