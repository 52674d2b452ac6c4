package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Records the page the entry was saved from (the current page of the form). With
 * trackForUnsavedOnly the page of the first save is kept: the form shows it without sending it, so
 * it is not replaced.
 */
public class AutoPageRegEntryDef extends PageRegEntryDef {

    private boolean trackForUnsavedOnly;

    public AutoPageRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                               String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_AUTOPAGE;
    }

    @Override
    protected String asHtml(String value) {
        return "<input type=\"hidden\" id=\"i_" + name + "\""
                + (trackForUnsavedOnly && StringUtils.isNotBlank(value) ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : " name=\"" + name + "\"") + "/>";
    }

    /**
     * The id of the current page; a sent value is taken only when there is no current page.
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        String sent = super.getParameterValue(key, parameters);
        ContentEntityObject current = userServiceContext == null || userServiceContext.getConfiFormsPage() == null ? null
                : userServiceContext.getConfiFormsPage().getCurrentEntityObject();
        return current == null ? sent : String.valueOf(current.getId());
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
