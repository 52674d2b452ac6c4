/*
 * Drop-down variant that renders a select carrying the cf_select2 class inside a fixed-width
 * inline-block holder, and reports that it needs initialization. Its options come from the
 * inherited getOptions, so blank options still come first and the sort rules match the plain
 * select. create builds a minimal definition titled "Entry", not required and without
 * restrictions, whose choices are tied to a named form through a value reference built from the
 * form name and rendering context.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.Map;

public class Select2RegEntryDef extends SelectRegEntryDef implements Select2BasedDef{

    public Select2RegEntryDef( String name, String title, String description, String placeholder, boolean required,
    String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
            restrictions);
    }

    public static Select2RegEntryDef create(String name, String formName, ConversionContext conversionContext, UserServiceContext userServiceContext){
        // Null css, validation and message mean no style, classes or pattern are passed in; strict
        // validation is off.
        Select2RegEntryDef def = new Select2RegEntryDef(name, "Entry", "", "", false, null, null,null,false, Restrictions.NO_RESTRICTIONS);
        def.setSmartDefRef( RegEntryValueReference.create(formName, conversionContext), userServiceContext );
        return def;
    }

    @Override
    protected String asHtml(String value)
    {
        return  "<select class=\"select cf_select2 "+ getCSSClasses( css ) + "\" " + getCssAsStyle( css ) + " type=\"select\" name=\"" + name + "\" id=\"i_" + name + "\">" +
            getOptions( value ) + "</select>";
    }

    @Override
    public String getType()
    {
        return "select2";
    }

    @Override
    public SelectRegEntryDef createCloneWithValues( Map<String, String> choices )
    {
        // Only the constructor arguments and the new choices are set here; sort stays null, so the
        // options follow map order.
        Select2RegEntryDef selectRegEntryDef = new Select2RegEntryDef( name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions );
        selectRegEntryDef.setValuesFrom( choices );
        return selectRegEntryDef;
    }

    @Override
    public String toHtml(String value){
        // The holder gets the id "i_holdingrow_" plus the field name and a width of 380px around
        // the select markup.
        return "<div id=\"i_holdingrow_"+this.name+"\" style=\"display:inline-block;width: 380px\">"+asHtml(value)+"</div>";

    }

    @Override
    public boolean requiresInitialization()
    {
        return true;
    }
}
