/*
 * Defines a drop-down field. It renders a select with one option per choice id and label, shows
 * the label of a chosen id in read-only and export output, and checks submitted ids against the
 * choices under strict validation. getSortedEntries, isSelected and wrapAsNotFound are static, so
 * the radio-group and Select2 variants reuse the same ordering, selection and lozenge markup. The
 * optional sort orders options by id or by label, ascending or reversed. Two factory methods build
 * either a plain or a Select2 definition from an existing definition, a user service context and a
 * choice map.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SelectRegEntryDef extends RegEntryDef implements SortableValues
{
    /**
     * Null means options keep map order; hasSortingType reports whether a sort is set.
     */
    protected SortingType sort;

    public SelectRegEntryDef(String name, String title, String description, String placeholder, boolean required,
        String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
            restrictions);
    }

    @Override
    protected String asHtml(String value)
    {
        return  "<select " + getCssAsStyle( css ) + " type=\"select\" class=\"select cf_select "+ getCSSClasses( css ) + "\" name=\"" + name + "\" id=\"i_" + name + "\">" +
            getOptions( value ) + "</select>";
    }

    public String getOptions( String value )
    {
        StringBuilder sb = new StringBuilder();
        // Options whose id and label are both blank go straight into sb, and all others into temp,
        // which is appended after. This keeps the empty option first whatever the sort: sorted
        // entries a, "", b render as "", a, b.
        List<Map.Entry<String, String>> entries = getSortedEntries(getValues(), sort);
        StringBuilder temp = new StringBuilder();
        for (Map.Entry<String, String> idAndValue : entries) {
            if (StringUtils.isBlank(idAndValue.getKey()) && StringUtils.isBlank(idAndValue.getValue())) { // empty option should be always at start of list
                sb.append("<option ")
                    .append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey()))
                    .append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">")
                    .append(GeneralUtils.xssSafe(idAndValue.getValue(), true))
                    .append("</option>");
            }
            else {
                temp.append("<option ")
                    .append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey()))
                    .append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">")
                    .append(GeneralUtils.xssSafe(idAndValue.getValue(), true))
                    .append("</option>");
            }
        }
        sb.append(temp);

        return sb.toString();
    }


    public static List<Map.Entry<String,String>> getSortedEntries( Map<String, String> values, SortingType sort ) {
    	// The entries are copied into a new list, so sorting reorders only this list.
    	List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>( values.entrySet() );
        if (sort != null){
        	try {
        		// The first pass compares numeric pairs as numbers and other pairs as text. Mixing
        		// the two can give an inconsistent order, such as 2 < 10 < 1a < 2. If sorting
        		// throws, the list is sorted again using text comparison only.
        		sortEntries(sort, entries, true);
        	}
        	catch (Throwable e) {
        		sortEntries(sort, entries, false);
        	}
        }
		return entries;
	}


	private static void sortEntries(final SortingType sort,
			List<Map.Entry<String, String>> entries, final boolean typeProbing) {
		entries.sort(new Comparator<Map.Entry<String, String>>()
        {
            @Override
            public int compare( Map.Entry<String, String> entry1, Map.Entry<String, String> entry2 )
            {
                // Reverse flips the sign of each comparison; isById picks keys over labels as the
                // compared values.
                return (sort.isReverse() ? -1 : 1)* (sort.isById() ?
                    typeProbingCompare(entry1.getKey(), entry2.getKey()) : typeProbingCompare(entry1.getValue(), entry2.getValue()));
            }

            int typeProbingCompare(String val1, String val2) {
				String val1_ = GeneralUtils.unnullify(val1);
				String val2_ = GeneralUtils.unnullify(val2);
				// When both values parse as numbers, "9" and "10" compare as 9 < 10, where
				// case-insensitive text order would put "10" first.
				if (typeProbing && NumberUtils.isNumber(val1_) && NumberUtils.isNumber(val2_)) {
					return Double.compare(NumberUtils.createNumber(val1_).doubleValue(), NumberUtils.createNumber(val2_).doubleValue());
				}
				return val1_.compareToIgnoreCase(val2_);
			}
        });
	}

    protected String getCSSClassForOption( String optionId )
    {
        // This returns no class by default; subclasses can override it to add a class attribute
        // per option id.
        return "";
    }

    public static String isSelected( String value, String key )
    {
        // The match is exact and case-sensitive, and a null value selects no option.
        return ( value != null && value.equals( key ) ) ? " selected=\"selected\" " : "";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip )
    {
        // Labels are found by a linear scan of the choices. In text mode, or when no id matches,
        // the fallthrough below shows the escaped raw value in the lozenge.
        if (!this.isShowAsTextValue()){
            Map<String, String> values = getValues();
            for (Map.Entry<String, String> idAndValue : values.entrySet()){
                if (value!= null && value.equals( idAndValue.getKey() ) ){
                    return "<span " + getTooltip( withDescriptionAsTooltip )+appendToCss(getCssAsStyleAndClasses( css ), GeneralUtils.escapeXml( name + "-" + value ))+ " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe( idAndValue.getValue() ) + "</span>";
                }
            }
        }
        // A null value yields an empty suffix in the css name part.
        return "<span " + getTooltip( withDescriptionAsTooltip ) +appendToCss(getCssAsStyleAndClasses( css ), GeneralUtils.escapeXml( name + "-" + GeneralUtils.unnullify( value ) ))+ " id=\"i_sel_" + name + "\">" +
            wrapAsNotFound(GeneralUtils.escapeXml( value, false )) + "</span>";
    }

    public static String wrapAsNotFound( String value )
    {
        return  "<span class=\"aui-lozenge aui-lozenge-subtle\">" +value+ "</span>";
    }

    @Override
    public String getValueForExport(String value)
    {
        if (value == null){
            return "";
        }

        Map<String, String> values = getValues();
        // Unknown ids are exported as they are, and null exports as an empty string.
        return values != null && values.containsKey( value ) ? values.get( value ) : value;
    }

    @Override
    public String getType()
    {
        return "select";
    }

    public void setSort(SortingType sort )
    {
        this.sort = sort;
    }

    @Override
    public SortingType getSort()
    {
        return this.sort;
    }

    @Override
    public boolean hasSortingType()
    {
        return this.sort != null;
    }

    @Override
    public Object getOriginalFieldValue( String value )
    {
        // Unlike the radio group, a blank value still produces a pair carrying that blank id.
        return new IdLabelPair( value, tryToGetLabelForValue( value ) );
    }

    @Override
    public boolean isLegalValue(String value)
    {
        // Blank values always pass, and with strict validation off every value passes; only strict
        // mode requires the value to be a known choice id.
        if (StringUtils.isBlank( value )){
            return true;
        }
        if (isStrictValidation()){
            return this.getValues().containsKey(value);
        }
        return true;
    }

    public SelectRegEntryDef createCloneWithValues(Map<String, String> choices){
        SelectRegEntryDef selectRegEntryDef = new SelectRegEntryDef( name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions );
        selectRegEntryDef.setValuesFrom( choices );
        // The sort is copied after the choices, so the clone orders its new options the same way
        // as this definition.
        selectRegEntryDef.sort = this.sort;
        return selectRegEntryDef;
    }

    public static SelectRegEntryDef createAdvanced(RegEntryDef def, UserServiceContext userServiceContext, Map<String, String> choices)
    {
        // This builds a Select2 definition but returns it as the base type; like create below, it
        // copies the definition fields and choices but not the sort.
        Select2RegEntryDef selectRegEntryDef = new Select2RegEntryDef( def.name, def.title, def.description, def.placeholder, def.required, def.css, def.validation, def.validationMessage, def.strictValidation, def.restrictions );
        selectRegEntryDef.setValuesFrom( choices );
        selectRegEntryDef.userServiceContext = userServiceContext;
        return selectRegEntryDef;
    }

    public static SelectRegEntryDef create(RegEntryDef def, UserServiceContext userServiceContext, Map<String, String> choices)
    {
        SelectRegEntryDef selectRegEntryDef = new SelectRegEntryDef( def.name, def.title, def.description, def.placeholder, def.required, def.css, def.validation, def.validationMessage, def.strictValidation, def.restrictions );
        selectRegEntryDef.setValuesFrom( choices );
        selectRegEntryDef.userServiceContext = userServiceContext;
        return selectRegEntryDef;
    }
}
