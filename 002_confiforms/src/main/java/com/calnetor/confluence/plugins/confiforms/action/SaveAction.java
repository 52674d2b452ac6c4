package com.calnetor.confluence.plugins.confiforms.action;

import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collection;

/** Saves a form's entry (the parts the form core uses). */
public class SaveAction extends BaseAction {

    /** The fields of a comma-separated list of field names ("" gives none). */
    public static Collection<ConfiFormField> asConfiFormFields(String fieldNames) {
        return ConfiFormField.toFields(GeneralUtils.splitWithTrim(GeneralUtils.unnullify(fieldNames), ","));
    }
}
