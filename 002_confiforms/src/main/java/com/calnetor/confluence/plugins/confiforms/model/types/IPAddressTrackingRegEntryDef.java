package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Records the address of the client that saved the entry. With trackForUnsavedOnly the address
 * of the first save is kept: the form shows the stored address without sending it, so it is not
 * replaced.
 */
public class IPAddressTrackingRegEntryDef extends RegEntryDef {

    private boolean trackForUnsavedOnly;

    public IPAddressTrackingRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                        String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_IPADDRESS;
    }

    @Override
    protected String asHtml(String value) {
        return "<input type=\"hidden\" id=\"i_" + name + "\""
                + (trackForUnsavedOnly && StringUtils.isNotBlank(value) ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : " name=\"" + name + "\"") + "/>";
    }

    @Override
    protected String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip)
                + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value) + "</span>";
    }

    /**
     * The client address of the current request; a sent value is taken only outside a request.
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        String sent = super.getParameterValue(key, parameters);
        HttpServletRequest request = GeneralUtils.getRequest();
        return request == null ? sent : request.getRemoteAddr();
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public void setTrackForUnsavedOnly(boolean trackForUnsavedOnly) {
        this.trackForUnsavedOnly = trackForUnsavedOnly;
    }
}
