package com.calnetor.confluence.plugins.confiforms.action;

import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;

/** Inline editing of an entry's fields (the parts the form core uses). */
public class InlineEditAction extends BaseAction {
    /** The scripts that set up the edit controls of the fields ($fieldDefs) of an entry ($entry). */
    public static final String EDIT_FIELDS_INITIALIZER_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/inline-edit-fields-initializer.vm";
}
