/*
 * Holds one configured service connection: a type code, a target URL that may contain bracketed
 * placeholders, credentials and request options. Placeholder names are not stored but are read
 * from the URL on every call by scanning for "[name]" pieces. applyUrlParams rewrites url in place
 * with supplied values and the current user's name and email, so later scans see only placeholders
 * left unfilled. Type predicates drive getType and getTypeUserFriendly, and toJSON exports the
 * settings with the password passed through encryptAndEncode.
 */
package com.calnetor.confluence.plugins.confirest.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import org.json.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.StringUtils;

public class ConfiDocConfig implements Serializable {
    /**
     * The stored type holds one of these codes, except for application links, where it holds the
     * prefix plus an id: "AL-abc" makes getAppLinkId return "abc".
     */
    public static final String TYPE_MS = "MS"; // Microsoft Cloud
    public static final String TYPE_LR = "LR"; // Local Resource
    public static final String TYPE_AH = "AH"; // Authentication Header Resource
    public static final String TYPE_LOCAL_CONF = "LO"; // Local Confluence Page or BlogPost
    public static final String TYPE_LOCAL_FILES = "LF"; // Local Confluence Files (attachments)
    public static final String TYPE_LOCAL_SEARCH = "LS"; // Local Confluence Search
    public static final String TYPE_LOCAL_DB = "DB"; // Local JDBC connection
    public static final String TYPE_DIGEST = "DIGEST";
    public static final String TYPE_OAUTH2 = "OAUTH2"; // OAuth2
    public static final String TYPE_APPLINK = "AL"; // Applink
    public static final String APPLINK_PREFIX = TYPE_APPLINK + "-"; // AL-ID AppLink Id

    /**
     * Reserved placeholder names that applyUrlParams fills from the logged-in user; getParams
     * leaves them out.
     */
    private static final String LOGGED_IN_USER = "_USER";
    private static final String LOGGED_IN_USER_EMAIL = "_USER_EMAIL";
    private static Set<String> systemParams = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(LOGGED_IN_USER, LOGGED_IN_USER_EMAIL)));


    private String id;
    private String name;
    private String url;
    private String restrictions;
    private String username;
    private String password;
    private String domain;
    private String driver;
    private String validationQuery;
    private String configHeaders;
    private boolean passBasicAuth;
    private String type;
    /**
     * Compared in equals and hashCode; removeParams edits this map in place, so it must be set
     * before that call.
     */
    private Map<String, String> activeParams;
    private int timeout;
    private String method;

    public ConfiDocConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Trimming keeps surrounding whitespace out of parsed placeholders, host lookups and URL
        // resolution.
        this.url = url==null ? null : url.trim();
    }

    public String getRestrictions() {
        return restrictions;
    }

    public boolean isHasRestrictions() {
        return StringUtils.isNotBlank(restrictions);
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public String getPassword() {
        return password;
    }

    /**
     * toJSON uses this form, so exported JSON never carries the stored password as is.
     */
    public String getPasswordEncoded() {
        return GeneralUtils.encryptAndEncode(password);
    }


    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean hasRestrictions() {
        return StringUtils.isNotBlank(restrictions);
    }

    public String[] getRestrictionsSet() {
        // The split does not trim, so "a, b" gives "a" and " b".
        return hasRestrictions() ? restrictions.split(",") : new String[]{};
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public String getConfigHeaders() {
        return configHeaders;
    }

    public void setConfigHeaders(String configHeaders) {
        this.configHeaders = configHeaders;
    }

    @HtmlSafe
    public String getParamsAsPreview() {
        final String[] params = getParamsSet();
        final StringBuilder sb = new StringBuilder();
        for(String param : params) {
            sb.append("%5B").append(param).append("%5D").append(URLEncoder.encode("<value>")).append(";");
        }
        return sb.toString();
    }

    /**
     * Unlike getParams, this keeps the system placeholders and drops blank names. Splitting
     * "a/[x]/[y]b" on "[" gives "a/", "x]/", "y]b", which yields x and y.
     */
    public String[] getParamsSet() {
        if(url == null)
            return new String[]{};
        final List<String> params = new ArrayList<String>();
        final String[] paramChunks = url.split("\\[");
        for(String paramChunk : paramChunks) {
            final int closing = paramChunk.indexOf("]");
            if(closing > -1) {
                String param = paramChunk.substring(0, closing);
                if (StringUtils.isNotBlank(param))
                    params.add(param);
            }
        }
        return params.toArray(new String[params.size()]);
    }

    public boolean isNew() {
        return StringUtils.isBlank(id);
    }

    public boolean hasUserName() {
       // Local forward and local Confluence types report no user name even when one is stored;
       // hasCredentials checks only the field.
       return !isLocalResource() && !isLocalConfluence() && StringUtils.isNotBlank(username);
    }

    /**
     * Timeout values of zero or less are exported as 60; type goes through getType, so application
     * links appear as "AL" with the id in appLinkId.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject().
                put("id",id).
                put("name",name).
                put("type",getType()).
                put("appLinkId",getAppLinkId()).
                put("url",url).
                put("restrictions", restrictions).
                put("username", username).
                put("password",getPasswordEncoded()).
                put("domain",domain).
                put("driver",driver).
                put("timeout",timeout <= 0 ? 60 : timeout).
                put("headers",configHeaders).
                put("validationQuery",validationQuery).
                put("configName",getTypeUserFriendly()).
                put("passBasicAuth",passBasicAuth).
                put("method",method).
                put("params", getParams());

        return json;
    }

    public String getHost() throws MalformedURLException {
        return new URL(url).getHost();
    }

    public int getPort() throws MalformedURLException {
        return new URL(url).getPort();
    }

    public boolean hasCredentials() {
        return StringUtils.isNotBlank(username);
    }

    public String getProtocol() throws MalformedURLException {
        return new URL(url).getProtocol();
    }

    public boolean hasDomain() {
        return StringUtils.isNotBlank(domain);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean hasParams() {
        return getParams().length > 0;
    }

    public int getParamsCount() {
        return getParams().length;
    }

    /**
     * Walks the URL from one "[" to the next "]": "u?q=[(term)]&who=[_USER]" gives only "(term)",
     * because system names are skipped. An empty "[]" adds "", and an unclosed "[" ends the scan.
     */
    public String[] getParams() {
        List<String> params = new ArrayList<String>();
        String u = url;
        if (u != null) {
            while (u.contains("[")) {
                u = u.substring(u.indexOf("["));
                int pos = u.indexOf("]");
                if (pos > -1) {
                    String param = u.substring(1, pos);
                    if(!systemParams.contains(param))
                        params.add(param);
                    // Skips the name plus its two brackets, so the next search starts right after
                    // "]".
                    u = u.substring(param.length() + 2);
                } else
                    break;
            }
        }
        return params.toArray(new String[params.size()]);
    }

    /**
     * Replaces every "[name]" with its value; blank or missing values leave the placeholder in
     * place. Names wrapped in parentheses get UTF-8 URL-encoding, so "(q)" with "a b" inserts
     * "a+b", while "q" with "a b" inserts "a b" raw.
     */
    public void applyUrlParams(Map<String, String> params) {
        String[] configParams = getParams();
        String value;
        for (String configParam : configParams) {
            value = params.get(configParam);
            if (StringUtils.isNotBlank(value)) {
                url = url.replace("[" + configParam + "]", (configParam.startsWith("(") && configParam.endsWith(")")) ? urlEncodeSafely(value) : value);
            }
        }

        // The user placeholders are always substituted, with empty text when no user is logged in.
        url = StringUtils.replace(url, '['+LOGGED_IN_USER+']', AuthenticatedUserThreadLocal.getUser()==null ? "" : AuthenticatedUserThreadLocal.getUser().getName());
        url = StringUtils.replace(url, '['+LOGGED_IN_USER_EMAIL+']', AuthenticatedUserThreadLocal.getUser()==null ? "" : AuthenticatedUserThreadLocal.getUser().getEmail());

    }

    private static String urlEncodeSafely(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, the raw value is inserted unencoded.
            return value;
        }
    }

    public boolean isUrlSet() {
        return StringUtils.isNotBlank(url);
    }

    public boolean hasPort() throws MalformedURLException {
        return getPort() > -1;
    }

    public boolean isPassBasicAuth() {
        return passBasicAuth;
    }

    public void setPassBasicAuth(boolean passBasicAuth) {
        this.passBasicAuth = passBasicAuth;
    }

    public void resetCredentials() {
        this.domain = null;
        this.username = null;
        this.password = null;
        this.driver = null;
    }

    public boolean isForSame(String url) throws MalformedURLException {
        try {
            return new URL(this.url).getHost().equals(new URL(url).getHost());
        } catch (Exception ignore) { }
        return false;
    }

    public String getTypeUserFriendly() {
        // The first matching check wins. An "MS" config with a domain is reported as "Microsoft
        // Cloud", not NTLM, and a "DB" config is reported as "Local Confluence (Database
        // connection)".
        if (isLocalResource())
            return "Local forward";
        if (isLocalConfluence())
            return "Local Confluence ("+ (isLocalPages() ? "Pages/BlogPosts" :
                    (isDatabaseConnection() ? "Database connection" : (isLocalSearch() ? "Search" : "Attachments"))  ) + ")";
        if (isMicrosoftCloud())
            return "Microsoft Cloud";
        if (isAuthHeader())
            return "Authentication Request Header";
        if (isPassBasicAuth())
            return "Basic pass-through";
        if (hasDomain())
            return "NTLM";
        if (hasCredentials())
            return "Basic";
        if (isAppLink())
            return "Application link";
        if (isDatabaseConnection())
            return "Database connection";
        return "None";
    }

    public String getType() {
        // For application links this returns the bare code "AL" rather than the stored "AL-<id>";
        // use getAppLinkId for the id.
        if (isAppLink())
            return TYPE_APPLINK;
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMicrosoftCloud() {
        return TYPE_MS.equals(type);
    }

    public boolean isLocalResource() {
        return TYPE_LR.equals(type);
    }

    public boolean isLocalConfluence() {
        return TYPE_LOCAL_CONF.equals(type) || TYPE_LOCAL_FILES.equals(type) || TYPE_LOCAL_SEARCH.equals(type) || TYPE_LOCAL_DB.equals(type);
    }

    public boolean isLocalFiles() {
        return TYPE_LOCAL_FILES.equals(type);
    }

    public boolean isLocalSearch() {
        return TYPE_LOCAL_SEARCH.equals(type);
    }

    public boolean isLocalPages() {
        return TYPE_LOCAL_CONF.equals(type);
    }

    public boolean isAppLink() {
        return type != null && type.startsWith(APPLINK_PREFIX);
    }

    public String tryToExtractAppLinkId() {
        return isAppLink() ? type.substring(APPLINK_PREFIX.length()) : null;
    }

    public String getAppLinkId() {
        return tryToExtractAppLinkId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfiDocConfig that = (ConfiDocConfig) o;
        // Every field takes part, including password and activeParams, and hashCode appends the
        // same fields, so equal configs hash alike.
        return new EqualsBuilder()
        .append(passBasicAuth, that.passBasicAuth)
        .append(timeout, that.timeout)
        .append(id, that.id)
        .append(name, that.name)
        .append(url, that.url)
        .append(restrictions, that.restrictions)
        .append(username, that.username)
        .append(password, that.password)
        .append(domain, that.domain)
        .append(driver, that.driver)
        .append(validationQuery, that.validationQuery)
        .append(configHeaders, that.configHeaders)
        .append(type, that.type)
        .append(activeParams, that.activeParams)
        .append(method, that.method)
        .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id).append(name).append(url).append(restrictions)
                .append(username).append(password).append(domain)
                .append(driver).append(validationQuery).append(configHeaders)
                .append(passBasicAuth).append(type).append(activeParams)
                .append(timeout)
                .append(method)
                .toHashCode();
    }

    @Override
    public String toString() {
        // The password is masked, and headers, validationQuery and activeParams are left out.
        return "ConfiDocConfig{" +
                "domain='" + domain + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", username='" + username + '\'' +
                ", password='********', " +
                "passBasicAuth=" + passBasicAuth +
                ", type='" + type + '\'' +
                ", driver='" + driver + '\'' +
                ", method='" + method + '\'' +
                ", timeout='" + timeout + '\'' +
                '}';
    }

    public static ConfiDocConfig createConf(String type, String url, String name) {
        ConfiDocConfig confiDocConfig = new ConfiDocConfig();
        // With a name, the id comes from MacroUtils.signature of that name; without one, a random
        // lowercase UUID is used.
        confiDocConfig.setId(name != null ? MacroUtils.signature(name) : UUID.randomUUID().toString().toLowerCase());
        confiDocConfig.setType(type);
        confiDocConfig.setUrl(url);
        confiDocConfig.setName(name);
        return confiDocConfig;
    }

    public String getProxyLink(String url) throws MalformedURLException, UnsupportedEncodingException {
       // Same-host URLs are routed through the fetcher servlet with this config's id and the
       // encoded URL; the path returned has no base URL. Other hosts get the URL unchanged.
       return this.isForSame(url) ? "/plugins/servlet/confidoc/fetcher?serviceId=" + getId() + "&resource="+ URLEncoder.encode(url, "UTF-8") : url;
    }

    public void setResource(String resourceUrl) throws URIException {
        if(StringUtils.isNotBlank(resourceUrl)) {
            // A blank argument leaves url unchanged; otherwise url becomes the resolved address,
            // which later calls parse and resolve against.
            url = createResourceUrl(resourceUrl);
        }
    }

    public String createResourceUrl(String link) throws URIException {
        if(StringUtils.isNotBlank(link)) {
            // Anything starting with "http", including "https", is returned as given.
            if(link.startsWith("http"))
                return link;
            return (new URI(new URI(this.url, false), new URI(link, false))).toString();
        }
        return "";
    }

    public boolean isAuthHeader() {
        return TYPE_AH.equals(type);
    }

    public boolean isDatabaseConnection() {
        return TYPE_LOCAL_DB.equals(type);
    }

    public boolean isHasUrl() {
        return StringUtils.isNotBlank(this.url);
    }

    public void setActiveParams(Map<String, String> activeParams) {
        this.activeParams = activeParams;
    }

    public Map<String, String> getActiveParams() {
        return activeParams;
    }

    public void removeParams(Set<String> paramsToRemove) {
        // Removal goes through the iterator, which is what allows entries to be dropped while
        // looping over the map; a null set removes nothing.
        final Iterator<Map.Entry<String, String>> iterator = activeParams.entrySet().iterator();
        while(iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            if(paramsToRemove != null && paramsToRemove.contains(entry.getKey()))
                iterator.remove();
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
