package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Shows one field (a definition and how the field is asked for) of the entries of a form, and
 * decides whether an entry's value may be shown.
 */
public class RegEntryViewer {
    protected final RegEntryDef def;
    protected final List<RegEntryDef> defs;
    protected final ConfiFormField field;
    protected final UserServiceContext userServiceContext;

    public RegEntryViewer(RegEntryDef def, List<RegEntryDef> defs, ConfiFormField field, UserServiceContext userServiceContext) {
        this.def = def;
        this.defs = defs == null ? new ArrayList<RegEntryDef>() : defs;
        this.field = field;
        this.userServiceContext = userServiceContext;
    }

    public RegEntryDef getDef() {
        return def;
    }

    public List<RegEntryDef> getDefs() {
        return defs;
    }

    public ConfiFormField getField() {
        return field;
    }

    public UserServiceContext getUserServiceContext() {
        return userServiceContext;
    }

    public boolean isNotRestrictedView(RegEntry entry) {
        return isNotRestrictedView(entry, def);
    }

    /**
     * False when the entry matches the field's hideIfMatches filter (or does not match it, when
     * reversed), or when the field or the definition restricts viewing to users and groups the
     * current user is not among.
     */
    public boolean isNotRestrictedView(RegEntry entry, RegEntryDef def) {
        ConfiFormField fieldFor = def == null ? field : getFieldFor(def);
        if (fieldFor != null && StringUtils.isNotBlank(fieldFor.getHideIfMatches()) && entry != null) {
            boolean matches = new FilterMatcher(defs, userServiceContext).matches(entry, fieldFor.getHideIfMatches());
            if (matches != fieldFor.isReverse()) {
                return false;
            }
        }
        return isAllowed(fieldFor == null ? null : fieldFor.getViewRestrictions()) && (def == null || isAllowed(def.getRestrictionsSettings()));
    }

    /** The field shown for the definition: this viewer's field when it is for that definition. */
    ConfiFormField getFieldFor(RegEntryDef def) {
        if (field != null && def != null && def.getName().equals(field.extractRootName())) {
            return field;
        }
        return def == null ? field : ConfiFormField.toField(def);
    }

    private boolean isAllowed(String restrictions) {
        if (StringUtils.isBlank(restrictions)) {
            return true;
        }
        String username = AuthenticatedUserThreadLocal.getUsername();
        UserAccessor userAccessor = userServiceContext != null && userServiceContext.getStorageManager() != null ? userServiceContext.getStorageManager().getUserAccessor() : null;
        for (String restriction : restrictions.split(",")) {
            String userOrGroup = restriction.trim();
            if (username != null && (userOrGroup.equals(username) || (userAccessor != null && MacroUtils.isInGroup(userAccessor, username, userOrGroup)))) {
                return true;
            }
        }
        return false;
    }
}
