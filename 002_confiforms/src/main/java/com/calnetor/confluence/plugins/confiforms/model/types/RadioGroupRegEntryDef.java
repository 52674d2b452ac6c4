/*
 * Renders a form field as a group of radio inputs, one per stored choice id and label. It also
 * maps a stored choice id back to its label for read-only display, export and the original field
 * value. Choices come from getValues and are ordered by the static sorting helper in
 * SelectRegEntryDef, using the sort set through setSort. The layout flag set through
 * setUseHorizontalLayout picks inline or block wrappers around each input. createCloneWithValues
 * carries both settings over to a new definition that has a different choice map.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RadioGroupRegEntryDef extends RegEntryDef
{

    private boolean useHorizontalLayout;

    /**
     * Null keeps the choices in map order, because getSortedEntries only sorts when a sort is
     * given.
     */
    private SortingType sort;

    public RadioGroupRegEntryDef(String name, String title, String description, String placeholder, boolean required,
        String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
            restrictions);
    }

    @Override
    protected String asHtml( String value )
    {
        StringBuilder html = new StringBuilder();
    	html.append("<span id=\"i_").append(name).append("\">");
    	List<Map.Entry<String, String>> entries = SelectRegEntryDef.getSortedEntries(getValues(), sort);
        for (Map.Entry<String, String> idAndValue : entries){
        	// The escaped id is reused for the value, the input id and the label's for attribute,
        	// so a click on a label reaches its own input; the checked test below compares against
        	// the raw, unescaped key.
        	String val = GeneralUtils.escapeXml(idAndValue.getKey());
            // Horizontal layout makes each input-and-label wrapper inline so the choices sit on
            // one line; otherwise each is a block on its own line.
            html.append("<span style=\"display:"+ (useHorizontalLayout ? "inline" : "block") +"\" ").append(getCssAsStyle(css)).append(">")
                .append("<input ")
                .append(" class=\"radio radio_group " + getCSSClasses(css) + "\" ")
                .append(" value =\"").append(val).append("\" ")
                .append(( value != null && value.equals(idAndValue.getKey()) ) ? " checked = \"checked\" " : "")
                .append(" type=\"radio\" name=\"").append( name ).append("\" ")
                .append("data-internal-field-id=\"i_"+ name +"\" ")
                .append("id=\"i_").append( name ).append("-").append( val ).append( "\"/>")
                .append( "<label for=\"i_" + name + "-" + val + "\"> ")
                .append(GeneralUtils.xssOWASPSafe(idAndValue.getValue())).append(" </label>")
                .append("</span>");
        }
        html.append("</span>");

        return html.toString();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip )
    {
        // The result stays empty when value is null, or when labels are looked up and value is not
        // a known choice id.
        String readOnlyField = "";
        if (value != null) {
            if( this.isShowAsTextValue() )
            {
                // In text mode the raw value is shown trimmed inside the lozenge from
                // wrapAsNotFound, without checking it against the choices.
                readOnlyField = "<span " + getTooltip( withDescriptionAsTooltip ) +appendToCss(getCssAsStyleAndClasses( css ), GeneralUtils.escapeXml( name + "-" + value ))+">" +
                    SelectRegEntryDef.wrapAsNotFound( GeneralUtils.xssOWASPSafe( StringUtils.trimToEmpty( value ) ) ) + "</span>";
            }
            else
            {
                Map<String, String> values = getValues();
                if (values.containsKey( value )){
                    readOnlyField =  "<span " + getTooltip( withDescriptionAsTooltip ) +appendToCss(getCssAsStyleAndClasses( css ), GeneralUtils.escapeXml( name + "-" + value ))+">" +
                         GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty( values.get( value ) )) + "</span>";
                }
            }
        }
        return readOnlyField;
    }

    @Override
    public Object getOriginalFieldValue( String value )
    {
        // Null, empty and whitespace-only values all map to the shared empty pair instead of a
        // pair with a blank id.
        if (StringUtils.isBlank(value)){
            return IdLabelPair.EMPTY;
        }
        return new IdLabelPair( value, tryToGetLabelForValue( value ) );
    }

    @Override
    public String getValueForExport( String value )
    {
        if (value == null){
            return "";
        }

        Map<String, String> values = getValues();
        // Unknown ids are exported as they are: with choices {a=Alpha}, "a" exports "Alpha" and
        // "x" exports "x".
        return values != null && values.containsKey( value ) ? values.get( value ) : value;
    }

    @Override
    public String getType()
    {
        return "radio_group";
    }

    @Override
    public int getHeight() {
        Map<String, String> values = getValues();
        // Height grows with the number of choices, e.g. 4 choices give 35*4 = 140; zero or one
        // choice, or no map, falls back to 55.
        if (values != null && values.size() > 1) {
            return 35*values.size();
        }
        return 55; // default height for RadioGroupRegEntryDef
    }

    public RadioGroupRegEntryDef createCloneWithValues(Map<String, String> choices){
        // The constructor arguments are copied first, then the layout and sort, which the
        // constructor does not take, and finally the new choices.
        RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder,required,css,validation,
            validationMessage, strictValidation, restrictions) ;
        def.useHorizontalLayout = this.useHorizontalLayout;
        def.sort = this.sort;
        def.setValuesFrom(choices);
        return def;
    }

    public void setUseHorizontalLayout( boolean useHorizontalLayout )
    {
        this.useHorizontalLayout = useHorizontalLayout;
    }

    public void setSort(SortingType sort )
    {
        this.sort = sort;
    }
}
