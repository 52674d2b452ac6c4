/*
 * Holds one page property as a key and a raw storage-format value, plus a rendered form that is
 * filled lazily. Plain values count as rendered from construction. Values carrying a structured
 * macro stay unrendered until renderValue converts them to view HTML through the supplied
 * XhtmlContent and ConversionContext. Equality and hashing use only key and value, so rendering
 * never changes a property's identity in sets or maps.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PageProperty implements Serializable {
    private final String key;
    private final String value;
    private String renderedValue;

    public PageProperty(String key, String value) {
        this.key = key;
        this.value = value;
        // Macro-bearing values leave renderedValue null, which is what later lets renderValue run.
        if(!isWithMacro()){
            // skip rendering
            renderedValue = value;
        }
    }
    /**
     * Linear scan by exact, case-sensitive key match; a null list yields false.
     */
    public static boolean has(String propertyName, List<PageProperty> pageProperties ){
        if(pageProperties != null) {
            for (PageProperty pageProperty : pageProperties) {
                if(pageProperty.getKey().equals(propertyName)){
                    return true;
                }
            }
        }
        return false;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isWithMacro() {
        return isWithMacro(value);
    }

    public static boolean isWithMacro(String value) {
        // The marker includes the trailing space, so '<ac:structured-macro ac:name=...' matches
        // while a bare '<ac:structured-macro>' does not.
        return StringUtils.isNotBlank(value) && value.contains("<ac:structured-macro ");
    }

    public void renderValue(XhtmlContent xhtmlContent, ConversionContext conversionContext) {
        // Skipped once renderedValue is non-blank, whether it was set by the constructor or by an
        // earlier successful call.
        if(!hasRenderedValue() && StringUtils.isNotBlank(value)) {
            ConfiDocLogger.log("Rich contents page property found. Name = '" + key + "'. Will attempt to render...");
            String outputType = conversionContext.getPageContext().getOutputType();
            try {
                // trick the renderer to render in display mode
                conversionContext.getPageContext().setOutputType("display");
                renderedValue = MacroUtils.convertStorageToView(xhtmlContent, value, conversionContext);
            } catch (Exception ignored ) {
            }finally {
                conversionContext.getPageContext().setOutputType(outputType);
            }
        }
    }

    public String getRenderedValue() {
        return renderedValue;
    }

    public boolean hasRenderedValue(){
        return StringUtils.isNotBlank(renderedValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageProperty that = (PageProperty) o;
        if (!Objects.equals(key, that.key)) return false;
        return Objects.equals(value, that.value);

    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PageProperty{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    public StringVariable asStringVariable() {
        // Uses the raw value, not the rendered one.
        return new StringVariable(key, value);
    }
}
