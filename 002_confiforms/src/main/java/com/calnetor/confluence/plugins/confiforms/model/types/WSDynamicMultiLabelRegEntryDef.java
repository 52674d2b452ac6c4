/*
 * Defines a tags field whose items come from a web service. Outside proxy mode it renders exactly
 * as the parent does. In proxy mode it replaces the parent's hidden JSON holder with the
 * configuration from WSDynamicSelectRegEntryDef.wsProxyConfig, which includes the sortByLabel flag
 * set here.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Tags picked from the items of a configured web service call (see WSDynamicSelectRegEntryDef).
 * In proxy mode the hidden holder carries the call's configuration instead of the options.
 */
public class WSDynamicMultiLabelRegEntryDef extends DynamicMultiLabelRegEntryDef {

    private boolean sortByLabel;

    public WSDynamicMultiLabelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                          String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The parent's markup must contain this exact holder opening; otherwise indexOf gives -1
        // and substring throws. Anything the parent writes after the holder start is dropped and
        // replaced by the escaped proxy configuration.
        String html = super.asHtml(value);
        String holder = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">";
        return !useAsProxy ? html : html.substring(0, html.indexOf(holder)) + holder
                + GeneralUtils.escapeXml(WSDynamicSelectRegEntryDef.wsProxyConfig(this, sortByLabel).toString()) + "</span>";
    }

    @Override
    public String getType() {
        // Proxy mode reports a separate type string from the direct mode.
        return useAsProxy ? "wsdynamicmultilabel_proxy" : "wsdynamicmultilabel";
    }

    public void setSortByLabel(boolean sortByLabel) {
        this.sortByLabel = sortByLabel;
    }
}
