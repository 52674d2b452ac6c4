/*
 * Renders a drawing as a canvas paired with a hidden input of the same field name, linked through
 * data-ref, which carries the image value on submit. The canvas is 400 wide and as high as
 * getHeight, which is fixed at 200, and requiresInitialization returns true. Read-only output
 * shows the stored value as the src of an img, passed through sanitizeImageUrl. The field is
 * excluded from filtering.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Free-hand drawing area. The drawing is kept as an image data URL in a hidden input and shown
 * back as an image.
 */
public class DrawingCanvasRegEntryDef extends RegEntryDef {

    public DrawingCanvasRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "canvas";
    }

    @Override
    protected String asHtml(String value) {
        return "<canvas " + getCssAsStyle(css) + " id=\"i_canvas_" + name + "\" data-ref=\"" + name + "\" class=\"cf_canvas "
                + getCSSClasses(css) + "\" width=\"400\" height=\"" + getHeight() + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"></canvas>"
                + "<input type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\""
                + (StringUtils.isBlank(value) ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<img " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\" src=\"" + GeneralUtils.sanitizeImageUrl(value) + "\"/>";
    }

    @Override
    public int getHeight() {
        return 200;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }
}
