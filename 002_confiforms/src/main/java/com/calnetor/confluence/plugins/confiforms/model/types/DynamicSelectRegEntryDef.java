package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Searchable select whose options are the records of another form (ids keyed, labelled by the
 * referenced field). In proxy mode the options are not put in the page: the widget asks for them
 * while the user types, with the query configuration held in a hidden holder.
 */
public class DynamicSelectRegEntryDef extends SelectRegEntryDef {

    protected boolean useAsProxy;

    public DynamicSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "dynamicselect";
    }

    @Override
    protected String asHtml(String value) {
        if (!useAsProxy) {
            return "<select class=\"select cf_select2 cf_dynamicselect " + getCSSClasses(css) + "\" " + getCssAsStyle(css) + " name=\"" + name + "\" id=\"i_" + name + "\">"
                    + getOptions(value) + "</select>";
        }
        String label = StringUtils.isBlank(value) ? "" : GeneralUtils.unnullify(tryToGetLabelForValue(value));
        return "<input type=\"hidden\" class=\"cf_select2 cf_dynamicselect " + getCSSClasses(css) + "\" " + getCssAsStyle(css) + " name=\"" + name + "\" id=\"i_" + name + "\""
                + " value=\"" + GeneralUtils.escapeXml(GeneralUtils.unnullify(value)) + "\" data-label=\"" + GeneralUtils.escapeXml(StringUtils.isBlank(label) ? GeneralUtils.unnullify(value) : label) + "\"/>"
                + "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" + GeneralUtils.escapeXml(getProxyConfig().toString()) + "</span>";
    }

    /**
     * What the widget needs to ask for options on its own.
     */
    protected JSONObject getProxyConfig() {
        RegEntryValueReference ref = getSmartDefRef() == null ? RegEntryValueReference.EMPTY : getSmartDefRef();
        return new JSONObject().put("type", "form").put("fieldName", name).put("pageId", ref.getPageId()).put("formName", ref.getFormName())
                .put("field", ref.getFieldName()).put("sortByLabel", hasSortingType());
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    public void setUseAsProxy(boolean useAsProxy) {
        this.useAsProxy = useAsProxy;
    }
}
