package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;

import java.util.Map;

/**
 * The "confiform-field-definition-rules" and "confiform-ifttt" macros: rules in a form's body that the actions read
 * from the page storage (MacroUtils.findFieldRules, MacroUtils.findIFTTTs); they show nothing on the page.
 */
public class ConfiFormRuleMacro implements Macro {

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) {
        return "";
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
