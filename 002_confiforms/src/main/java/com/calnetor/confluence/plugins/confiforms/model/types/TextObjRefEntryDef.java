package com.calnetor.confluence.plugins.confiforms.model.types;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the id of an object from a web service (the first object the configured call returns).
 * A blank value falls back to that id. In proxy mode nothing is loaded here.
 */
public class TextObjRefEntryDef extends TextRegEntryDef {

    protected String defaultValue;
    protected boolean useAsProxy;

    public TextObjRefEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return asInput("text", " readonly=\"readonly\"", StringUtils.isBlank(value) ? getDefaultValue() : value);
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        return StringUtils.isBlank(value) ? getDefaultValue() : value;
    }

    /** Loading the values (once) sets the default to the first loaded id. */
    public String getDefaultValue() {
        if (!useAsProxy) {
            getValues();
        }
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setUseAsProxy(boolean useAsProxy) {
        this.useAsProxy = useAsProxy;
    }

    public boolean isUseAsProxy() {
        return useAsProxy;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_WS_OBJECT_REF;
    }
}
