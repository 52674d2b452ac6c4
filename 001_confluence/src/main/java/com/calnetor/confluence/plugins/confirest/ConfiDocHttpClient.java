/*
 * Sends one HTTP request for a configured data source and returns the response body as a
 * FileWrapper. uploadAttachment and makeRequest differ only in the body they hand over through the
 * SetBody callback: a file, raw or as one multipart part, or a JSON string. Both funnel into
 * sendData, which builds a new HttpClient for each call and applies credentials from
 * ConfiDocConfig, a proxy from system properties, headers and a timeout before executing. A
 * redirect status gets one manual follow-up request, success codes return the body, and other
 * codes raise an IOException. Once a method object exists, its connection is released in a finally
 * block, after FileWrapper has already read the body into memory.
 */
package com.calnetor.confluence.plugins.confirest;

import com.atlassian.confluence.web.context.StaticHttpContext;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.ntlm.JCIFS_NTLMScheme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process requests to a data source and returns data if successful
 * 
 */
public class ConfiDocHttpClient
{

    protected static final transient Log LOG = LogFactory.getLog(ConfiDocHttpClient.class);

    /**
     * Method names are matched case-insensitively after trimming, so " patch " selects PATCH.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String PATCH = "PATCH";

    /**
     * Default timeout in milliseconds, 60,000. sendData also uses it as the bound: a timeout of
     * zero or less, or above ten times this value (600,000), is replaced by it.
     */
    public static final int TIMEOUT = 60 * 1000;

    /**
     * With a non-blank paramName the file goes out as a single multipart part under that name;
     * otherwise the raw file is sent as application/octet-stream. The body is only built for POST,
     * PUT and PATCH, so with GET or DELETE the file is not sent.
     */
    public static FileWrapper uploadAttachment(String url, final File file, final ConfiDocConfig config, String method, String headers,
            final String paramName, int timeout) throws IOException
    {

        return sendData(url, config, method, headers, new SetBody() {
            public RequestEntity getBody() throws FileNotFoundException
            {

                return StringUtils.isNotBlank(paramName) ? new MultipartRequestEntity(new Part[] { new FilePart(paramName, file) },
                        new HttpMethodParams()) : new FileRequestEntity(file, "application/octet-stream");
            }
        }, timeout);

    }

    /**
     * The body string is wrapped as a UTF-8 JSON entity, again only for POST, PUT and PATCH.
     */
    public static FileWrapper makeRequest(String url, final String body, final ConfiDocConfig config, String method, String headers,
            int timeout) throws IOException
    {
        return sendData(url, config, method, headers, () -> new StringRequestEntity(body, "application/json", "UTF-8"), timeout);
    }

    /**
     * The order is credentials, proxy, method object, auth headers, other headers, timeouts,
     * execute, then handle the status. The caller's headers string replaces the default
     * Content-Type header rather than adding to it.
     */
    private static FileWrapper sendData(String url, ConfiDocConfig config, String method, String headers, SetBody callback, int timeout)
            throws IOException
    {

        String username = config.getUsername();
        String domain = config.getDomain();
        String password = config.getPassword();
        String host = config.getHost();

        HttpClient client = new HttpClient();

        // Client-level credentials are skipped in auth-header mode, because there username and
        // password are a raw header name and value, not a login.
        if (config.hasCredentials() && !config.isAuthHeader())
        {

            // Host and domain together select NTLM through the JCIFS scheme. AuthPolicy keeps a
            // static registry, so this registration applies to every HttpClient in the JVM.
            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(domain))
            {

                AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, JCIFS_NTLMScheme.class);
                client.getState().setCredentials(AuthScope.ANY, new NTCredentials(username, password, host, domain));

            }
            else
            {

                // Preemptive mode sends the credentials with the first request instead of waiting
                // for a 401 challenge.
                client.getState().setAuthenticationPreemptive(true);
                client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

            }

        }
        // Lets the client's own redirect handling, which is used only for plain GET, visit the
        // same URL again along a redirect chain.
        client.getParams().setParameter("http.protocol.allow-circular-redirects", true);

        // The URL must parse as a java.net.URL here, or MalformedURLException escapes before
        // anything is sent.
        setProxyIfNeeded(client, url);

        HttpMethod httpMethod = null;
        if (StringUtils.isNotBlank(method))
        {
            method = method.trim();
        }
        // A null or blank method means GET.
        if (StringUtils.isBlank(method))
        {
            method = GET;
        }

        try
        {

            if (GET.equalsIgnoreCase(method))
            {
                httpMethod = new GetMethod(url);
                // Only GET without credentials follows redirects automatically. Other requests rely
                // on the manual redirect step after execution, which drops credentials for another host.
                httpMethod.setFollowRedirects(!config.hasCredentials() && !config.isPassBasicAuth() && !config.isAuthHeader());
            }

            // Each method gets its own check, and a name that matches none leaves httpMethod null
            // and is rejected below.
            if (DELETE.equalsIgnoreCase(method))
            {
                httpMethod = new DeleteMethod(url);
            }

            if (POST.equalsIgnoreCase(method))
            {
                // SetBody is called only for methods that carry a body, so no entity is built for
                // GET or DELETE.
                httpMethod = new PostMethod(url);
                ((PostMethod) httpMethod).setRequestEntity(callback.getBody());
            }

            if (PUT.equalsIgnoreCase(method))
            {
                httpMethod = new PutMethod(url);
                ((PutMethod) httpMethod).setRequestEntity(callback.getBody());
            }

            if (PATCH.equalsIgnoreCase(method))
            {
                httpMethod = new PatchMethod(url);
                ((PatchMethod) httpMethod).setRequestEntity(callback.getBody());
            }

            if (httpMethod == null)
            {
                // Thrown inside the try, so the finally block sees a null method and releases
                // nothing.
                throw new IllegalArgumentException("Unsupported HTTP method : " + method);
            }

            // Forwards the Authorization header of the current user's incoming request. This fails
            // when no request is bound to the thread or the request carries no such header.
            if (config.isPassBasicAuth())
            {

                if (new StaticHttpContext().getRequest() == null)
                {
                    throw new IllegalArgumentException("User request is not available. Could not use 'pass basic auth' method");
                }

                String authorizationHeader = (String) new StaticHttpContext().getRequest().getHeader("Authorization");
                if (authorizationHeader == null)
                {
                    throw new IllegalArgumentException("Authorization header could not be found in user request "
                            + "(Confluence server does not use basic auth for authorization?). "
                            + "Could not use 'pass basic auth' method.");
                }
                httpMethod.addRequestHeader("Authorization", authorizationHeader);
            }
            else if (config.isAuthHeader())
            {
                // In auth-header mode the configured username is the header name and the password
                // its value; for example username "X-Api-Key" yields a header X-Api-Key with the
                // password as value.
                httpMethod.addRequestHeader(config.getUsername(), config.getPassword());
            }
            // Up to 3 retries; false means a request that was already fully sent is not retried.
            httpMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
            httpMethod.addRequestHeader("User-Agent", "ConfiDoc app for Confluence");
            // Caller headers are parsed by parseHeaders and added in their given order. When they
            // are present, no default Content-Type is added unless they include one.
            if (StringUtils.isNotBlank(headers))
            {
                Map<String, String> headersMap = parseHeaders(headers);
                for (Entry<String, String> entry : headersMap.entrySet())
                {
                    httpMethod.addRequestHeader(entry.getKey(), entry.getValue());
                }
            }
            else
            {
                httpMethod.addRequestHeader("Content-Type", "application/json");
            }

            // Adds a Basic header built from username:password, using the platform default
            // charset. For example "u" and "p" encode to "Basic dTpw".
            if (!config.isAuthHeader() && StringUtils.isNotBlank(username) && StringUtils.isBlank(domain))
            {

                String encodedAuth = Base64.encodeBase64String((username + ':' + password).getBytes());

                httpMethod.addRequestHeader("Authorization", "Basic " + encodedAuth);
                httpMethod.setDoAuthentication(true);

            }

            ConfiDocLogger.log("Requesting " + url + "...");

            // For example 0 or 700,000 becomes 60,000, while 120,000 is kept.
            if (timeout <= 0 || timeout > TIMEOUT * 10)
            {
                timeout = TIMEOUT;
            }

            // The socket read timeout and the wait for a pooled connection use the same value.
            client.getParams().setSoTimeout(timeout);

            client.getParams().setConnectionManagerTimeout(timeout);

            int responseCode = client.executeMethod(httpMethod);

            ConfiDocLogger.log("Response code = " + responseCode);

            // 301, 302, 303, 304, 307 and 308 all take this path; a plain GET without credentials
            // normally sees them only after the client's own redirect following has stopped.
            if (responseCode == HttpServletResponse.SC_MOVED_PERMANENTLY || responseCode == HttpServletResponse.SC_MOVED_TEMPORARILY
                    || responseCode == HttpServletResponse.SC_SEE_OTHER || responseCode == HttpServletResponse.SC_NOT_MODIFIED
                    || responseCode == 307 || responseCode == 308)
            {

                // Without a Location there is nothing to follow, and an empty wrapper is returned
                // instead of an error.
                Header locationHeader = httpMethod.getResponseHeader("Location");
                String location = locationHeader != null ? locationHeader.getValue() : null;
                if (StringUtils.isNotBlank(location))
                {

                    ConfiDocLogger.log("Trying to handle redirect to " + location + " from " + url);

                    // Reuses the same method object, so headers and body are sent again, except
                    // credentials when the host changes. A second redirect is returned as is, not
                    // followed.
                    URI target = new URI(location, false);
                    // A relative Location, or an absolute one for the same host compared
                    // case-insensitively, keeps every credential.
                    if (target.isAbsoluteURI() && !StringUtils.equalsIgnoreCase(target.getHost(), httpMethod.getURI().getHost()))
                    {
                        httpMethod.removeRequestHeader("Authorization");
                        if (config.isAuthHeader())
                        {
                            httpMethod.removeRequestHeader(config.getUsername());
                        }
                        client.getState().clearCredentials();
                        httpMethod.setDoAuthentication(false);
                    }
                    httpMethod.setURI(target);
                    ConfiDocLogger.log("Requesting " + location + "...");

                    // The result of this second request is returned whatever its status, with no
                    // success check.
                    responseCode = client.executeMethod(httpMethod);
                    ConfiDocLogger.log("Response code after redirect = " + responseCode);
                }
                else
                {
                    return FileWrapper.EMPTY;
                }

                // Missing Content-Type or Content-Encoding headers become empty strings, and the
                // Content-Encoding value is passed as the constructor's third argument.
                return new FileWrapper(httpMethod.getResponseBodyAsStream(), getHeaderValue(httpMethod, "Content-Type"),
                        getHeaderValue(httpMethod, "Content-Encoding"));
            }
            else
            {
                // Success means 200, 201, 202, 203, 204 or 205.
                if (responseCode == HttpServletResponse.SC_OK || responseCode == HttpServletResponse.SC_CREATED
                        || responseCode == HttpServletResponse.SC_ACCEPTED
                        || responseCode == HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION
                        || responseCode == HttpServletResponse.SC_NO_CONTENT || responseCode == HttpServletResponse.SC_RESET_CONTENT)
                {

                    return new FileWrapper(httpMethod.getResponseBodyAsStream(), getHeaderValue(httpMethod, "Content-Type"),
                            getHeaderValue(httpMethod, "Content-Encoding"));

                }

                else
                {

                    // Other codes fail with the status and the XML-escaped response body in the
                    // message, for example a 404 with its error page text.
                    throw new IOException("Requested to " + url + " has resulted in error. Response code = " + responseCode
                            + ". Response contents: " + GeneralUtils.escapeXml(httpMethod.getResponseBodyAsString()));
                }
            }
        }
        finally
        {

            if (httpMethod != null)
            {
                // The finally block runs after the FileWrapper has copied the stream, so the
                // returned content survives the release.
                httpMethod.releaseConnection();
            }
        }
    }

    /**
     * The headers are split on newlines when the string contains any, otherwise on semicolons.
     * With newlines a value may therefore contain ';'. Each non-blank piece is split on ':' by
     * GeneralUtils.splitByFirst, and only two-part results are kept, trimmed. A repeated name
     * overwrites the earlier value but keeps the first insertion position.
     */
    private static Map<String, String> parseHeaders(String headers)
    {
        Map<String, String> headersMap = new LinkedHashMap<String, String>();
        if (headers != null)
        {
            String[] pairs = headers.contains("\n") ? headers.split("\n") : headers.split(";");
            for (String p : pairs)
            {
                if (StringUtils.isNotBlank(p))
                {
                    String[] keyAndValue = GeneralUtils.splitByFirst(p, ":");
                    if (keyAndValue.length == 2)
                    {
                        headersMap.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                    }
                }
            }
        }
        return headersMap;
    }

    /**
     * http URLs use the http.proxyHost and http.proxyPort properties, https URLs use the https.*
     * pair, and both consult http.nonProxyHosts. The port must be numeric; other protocols get no
     * proxy.
     */
    private static void setProxyIfNeeded(HttpClient client, String url) throws MalformedURLException
    {

        if ("http".equals(getProtocol(url)) && StringUtils.isNotBlank(System.getProperty("http.proxyHost"))
                && StringUtils.isNotBlank(System.getProperty("http.proxyPort")))
        {
            if (NumberUtils.isNumber(System.getProperty("http.proxyPort"))
                    && !shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts")))
            {
                setProxyForProtocol(client, "http", System.getProperty("http.proxyHost"), NumberUtils
                        .toInt(System.getProperty("http.proxyPort")));
            }
        }
        else
            if ("https".equals(getProtocol(url)) && StringUtils.isNotBlank(System.getProperty("https.proxyHost"))
                    && StringUtils.isNotBlank(System.getProperty("https.proxyPort")))
            {
                if (NumberUtils.isNumber(System.getProperty("https.proxyPort"))
                        && !shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts")))
                {
                    setProxyForProtocol(client, "https", System.getProperty("https.proxyHost"), NumberUtils.toInt(System
                            .getProperty("https.proxyPort")));
                }
            }
    }

    private static String getProtocol(String url) throws MalformedURLException
    {
        return new URL(url).getProtocol();
    }

    /**
     * Each '|' separated entry has '*' turned into '.*' and must match the whole host, ignoring
     * the port. For example "*.local|localhost" matches host "db.local" through ".*.local". A
     * blank pattern never bypasses the proxy.
     */
    static boolean shallBeIgnoredByProxy(String url, String pattern) throws MalformedURLException
    {
        if (StringUtils.isBlank(pattern))
        {
            return false;
        }
        URL target = new URL(url);
        pattern = StringUtils.replace(pattern, "*", ".*");
        String[] urls = StringUtils.split(pattern, '|');

        for (String s : urls)
        {
            if (Pattern.compile(s).matcher(target.getHost()).matches())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Proxy credentials come from <type>.proxyUser and <type>.proxyPassword and are scoped to the
     * proxy's host and port. They are set only when a user is given.
     */
    private static void setProxyForProtocol(HttpClient client, String type, String proxyHost, int proxyPort)
    {
        HostConfiguration hostConfig = client.getHostConfiguration();
        hostConfig.setProxy(proxyHost, proxyPort);

        AuthScope authScope = new AuthScope(proxyHost, proxyPort);

        if (StringUtils.isNotBlank(System.getProperty(type + ".proxyUser")))
        {

            String username = System.getProperty(type + ".proxyUser");
            String password = GeneralUtils.unnullify(System.getProperty(type + ".proxyPassword"));
            Credentials credentials = new UsernamePasswordCredentials(username, password);
            client.getState().setProxyCredentials(authScope, credentials);
        }
    }

    /**
     * Returns "" rather than null when the header is absent, so FileWrapper always gets a string.
     */
    private static String getHeaderValue(HttpMethod httpMethod, String headerName)
    {
        Header responseHeader = httpMethod.getResponseHeader(headerName);
        return responseHeader != null ? responseHeader.getValue() : "";
    }

    /**
     * Defers body creation until the method is known, and lets either checked exception from
     * building a file or string entity propagate.
     */
    private interface SetBody
    {
        RequestEntity getBody() throws UnsupportedEncodingException, FileNotFoundException;
    }
}
