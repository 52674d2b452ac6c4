package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Rows of another form tied to this entry: the value holds the ids of those records. Shown as a
 * table (default) or, with the "list" render type, as a list, labelled by the referenced fields.
 * With lookup the user may also pick existing records; with the form on, an "add row" control
 * lets the page's widget add new ones.
 */
public class SmartMultiRowEntryDef extends MultiSelectRegEntryDef {

    private boolean withLookup;
    private String renderType;
    private String sortedBy;
    private boolean renderForm = true;

    public SmartMultiRowEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                 String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        String input = withLookup ? super.asHtml(value) : "<input type=\"hidden\" name=\"" + name + "\" id=\"i_" + name + "\" value=\""
                + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "\"/>";
        return "<div class=\"cf_smartmultirow\" data-field=\"" + GeneralUtils.escapeXml(name) + "\" data-sorted-by=\"" + GeneralUtils.escapeXml(GeneralUtils.unnullify(sortedBy)) + "\">"
                + (withLookup ? "" : renderRows(getAsLabels(value), css)) + input
                + (renderForm ? "<button type=\"button\" class=\"aui-button cf_smartmultirow_add\" data-ref=\"" + GeneralUtils.escapeXml(name) + "\">+</button>" : "")
                + "</div>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return renderRows(getAsLabels(value), css);
    }

    /** The labels as table rows, list items ("list") or, for "inline", labels side by side. */
    protected String renderRows(List<String> labels, String css) {
        if (labels.isEmpty()) {
            return "";
        }
        String type = StringUtils.isBlank(renderType) ? "table" : renderType.trim().toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (String label : labels) {
            String safe = GeneralUtils.xssOWASPSafe(label);
            sb.append("list".equals(type) ? "<li>" + safe + "</li>" : "inline".equals(type) ? "<span class=\"aui-label\">" + safe + "</span> " : "<tr><td>" + safe + "</td></tr>");
        }
        String attrs = getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\"";
        return "list".equals(type) ? "<ul " + attrs + ">" + sb + "</ul>" : "inline".equals(type) ? "<span " + attrs + ">" + sb + "</span>"
                : "<table " + appendToCss(attrs, "aui cf_smartmultirow_table") + "><tbody>" + sb + "</tbody></table>";
    }

    /** Whether the "add row" control is drawn with the input (not in inline edits). */
    public void renderForm(boolean renderForm) {
        this.renderForm = renderForm;
    }

    public void setWithLookup(boolean withLookup) {
        this.withLookup = withLookup;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public void setSortedBy(String sortedBy) {
        this.sortedBy = sortedBy;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SMART_MULTI_ROW;
    }
}
