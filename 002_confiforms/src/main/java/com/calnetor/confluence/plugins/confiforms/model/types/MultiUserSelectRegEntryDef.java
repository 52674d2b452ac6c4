/*
 * Keeps several users as a comma list of usernames and renders them as a picker input, as profile
 * or name markup, or as plain names for export. Each rendering takes the usernames from
 * getOriginalFieldValue as a MultiValueHolder and resolves each one through lookupUser. lookupUser
 * needs storageManager to be set; without it every user is shown by username. Submitted values go
 * through prepareValue before storage.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Several Confluence users, stored as comma-separated usernames. Shown as profile links, or with
 * the simple view as full names, joined by the separator (", " when blank).
 */
public class MultiUserSelectRegEntryDef extends MultiValueSupportRegEntryDef {

    /**
     * Set through setStorageManager; null turns off user lookups.
     */
    protected StorageManager storageManager;
    /**
     * When true, the read-only output uses the simple user template instead of the full one.
     */
    protected boolean simpleView;

    public MultiUserSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                      String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        StringBuilder existing = new StringBuilder();
        // Builds the picker's preloaded JSON array from the stored usernames, e.g. [{"id":"user1",
        // "label":"Full Name"}].
        for (String username : ((MultiValueHolder) getOriginalFieldValue(value)).getIds()) {
            existing.append(existing.length() > 0 ? "," : "").append(userToJSONLookup(username, lookupUser(username)));
        }
        return "<input " + getCssAsStyle(css) + " type=\"text\" class=\"text long-field cf_multiuserpicker cf_select2 " + getCSSClasses(css)
                + "\" existing-data=\"" + GeneralUtils.escapeXml("[" + existing + "]") + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\""
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + " value=\"" + GeneralUtils.escapeXml(String.join(",", ((MultiValueHolder) getOriginalFieldValue(value)).getIds())) + "\"/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        StringBuilder sb = new StringBuilder();
        for (String username : ((MultiValueHolder) getOriginalFieldValue(value)).getIds()) {
            UserFromEntry user = lookupUser(username);
            // A user that cannot be resolved is shown as the escaped username, so one unknown
            // account does not drop the others; a blank separator falls back to ", ".
            sb.append(sb.length() > 0 ? (StringUtils.isBlank(separator) ? ", " : separator) : "")
                    .append(user == null ? GeneralUtils.escapeXml(username) : simpleView ? UserRegEntryDef.getROTemplateSimple(user, null) : UserRegEntryDef.getROTemplate(user, null));
        }
        // An empty value gives "" instead of an empty span.
        return sb.length() == 0 ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + sb + "</span>";
    }

    /** Submitted usernames, one or several per parameter value, joined with commas. */
    @Override
    public String getParameterValue(String key, Map parameters) {
        if (parameters == null || !parameters.containsKey(key)) {
            return null;
        }
        // Several parameter values such as ["a", "b,c"] are joined to "a,b,c" before normalizing.
        return prepareValue(String.join(",", (String[]) parameters.get(key)));
    }

    /** Any stored or typed form (comma list or value rows) to trimmed, distinct, comma-separated usernames. */
    public static String prepareValue(String value) {
        return String.join(",", new MultiValueHolder(value, true).getIds());
    }

    /** The JSON object the user picker reads: id is the username, label the full name when known. */
    public static String userToJSONLookup(String username, UserFromEntry user) {
        // The label falls back to the username when the user is unknown or has a blank full name:
        // "user1" with no full name gives {"id":"user1", "label":"user1"}.
        return "{\"id\":\"" + GeneralUtils.escapeJSON(username) + "\", \"label\":\""
                + GeneralUtils.escapeJSON(user == null || StringUtils.isBlank(user.getFullName()) ? username : user.getFullName()) + "\"}";
    }

    protected UserFromEntry lookupUser(String username) {
        // Blank names skip the lookup entirely.
        if (StringUtils.isBlank(username) || storageManager == null) {
            return null;
        }
        // Any exception from the lookup is logged and treated as an unknown user, so rendering
        // continues with the username.
        try {
            return storageManager.lookupUserByUserNameOrUserKey(username.trim(), true);
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Could not find the user " + username, e);
            return null;
        }
    }

    @Override
    public String getValueForExport(String value) {
        StringBuilder sb = new StringBuilder();
        for (String username : ((MultiValueHolder) getOriginalFieldValue(value)).getIds()) {
            UserFromEntry user = lookupUser(username);
            // Export writes the full name of each resolved user and the raw username otherwise,
            // joined the same way as the read-only view.
            sb.append(sb.length() > 0 ? (StringUtils.isBlank(separator) ? ", " : separator) : "").append(user == null ? username : user.getFullName());
        }
        return sb.toString();
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setSimpleView(boolean simpleView) {
        this.simpleView = simpleView;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MULTI_USER;
    }
}
