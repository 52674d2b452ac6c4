/*
 * Holds one database connection configuration, whose query field contains either one SQL text or a
 * JSON array of named query objects. Query lookup, the name map and the JSON mapping all parse
 * that field on demand. Each named query is identified by MacroUtils.signature of its name, and a
 * plain query is exposed under the fixed name "Query 1". Static helpers search a list of configs
 * by id. equals and hashCode cover the stored fields plus selected, but not lastTimeUsed.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBConfig implements Serializable {
    /**
     * A plain, non-JSON query is listed under this name. lookupQuery takes its signature to mean
     * the first or only query.
     */
    public static final String QUERY_DEFAULT_NAME = "Query 1";
    private String id;
    private String name;
    private String connectionUrl;
    private String username;
    private String password;
    private String driver;
    private String query;
    private String restrictions;
    private String editRestrictions;
    private String validationQuery;
    /**
     * This UI selection flag takes part in equals and hashCode, so selecting a config changes its
     * equality.
     */
    private boolean selected;
    /**
     * Stays 0 unless set, for example from cache contents on the config page; it is left out of
     * equals, hashCode and toJSON.
     */
    private long lastTimeUsed;

    /**
     * Builds one JSON object per config with a non-blank id, holding the id, the query list from
     * getQueries and a readonly flag. The flag is true whenever any query text is present, single
     * or JSON. Configs with a blank id are skipped, and a null list gives an empty array.
     */
    public static JSONArray createJSONMapping(final List<DBConfig> dbConfigs) {
        JSONArray objects = new JSONArray();
        if (dbConfigs != null) {
            for (DBConfig dbConfig : dbConfigs) {
                if (StringUtils.isNotBlank(dbConfig.getId())) {
                    objects.put(new JSONObject().put("id", dbConfig.getId()).put("readonly", dbConfig.hasQuery()).put("queries", dbConfig.getQueries()));
                }
            }
        }
        return objects;
    }

    /**
     * Returns true only when a config with configId has a JSON query array and lookupQuery finds
     * non-blank SQL for queryId. A single plain query or a blank queryId gives false. When one
     * config with a matching id fails the test, the loop goes on, so a later config with the same
     * id can still match.
     */
    public static boolean exists(final List<DBConfig> dbConfigs, final String configId, final String queryId) {
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            for (DBConfig dbConfig : dbConfigs) {
                if (StringUtils.isNotBlank(configId) && configId.equals(dbConfig.getId())) {
                    if (dbConfig.hasQueries() && StringUtils.isNotBlank(queryId)) {
                        return StringUtils.isNotBlank(dbConfig.lookupQuery(queryId));
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first config whose id equals configId. A blank configId, a null or empty list,
     * or no match gives null.
     */
    public static DBConfig get(final List<DBConfig> dbConfigs, final String configId) {
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            for (DBConfig dbConfig : dbConfigs) {
                if (StringUtils.isNotBlank(configId) && configId.equals(dbConfig.getId())) {
                    return dbConfig;
                }
            }
        }
        return null;
    }

    /**
     * For a JSON array, keeps each entry with a non-blank name and writes that name's signature
     * into its "id" property; entries without a name are dropped. A plain query becomes one entry
     * named "Query 1" with its signature as id. A blank query gives an empty array.
     */
    private JSONArray getQueries() {
        JSONArray queriesJSON = new JSONArray();
        if (hasQueries()) {
            JSONArray queries = new JSONArray(query);
            for (int i = 0; i < queries.length(); i++) {
                JSONObject queryObject = queries.getJSONObject(i);
                String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                if (StringUtils.isNotBlank(queryName)) {
                    queryObject.put("id", MacroUtils.signature(queryName));
                    queriesJSON.put(queryObject);
                }
            }
        } else if (hasQuery()) {
            queriesJSON.put(new JSONObject().put("name", QUERY_DEFAULT_NAME).put("id", MacroUtils.signature(QUERY_DEFAULT_NAME)).put("query", query));
        }
        return queriesJSON;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Selects this config only when the given id equals its own; a null id, or a config whose id
     * is null, ends up deselected.
     */
    public void select(String id) {
        selected = id != null && id.equals(getId());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // Never returns null, because a missing name reads as an empty string; the name field
        // itself still compares as null in equals.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionUrl() {
        return connectionUrl;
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
     * Returns the password passed through GeneralUtils.encryptAndEncode instead of the stored
     * text.
     */
    public String getPasswordEncoded() {
        return GeneralUtils.encryptAndEncode(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getRestrictions() {
        return restrictions;
    }

    /**
     * A config with a null or blank id counts as new.
     */
    public boolean isNew() {
        return StringUtils.isBlank(id);
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public boolean hasRestrictions() {
        return StringUtils.isNotBlank(restrictions);
    }

    public boolean hasEditRestrictions() {
        return StringUtils.isNotBlank(editRestrictions);
    }

    public String getEditRestrictions() {
        return editRestrictions;
    }

    public void setEditRestrictions(String editRestrictions) {
        this.editRestrictions = editRestrictions;
    }

    /**
     * Splits on commas and trims each part. With no restrictions it returns an empty array, never
     * null; the same holds for getEditRestrictionsSet.
     */
    public String[] getRestrictionsSet() {
        return hasRestrictions() ? GeneralUtils.splitWithTrim(restrictions, ",") : new String[0];
    }

    public String[] getEditRestrictionsSet() {
        return hasEditRestrictions() ? GeneralUtils.splitWithTrim(editRestrictions, ",") : new String[0];
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public String getQuery() {
        return query;
    }

    /**
     * For a JSON array, returns the "query" property of the first entry, or "" when the array is
     * empty. Otherwise it returns the raw query field, which can be null or blank.
     */
    public String getQuerySQL() {
        if (hasQueries()) {
            JSONArray queries = new JSONArray(query);
            if (queries.length() > 0) {
                JSONObject queryObject = queries.getJSONObject(0);
                return ValueLookupHelper.getPropertyAsString(queryObject, "query");
            }
            return "";
        } else {
            return query;
        }
    }

    /**
     * Unescapes XML entities in the raw query field, so "&lt;" becomes "<"; a JSON array is
     * unescaped as a whole.
     */
    public String getQueryUnescaped() {
        return StringEscapeUtils.unescapeXml(query);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean hasQuery() {
        return StringUtils.isNotBlank(query);
    }

    public boolean hasQueries() {
        // A JSON array in query switches every query method to the multi-query form; any other
        // non-blank text is treated as one SQL statement.
        return hasQuery() && GeneralUtils.isJSONArray(query);
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public Date getLastTimeUsedAsDate() {
        return new Date(lastTimeUsed);
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    /**
     * Resolves a query signature to its SQL. A blank signature, or the signature of "Query 1",
     * returns getQuerySQL, which is the first array entry or the plain query. Otherwise the array
     * is scanned for a name whose signature matches. If nothing matches, a JSON array gives null,
     * while a single plain query returns itself for any signature.
     */
    public String lookupQuery(final String nameBase64) {
        if (StringUtils.isBlank(nameBase64) || MacroUtils.signature(QUERY_DEFAULT_NAME).equals(nameBase64)) {
            return getQuerySQL();
        }
        // The isNotBlank check is always true here, because blank signatures already returned
        // above.
        if (hasQueries() && StringUtils.isNotBlank(nameBase64)) {
            JSONArray queries = new JSONArray(query);
            for (int i = 0; i < queries.length(); i++) {
                JSONObject queryObject = queries.getJSONObject(i);
                String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                if (StringUtils.isNotBlank(queryName) && MacroUtils.signature(queryName).equals(nameBase64)) {
                    return ValueLookupHelper.getPropertyAsString(queryObject, "query");
                }
            }
        }
        return hasQueries() ? null : query;
    }

    /**
     * Maps each query signature to its display name in array order, or "Query 1" for a plain
     * query. Unnamed entries are skipped, and duplicate names collapse into one key.
     */
    public Map<String, String> getQueryNames() {
        Map<String, String> queryNames = new LinkedHashMap<>();
        if (hasQueries()) {
            JSONArray queries = new JSONArray(query);
            for (int i = 0; i < queries.length(); i++) {
                JSONObject queryObject = queries.getJSONObject(i);
                String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                if (StringUtils.isNotBlank(queryName)) {
                    queryNames.put(MacroUtils.signature(queryName), queryName);
                }
            }
        } else if (hasQuery()) {
            queryNames.put(MacroUtils.signature(QUERY_DEFAULT_NAME), QUERY_DEFAULT_NAME);
        }
        return queryNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DBConfig dbConfig = (DBConfig) o;

        if (selected != dbConfig.selected) return false;
        if (!Objects.equals(id, dbConfig.id)) return false;
        if (!Objects.equals(name, dbConfig.name)) return false;
        if (!Objects.equals(connectionUrl, dbConfig.connectionUrl))
            return false;
        if (!Objects.equals(username, dbConfig.username)) return false;
        if (!Objects.equals(password, dbConfig.password)) return false;
        if (!Objects.equals(driver, dbConfig.driver)) return false;
        if (!Objects.equals(query, dbConfig.query)) return false;
        if (!Objects.equals(restrictions, dbConfig.restrictions)) return false;
        if (!Objects.equals(editRestrictions, dbConfig.editRestrictions))
            return false;
        return Objects.equals(validationQuery, dbConfig.validationQuery);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal configs hash alike; because lastTimeUsed is
        // left out of both, changing it keeps a config's place in hash-based collections.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (connectionUrl != null ? connectionUrl.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (driver != null ? driver.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (restrictions != null ? restrictions.hashCode() : 0);
        result = 31 * result + (editRestrictions != null ? editRestrictions.hashCode() : 0);
        result = 31 * result + (validationQuery != null ? validationQuery.hashCode() : 0);
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password is always shown as asterisks, and editRestrictions is printed under the
        // label configRestrictions.
        return "DBConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", connectionUrl='" + connectionUrl + '\'' +
                ", username='" + username + '\'' +
                ", password='" + "*******" + '\'' +
                ", driver='" + driver + '\'' +
                ", query='" + query + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", configRestrictions='" + editRestrictions + '\'' +
                ", validationQuery='" + validationQuery + '\'' +
                ", selected=" + selected +
                '}';
    }

    /**
     * Unlike toString, this includes the password as stored. It leaves out selected and
     * lastTimeUsed, and the org.json put leaves out keys whose value is null.
     */
    public JSONObject toJSON() {
        return new JSONObject().put("id", id).put("name", name).put("connectionUrl", connectionUrl).put("restrictions", restrictions).put("editRestrictions", editRestrictions).put("username", username)
                .put("password", password).put("driver", driver).put(
                        "query", query).put("validationQuery", validationQuery);
    }

    /**
     * A config with a null id never matches, not even a null argument.
     */
    public boolean isSameId(String selectedConfigId) {
        return getId() != null && getId().equals(selectedConfigId);
    }
}
