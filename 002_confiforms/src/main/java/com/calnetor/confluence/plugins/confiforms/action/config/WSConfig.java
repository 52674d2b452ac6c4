/*
 * Describes one configured web service connection: URL, credentials or an application link name,
 * extra headers, host and domain, view and edit restrictions, owners, a Jira fallback flag and a
 * last-used timestamp. Derived getters turn these into an authentication label, an encoded
 * password, a "user:password" pair and trimmed restriction lists. equals, hashCode, toJSON and
 * copy all walk the same field set, except that lastTimeUsed is left out of each. toString masks
 * the password, whereas toJSON writes it as stored. A blank id marks a connection not yet stored.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONObject;

public class WSConfig implements Serializable {
    /**
     * Label returned by getAuthMethod when there is no application link and a username or password
     * is set.
     */
    public static final String CUSTOM_AUTH = "Custom authentication";
    private String id;
    private String name;
    private String connectionUrl;
    private String username;
    private String password;
    private String applinkName;
    private String restrictions;
    private String editRestrictions;
    /**
     * View state set through select or setSelected; it is compared in equals and copied by copy
     * but not written by toJSON.
     */
    private boolean selected;
    private String headers;
    private String host;
    private String domain;
    private String owners;
    private String ownerGroups;
    /**
     * Milliseconds since the epoch, read back as a Date by getLastTimeUsedAsDate; it is outside
     * equals, hashCode, toString, toJSON and copy.
     */
    private long lastTimeUsed;

    private boolean fallbackForJira;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Selects this entry only when the given non-null id equals its own id; otherwise it clears
     * the flag.
     */
    public void select(String id) {
        this.selected = (id != null && id.equals(getId()));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    /**
     * An application link name takes precedence and is returned as the label; without one, blank
     * username and password give "No authentication", and either being set gives CUSTOM_AUTH, e.g.
     * username "bob" with no link gives "Custom authentication".
     */
    public String getAuthMethod() {
        return StringUtils.isBlank(applinkName) ? StringUtils.isBlank(username) && StringUtils.isBlank(password) ? "No authentication" : CUSTOM_AUTH : applinkName;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Passes the stored password to GeneralUtils.encryptAndEncode on every call; nothing is
     * cached.
     */
    public String getPasswordEncoded() {
        return GeneralUtils.encryptAndEncode(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * A null or whitespace-only id counts as new.
     */
    public boolean isNew() {
        return StringUtils.isBlank(id);
    }

    public boolean hasRestrictions() {
        return StringUtils.isNotBlank(restrictions);
    }

    public boolean hasEditRestrictions() {
        return StringUtils.isNotBlank(editRestrictions);
    }

    /**
     * Returns an empty array for blank restrictions; otherwise the comma split is done by
     * GeneralUtils.splitWithTrim.
     */
    public String[] getRestrictionsSet() {
        return hasRestrictions() ? GeneralUtils.splitWithTrim(restrictions, ",") : new String[0];
    }

    /**
     * Same as getRestrictionsSet but for the edit restriction string.
     */
    public String[] getEditRestrictionsSet() {
        return hasEditRestrictions() ? GeneralUtils.splitWithTrim(editRestrictions, ",") : new String[0];
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEditRestrictions() {
        return editRestrictions;
    }

    public void setEditRestrictions(String editRestrictions) {
        this.editRestrictions = editRestrictions;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    /**
     * Builds a new Date from the stored millis on each call; an unset value of 0 gives the epoch
     * start.
     */
    public Date getLastTimeUsedAsDate() {
        return new Date(lastTimeUsed);
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    /**
     * Fifteen fields are compared, including password and selected; lastTimeUsed is the only field
     * left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WSConfig wsConfig = (WSConfig) o;

        return new EqualsBuilder()
                .append(this.selected, wsConfig.selected)
                .append(this.id, wsConfig.id)
                .append(this.name, wsConfig.name)
                .append(this.connectionUrl, wsConfig.connectionUrl)
                .append(this.username, wsConfig.username)
                .append(this.password, wsConfig.password)
                .append(this.applinkName, wsConfig.applinkName)
                .append(this.restrictions, wsConfig.restrictions)
                .append(this.editRestrictions, wsConfig.editRestrictions)
                .append(this.headers, wsConfig.headers)
                .append(this.host, wsConfig.host)
                .append(this.domain, wsConfig.domain)
                .append(this.fallbackForJira, wsConfig.fallbackForJira)
                .append(this.owners, wsConfig.owners)
                .append(this.ownerGroups, wsConfig.ownerGroups)
                .isEquals();
    }

    /**
     * Uses the same fields as equals so equal objects get equal hashes; lastTimeUsed is again
     * excluded.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.id)
                .append(this.name)
                .append(this.connectionUrl)
                .append(this.username)
                .append(this.password)
                .append(this.applinkName)
                .append(this.restrictions)
                .append(this.editRestrictions)
                .append(this.selected)
                .append(this.headers)
                .append(this.host)
                .append(this.domain)
                .append(this.fallbackForJira)
                .append(this.owners)
                .append(this.ownerGroups)
                .toHashCode();
    }

    /**
     * The password is always printed as a fixed mask, even when it is null; username and headers
     * appear as stored.
     */
    @Override
    public String toString() {
        return "WSConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", connectionUrl='" + connectionUrl + '\'' +
                ", username='" + username + '\'' +
                ", headers='" + headers + '\'' +
                ", password='" + "*******" + '\'' +
                ", applink='" + applinkName + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", editRestrictions='" + editRestrictions + '\'' +
                ", selected=" + selected +
                ", domain=" + domain +
                ", host=" + host +
                ", fallbackForJira=" + fallbackForJira +
                ", owners=" + owners +
                ", ownerGroups=" + ownerGroups +
                '}';
    }

    /**
     * Writes the password as stored and the link name under the key "applink"; selected and
     * lastTimeUsed are omitted, and null fields are dropped because org.json removes a key put
     * with null.
     */
    public JSONObject toJSON() {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("connectionUrl", connectionUrl)
                .put("applink", applinkName)
                .put("restrictions", restrictions)
                .put("editRestrictions", editRestrictions)
                .put("headers", headers)
                .put("username", username)
                .put("password", password)
                .put("host", host)
                .put("fallbackForJira", fallbackForJira)
                .put("domain", domain)
                .put("owners", owners)
                .put("ownerGroups", ownerGroups);
    }

    public boolean isFallbackForJira() {
        return fallbackForJira;
    }

    public void setFallbackForJira(boolean fallbackForJira) {
        this.fallbackForJira = fallbackForJira;
    }

    /**
     * True when a non-blank application link name is set, the same test getAuthMethod uses to
     * prefer the link.
     */
    public boolean isApplink() {
        return StringUtils.isNotBlank(applinkName);
    }

    public String getApplinkName() {
        return applinkName;
    }

    public void setApplinkName(String applinkName) {
        this.applinkName = applinkName;
    }

    public boolean isSameId(String selectedConfigId) {
        return getId() != null && getId().equals(selectedConfigId);
    }

    /**
     * Gives "" when the username is blank even if a password is set; otherwise joins with a colon,
     * e.g. "bob" and "pw" give "bob:pw", and a null password gives "bob:null".
     */
    public String getUserNameAndPassword() {
        return StringUtils.isBlank(username) ? "" : username + ":" + password;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getHeaders() {
        return headers;
    }

    public String getOwners() {
        return owners;
    }

    public void setOwners(String owners) {
        this.owners = owners;
    }

    public String getOwnerGroups() {
        return ownerGroups;
    }

    public void setOwnerGroups(String ownerGroups) {
        this.ownerGroups = ownerGroups;
    }

    /**
     * Builds a new instance through the setters with every field but lastTimeUsed, which stays 0
     * in the copy; strings are shared references, which is harmless since they are immutable.
     */
    public WSConfig copy() {
        WSConfig wsConfig = new WSConfig();
        wsConfig.setId(id);
        wsConfig.setName(name);
        wsConfig.setConnectionUrl(connectionUrl);
        wsConfig.setUsername(username);
        wsConfig.setPassword(password);
        wsConfig.setApplinkName(applinkName);
        wsConfig.setRestrictions(restrictions);
        wsConfig.setEditRestrictions(editRestrictions);
        wsConfig.setSelected(selected);
        wsConfig.setHeaders(headers);
        wsConfig.setHost(host);
        wsConfig.setDomain(domain);
        wsConfig.setFallbackForJira(fallbackForJira);
        wsConfig.setOwners(owners);
        wsConfig.setOwnerGroups(ownerGroups);
        return wsConfig;
    }

    /**
     * Either a non-blank owners string or a non-blank ownerGroups string is enough.
     */
    public boolean hasOwners() {
        return StringUtils.isNotBlank(owners) || StringUtils.isNotBlank(ownerGroups);
    }
}
