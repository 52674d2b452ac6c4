/*
 * Renders a user-picker field and shows stored usernames as links to user profiles. Whenever the
 * user cannot be resolved, it falls back to the stored text. The form input, the read-only view,
 * export and getOriginalFieldValue all resolve the value through lookupUser. lookupUser needs the
 * storage manager from its setter. The form pairs a visible label input with a hidden input that
 * carries the field's name, so what is submitted is the username, not the full name shown.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * One Confluence user, stored by username and picked with the user autocomplete. Shown as a link
 * to the user's profile with the full name.
 */
public class UserRegEntryDef extends RegEntryDef {

    /**
     * Null until injected; while it is null no user is ever found, so every view falls back to the
     * raw value.
     */
    protected StorageManager storageManager;

    public UserRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                           String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        UserFromEntry user = lookupUser(value);
        // The visible input is named <name>_Label and only shows the full name; the widget puts
        // the chosen username into the hidden input that data-target points at. An unresolved
        // value appears as typed in both inputs.
        return "<span style=\"margin:0;padding:0\" id=\"i_" + name + "\"><input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_userpicker "
                + getCSSClasses(css) + "\" data-target=\"#i_" + name + "_Value\" autocomplete=\"off\" name=\"" + name + "_Label\" id=\"i_" + name + "_Label\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + " value=\"" + GeneralUtils.xssSafe(user == null ? GeneralUtils.unnullify(value) : user.getFullName()) + "\"/>"
                + "<input type=\"hidden\" id=\"i_" + name + "_Value\" name=\"" + name + "\" value=\"" + GeneralUtils.xssSafe(GeneralUtils.unnullify(value)) + "\"/></span>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank value renders nothing at all, not even an empty span.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        UserFromEntry user = lookupUser(value);
        // A value that matches no user is still shown, as escaped plain text inside a styled span.
        return user == null ? "<span " + getCssAsStyleAndClasses(css) + ">" + GeneralUtils.escapeXml(value) + "</span>" : getROTemplate(user, css);
    }

    /** The user's full name linked to the profile page; no user gives "". */
    public static String getROTemplate(UserFromEntry user, String css) {
        // The link is the base URL plus /display/~ and the URL-encoded username. The username also
        // goes, escaped, into data-username, and the full name is the escaped link text.
        return user == null ? "" : "<a href=\"" + GeneralUtils.getBaseUrl() + "/display/~" + GeneralUtils.urlEncode(user.getUsername())
                + "\" class=\"confluence-userlink user-mention " + getCSSClasses(css) + "\" data-username=\"" + GeneralUtils.escapeXml(user.getUsername()) + "\""
                + prepareCssAsStyle(css) + ">" + GeneralUtils.escapeXml(user.getFullName()) + "</a>";
    }

    /** The user's full name as plain text, e.g. for emails; no user gives "". */
    public static String getROTemplateSimple(UserFromEntry user, String css) {
        return user == null ? "" : "<span " + prepareCssAsStyleAndCSSClasses(css) + ">" + GeneralUtils.escapeXml(user.getFullName()) + "</span>";
    }

    /**
     * Gives null for blank input, when no storage manager is set, or when the lookup throws; the
     * exception is only logged at debug level, so every caller must handle null. The trimmed value
     * is looked up as a username or a user key.
     */
    protected UserFromEntry lookupUser(String value) {
        if (StringUtils.isBlank(value) || storageManager == null) {
            return null;
        }
        try {
            return storageManager.lookupUserByUserNameOrUserKey(value.trim(), true);
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Could not find the user " + value, e);
            return null;
        }
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        UserFromEntry user = lookupUser(value);
        // Gives the UserFromEntry when resolved and the raw string otherwise, so callers may
        // receive either type.
        return user == null ? value : user;
    }

    @Override
    public String getValueForExport(String value) {
        UserFromEntry user = lookupUser(value);
        // Exports the full name of a resolved user; an unresolved value is exported as stored.
        return user == null ? GeneralUtils.unnullify(value) : user.getFullName();
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_USER;
    }
}
