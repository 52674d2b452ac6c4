/*
 * Shows text held in storage format by converting it to view HTML in the page context of the
 * current ConfiForms page entity, then wraps it in a div. isHtml returns true to mark the output
 * as markup. A blank value renders nothing. A conversion failure, including a missing page or
 * context, is logged and the raw text is shown escaped instead. Editing uses the inherited
 * textarea.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Text kept in Confluence storage format; shown rendered (macros run) in the context of the form's
 * page. When rendering fails the text is shown escaped.
 */
public class StorageFormatEntryDef extends TextAreaRegEntryDef {

    public StorageFormatEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String html;
        try {
            // The conversion needs a page context, which is built from the current entity of the
            // form's page.
            PageContext pageContext = new PageContext(userServiceContext.getConfiFormsPage().getCurrentEntityObject());
            html = userServiceContext.getXhtmlUtils().convertStorageToView(value, new DefaultConversionContext(pageContext));
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not render the storage format value of " + name, e);
            html = GeneralUtils.escapeXml(value);
        }
        // html is not escaped again here. It is either converted view output or text already
        // escaped by the catch.
        return "<div " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + html + "</div>";
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_STORAGE_FORMAT;
    }
}
