/*
 * Offers several Confluence group names, taken from the static loadGroups helper of the
 * single-select group field and filtered by the prefix. The loader is installed in the constructor
 * but reads userManager and prefix only when it runs. The setters may therefore be called after
 * construction, provided they are called before the values are first loaded.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.sal.api.user.UserManager;

import java.util.Map;

/** Picks several Confluence groups; options as in SecurityGroupsSelect2RegEntryDef. */
public class SecurityGroupsMultiSelectRegEntryDef extends MultiSelectRegEntryDef {

    private String prefix;
    private UserManager userManager;

    public SecurityGroupsMultiSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                                String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        valuesLoader = new ValuesLoader() {
            @Override
            public Map<String, String> loadValues() {
                return SecurityGroupsSelect2RegEntryDef.loadGroups(userManager, prefix);
            }

            @Override
            public boolean shouldAddEmptyValue() {
                // The single-select variant returns true here, but this field offers no blank
                // option.
                return false;
            }
        };
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SEC_GROUP_MULTI;
    }
}
