package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.sal.api.user.UserManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks one Confluence group. The options are the groups whose names start with the prefix (all
 * groups when it is blank), read when first needed.
 */
public class SecurityGroupsSelect2RegEntryDef extends Select2RegEntryDef {

    private String prefix;
    private UserManager userManager;

    public SecurityGroupsSelect2RegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                            String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        valuesLoader = new ValuesLoader() {
            @Override
            public Map<String, String> loadValues() {
                return loadGroups(userManager, prefix);
            }

            @Override
            public boolean shouldAddEmptyValue() {
                return true;
            }
        };
    }

    /** Group names starting with the prefix, each one its own id and label. */
    static Map<String, String> loadGroups(UserManager userManager, String prefix) {
        Map<String, String> groups = new LinkedHashMap<>();
        if (userManager != null) {
            for (String group : userManager.findGroupNamesByPrefix(prefix == null ? "" : prefix.trim(), 0, Integer.MAX_VALUE)) {
                groups.put(group, group);
            }
        }
        return groups;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SEC_GROUP_SELECT2;
    }
}
