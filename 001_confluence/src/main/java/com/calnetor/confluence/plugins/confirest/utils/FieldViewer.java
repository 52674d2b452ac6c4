/*
 * Turns a field value read from an entry object into text or HTML, based on the field's declared
 * type and its input and output formats. renderHtml and the static getters fetch the value through
 * ConfiDocData.getProperty. They then pass it to applyTypeAndFormatHtml for markup or to
 * applyTypeAndFormat for plain text, and an exception on the way yields an empty string. The HTML
 * path wraps most results in a span, anchor or img carrying a cf_ class and a cf-field attribute.
 * It runs output formats through context-variable substitution before using them. The instance
 * state is needed only for the cd_view type.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.macros.ConfiDocListMacro;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField.FieldType;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;

import static com.calnetor.confluence.plugins.confiforms.util.GeneralUtils.sanitizeImageUrl;
import static com.calnetor.confluence.plugins.confiforms.util.GeneralUtils.sanitizeUrl;
import static com.calnetor.confluence.plugins.confirest.utils.ValueFinder.applyContextDataVars;
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;
import static org.apache.commons.lang.StringEscapeUtils.escapeXml;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Field value presenter in macros.
 */
public class FieldViewer {
    
    /**
     * These three fields are used only by the cd_view branch of renderHtml; the static methods
     * work without an instance.
     */
    XhtmlContent xhtmlUtils;
    ConversionContext dcc;
    List<ConfiDocField> fields;
    
    public FieldViewer(XhtmlContent xhtmlUtils, ConversionContext dcc, List<ConfiDocField> fields){
        this.xhtmlUtils = xhtmlUtils;
        this.dcc = dcc;
        this.fields = fields;
    }
      
    public String renderHtml(ConfiDocField field, Object o, RegEntryHelperLoader loader){
        try {
            Object value = ConfiDocData.getProperty(o, field.getName(), loader);
            String type = field.getType();
            String inputFormat = field.getInputFormat();
            String outputFormat = field.getOutputFormat();
            
            // For cd_view the field name is not a property key but a storage-format body; the
            // entry's variables are substituted into it and it is converted to view HTML.
            if("cd_view".equals(type)){
                String body = field.getName();
                String preparedBody = ConfiDocListMacro.applyContextVariables(xhtmlUtils, loader, body, fields, o, dcc);
                // The entry and the hideTitle flag go into the shared page context before
                // conversion, so the conversion sees them; nothing here removes them afterwards.
                dcc.getPageContext().addParam("entry", o);
                dcc.getPageContext().addParam("hideTitle", true);
                return MacroUtils.convertStorageToView(xhtmlUtils, preparedBody, dcc);
            } else {
                return applyTypeAndFormatHtml(
                        field.getName(), value, type, inputFormat, outputFormat, field.getCss(), field.getElementId(), o, field, loader, dcc);
            }
        } catch (Exception e){
            // Any failure, such as a null field or a bad format pattern, renders as empty instead
            // of propagating.
            return "";
        }
    }
    
    public static String getPlainValue(ConfiDocField field, Object o, RegEntryHelperLoader loader){
        try {
            Object value = ConfiDocData.getProperty(o, field.getName(), loader);
            // Plain toString with no type handling or escaping; null becomes empty.
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }  
    
    public static String getValue(ConfiDocField field, Object o, RegEntryHelperLoader loader){
        try {
            Object value = ConfiDocData.getProperty(o, field.getName(), loader);
            String type = field.getType();
            String inputFormat = field.getInputFormat();
            String outputFormat = field.getOutputFormat();
            // Null is turned into "" first, so the type handling always runs; DATE and NUMBER then
            // see a blank value and return it unchanged.
            return applyTypeAndFormat(value == null ? "" : value, type, inputFormat, outputFormat, o, field);
        } catch (Exception e) {
            return "";
        }
    }
    
    public String findId(Object o){
        return getId(o);
    }
    
    public String getId(Object o){
        // Reads the "_id" property without a loader; a missing id gives an empty string.
        Object id = ConfiDocData.getProperty(o, "_id", null);
        return id == null ? "" : id.toString();
    }
    
    public static String applyTypeAndFormat(Object value, String type, String inputFormat, String outputFormat, 
            Object entry, ConfiDocField field) throws ParseException {
        if(value == null){
            return "";
        } else {
            FieldType fieldType = ConfiDocField.determineType(type);
            if(fieldType.equals(FieldType.DATE)){
                // Dates are reformatted only when both formats and the value are present;
                // formatDate falls back to epoch milliseconds.
                if(isNotBlank(inputFormat) && isNotBlank(outputFormat) && isNotBlank(value.toString())){
                    return formatDate(value.toString(), inputFormat, outputFormat);
                } else {
                    return value.toString(); // must return as string in other case
                }
            } else if(fieldType.equals(FieldType.LINK) || 
                    fieldType.equals(FieldType.HTML) || 
                    fieldType.equals(FieldType.IMAGE) || 
                    fieldType.equals(FieldType.EMAIL)){
                // These types are returned exactly as stored; only the HTML path turns them into
                // elements.
                return value.toString();
            } else if(fieldType.equals(FieldType.NUMBER)){
                if(isNotBlank(outputFormat) && isNotBlank(value.toString())){
                    // DecimalFormat uses the default locale's symbols, so "1234.5" with "#,##0.00"
                    // gives "1,234.50" in an English locale; a non-numeric value makes NumberUtils
                    // throw.
                    return new DecimalFormat(outputFormat).format(NumberUtils.createNumber(value.toString()));
                } else {
                    return value.toString(); // must return as string in other case
                }
            } else if(fieldType.equals(FieldType.ARRAY)){
                if(value instanceof Collection){
                    StringBuilder sb = new StringBuilder();
                    Collection list = (Collection)value;
                    for(Object row : list){
                        // Each element is wrapped in a paragraph tag without escaping.
                        sb.append("<p>").append(row.toString()).append("</p>");
                    }
                    return sb.toString();
                } else {
                    return value.toString();
                }
            } else {
                // Without a format the text is XML-escaped; with one, it is a Formatter pattern
                // that gets the value as a string, so "%s kg" and "5" give "5 kg", while %d would
                // throw.
                return isBlank(outputFormat) ? 
                        escapeXml(value.toString()) : String.format(outputFormat, value.toString());
            }            
        }        
    }
    
    /**
     * Builds the HTML for one value. Unlike applyTypeAndFormat, it sanitizes through xssOWASPSafe,
     * applies the entry's context variables to formats and wraps results in elements tagged with
     * the field name; null yields "".
     */
    public static String applyTypeAndFormatHtml(
            String name, Object propValue, String type, String inputFormat, String outputFormat, String css, 
            String elementId, Object entry, ConfiDocField field, RegEntryHelperLoader loader, ConversionContext conversionContext) 
            throws ParseException {
        if(propValue == null){
            return "";
        }
        
        String val = propValue.toString();
        // Class suffix for anchors and images; spans built by applyCSS derive theirs from the name
        // differently.
        String nameAsClass = GeneralUtils.prepareCfField(name);
        FieldType fieldType = ConfiDocField.determineType(type);
        
        if(fieldType.equals(FieldType.DATE)){
            if(isNotBlank(inputFormat) && isNotBlank(outputFormat) && isNotBlank(val)){
                // The output format may itself hold context variables, resolved against the entry
                // before it is used as a date pattern.
                outputFormat = evalAndApplyVars(outputFormat, entry, loader);
                return applyCSS(name, GeneralUtils.xssOWASPSafe(formatDate(val, inputFormat, outputFormat)), css, elementId);
            } else {
                return applyCSS(name, GeneralUtils.xssOWASPSafe(val), css, elementId); // must return as string in other case
            }
        } else if(fieldType.equals(FieldType.ARRAY)) {
            if(propValue instanceof Collection){
                StringBuilder sb = new StringBuilder();
                Collection list = (Collection)propValue;
                for(Object row : list){
                    sb.append("<p>").append(row.toString()).append("</p>");
                }
                // For a collection the joined paragraphs are sanitized as a whole and returned
                // without a span.
                return GeneralUtils.xssOWASPSafe(sb.toString());
            } else {
                return applyCSS(name, GeneralUtils.xssOWASPSafe(val), css, elementId);
            }
        } else  if(fieldType.equals(FieldType.HTML)){             
             // Without an output format the stored HTML is used after substitution and sanitizing;
             // with one, the substituted output format replaces the stored value.
             return 
                isBlank(outputFormat) ? 
                        GeneralUtils.xssOWASPSafe(evalAndApplyVars(val, entry, loader)) : 
                        evalAndApplyVars(outputFormat, entry, loader);
        } else if(fieldType.equals(FieldType.MARKUP)){
            // Wiki markup is rendered with the current page context, then the entry's variables
            // are applied to the rendered HTML.
            String rendered = loader.getWikiStyleRenderer().convertWikiToXHtml(conversionContext.getPageContext(), val);
            return 
                isBlank(outputFormat) ? 
                        evalAndApplyVars(rendered, entry, loader) : 
                        evalAndApplyVars(rendered, entry, loader);
        } else if(fieldType.equals(FieldType.MARKDOWN)){
            // Markdown is rendered to HTML, variables are applied, and the result is sanitized.
            String rendered = GeneralUtils.renderMarkdownAsHtml(val);            
            return 
                isBlank(outputFormat) ? 
                        GeneralUtils.xssOWASPSafe(evalAndApplyVars(rendered, entry, loader)) : 
                        GeneralUtils.xssOWASPSafe(evalAndApplyVars(rendered, entry, loader));
        } else if(fieldType.equals(FieldType.LINK)){
            // A blank value renders nothing. The href is the sanitized value, and the link text is
            // that value or, when an output format is set, the sanitized substituted format.
            return isBlank(val) ? "" : 
                "<a " + getAsHtmlId(elementId) + " class=\"cf_" + 
                    nameAsClass + "\" cf-field=\"" + GeneralUtils.prepareCfField(name) + "\" href=\"" + sanitizeUrl(propValue) + "\" "+ getCssAsStyle(css) + ">" +
                    (isBlank(outputFormat) ? sanitizeUrl(propValue) : sanitizeUrl(evalAndApplyVars(outputFormat, entry, loader))) + 
                "</a>";
        } else if(fieldType.equals(FieldType.EMAIL)){
            // The address is HTML-escaped into a mailto: href, and the visible text follows the
            // same rule as links.
            return isBlank(val) ? "" : 
                "<a " + getAsHtmlId(elementId) + " class=\"cf_" + 
                    nameAsClass + "\" cf-field=\"" + GeneralUtils.prepareCfField(name) + "\" href=\"mailto:" + 
                    escapeHtml(val) + "\" " + getCssAsStyle(css) + ">" + 
                    (isBlank(outputFormat) ? sanitizeUrl(propValue) : sanitizeUrl(evalAndApplyVars(outputFormat, entry, loader))) + 
                "</a>";
        } else if(fieldType.equals(FieldType.IMAGE)){
            // The src goes through the image-specific URL sanitizer instead of sanitizeUrl.
            return isBlank(val) ? "" : 
                "<img " + getAsHtmlId(elementId) + " class=\"cf_" + 
                    nameAsClass + "\" cf-field=\"" + GeneralUtils.prepareCfField(name) + "\"  src=\"" + 
                    sanitizeImageUrl(propValue) + "\" " + getCssAsStyle(css) +">" + 
                "</img>";
        } else if(fieldType.equals(FieldType.NUMBER)){
            if(isNotBlank(outputFormat) && isNotBlank(val)){
                // Same DecimalFormat rule as the plain path, but the result is wrapped in a span.
                return applyCSS(name, 
                        new DecimalFormat(outputFormat).format(NumberUtils.createNumber(propValue.toString())), css, elementId);
            } else {
                return applyCSS(name, GeneralUtils.xssOWASPSafe(val), css, elementId); // must return as string in other case
            }
        } else {
            // Numbers and Booleans are passed to String.format as they are, so numeric conversions
            // work: "%.1f%%" with 12.34 gives "12.3%" in an English locale. Other values are
            // sanitized and passed as strings.
            return applyCSS(name, 
                    isBlank(outputFormat) ? 
                            GeneralUtils.xssOWASPSafe(val) : String.format(evalAndApplyVars(outputFormat, entry, loader),
                                    propValue instanceof Number || propValue instanceof Boolean ? propValue : GeneralUtils.xssOWASPSafe(val)), 
                    css, elementId); 
        }
    }
    
    private static String evalAndApplyVars(String valueOrExpression, Object entry, RegEntryHelperLoader loader){
        // Substitutes the entry's variables with an empty field list.
        return applyContextDataVars(valueOrExpression, entry, Collections.emptyList(), loader);
    }
    
    private static String evalAndApplyVars(String valueOrExpression, Object entry, ConfiDocField field, RegEntryHelperLoader loader){
        return applyContextDataVars(valueOrExpression, entry, field, loader);
    }
    
    private static String formatDate(String value, String inputFormat, String outputFormat) throws ParseException {
        try {
            // Input is parsed with an English locale, so English month and day names parse on any
            // server, while output uses the default locale. An invalid pattern throws
            // IllegalArgumentException, which these catches do not handle.
            return new SimpleDateFormat(outputFormat).format(new SimpleDateFormat(inputFormat, Locale.ENGLISH).parse(value));
        } catch (ParseException pe){
            // try as epoch
            try{
               // If parsing fails, the value is tried as epoch milliseconds; if that also fails,
               // the original string is returned unchanged.
               return new SimpleDateFormat(outputFormat).format(new Date(Long.parseLong(value))); 
            } catch (Exception e){
                return value;
            }            
        }        
    }
    
    private static String applyCSS(String name, String value, String css, String elementId){
        // Dots become underscores for the class, so "address.city" gives "cf_address_city";
        // cf-field still uses prepareCfField.
        String nameAsClass = escapeHtml(name.replaceAll("\\.", "_"));
        return "<span " + getAsHtmlId(elementId) + " class=\"cf_" + nameAsClass + "\" " + 
                "cf-field=\"" + GeneralUtils.prepareCfField(name) + "\" " + 
                getCssAsStyle(css) + ">" + value + "</span>";
    }
    
    private static String getAsHtmlId(String elementId){
        // Returns the escaped id attribute padded with spaces, or "" when no id is set.
        return  isBlank(elementId) ? "" : (" id=\"" + escapeHtml(elementId) + "\" ");
    }
    
    public static String getCssAsStyle(String css){
        // Whitespace-only CSS counts as none; anything else is escaped into a style attribute.
        return css == null || css.trim().length() == 0 ? "" : " style=\"" + escapeHtml(css) + "\"";
    }
}
