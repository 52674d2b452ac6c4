/*
 * Renders a field that inherits from the hidden-field definition as a visible, non-editable text
 * input. When the submitted value is blank, it falls back to the definition's own value.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyRegEntryDef extends HiddenRegEntryDef
{

    public ReadOnlyRegEntryDef(String name, String title, String description, String placeholder, boolean required,
        String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions )
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
            restrictions);
    }

    @Override
    protected String asHtml(String value)
    {
        // Whitespace counts as blank, so "  " shows this.value; if both are blank, the value
        // attribute is left out.
        String val = StringUtils.isBlank(value)? this.value : value;
        return "<input readonly=\"readonly\" " + getCssAsStyle( css ) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name
                + "\" class=\"cf_readonly text large-field " + getCSSClasses( css ) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" +
                (val == null || val.trim().length()==0? "":" value=\""+ GeneralUtils.escapeXml(val, false)+"\"")+ "/>";
    }

    @Override
    public boolean isVisible()
    {
        // Reported as visible, unlike the hidden definition it inherits from.
        return true;
    }

    @Override
    public String getType()
    {
        return "read_only";
    }
}
