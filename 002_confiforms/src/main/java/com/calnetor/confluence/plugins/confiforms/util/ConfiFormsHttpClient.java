/*
 * Sends HTTP requests through Apache HttpClient and returns the response body as a string. The
 * uploadAttachment and makeRequest entry points only shape the URL and supply a SetBody that
 * builds the request entity; all of them hand off to sendData. sendData builds a new client for
 * every call, with NTLM, Basic or no authentication, timeouts, retries and an optional proxy taken
 * from JVM system properties. It then picks the request type from the method name, adds headers
 * parsed by parseHeaders, follows one leftover redirect itself and turns unexpected status codes
 * into IOWithDebugException. The static fields are constants, so calls share no state, and each
 * client is closed when its call ends.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.FileAttachment;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confirest.FileWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ConfiFormsHttpClient {

    /**
     * Method names that sendData compares case-insensitively after trimming, so " post " selects
     * POST.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String PATCH = "PATCH";

    /**
     * This applies to connect, pool-lease and socket read waits in every mode.
     */
    public static final int TIMEOUT = 30_000; // 30 seconds in millis

    /**
     * Uploads an attachment either as one part of a multipart form, when paramName is given, or as
     * the raw request body otherwise.
     */
    public static String uploadAttachment(String url, FileAttachment fileAttachment,
                                          String username, String password, String host, String domain,
                                          String method, String headers, String paramName, int timeout) throws IOException {
        if (StringUtils.isNotBlank(paramName)) {
            Map<String, String> parametersMap = MacroUtils.splitQuery(new URL(url));
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(null);

            for (Map.Entry<String, String> paramValue : parametersMap.entrySet()) {
                multipartEntityBuilder.addPart(paramValue.getKey(), new StringBody(paramValue.getValue()));
            }
            // The file part is named by paramName and uses the attachment's media type and its
            // file name with accents replaced.
            multipartEntityBuilder.addPart(paramName, new FileBody(fileAttachment.getFile(), ValueFinder.replaceAccents(fileAttachment.getAttachment().getFileName()), fileAttachment.getAttachment().getMediaType(), "UTF-8"));
            // The lambda builds the multipart entity only when sendData asks for a body, which
            // happens for POST, PUT and PATCH and again when an error is logged.
            return sendData(url, username, password, host, domain, method, headers, () -> multipartEntityBuilder.build(), timeout);
        } else {
            // In raw mode, a Content-Type from the caller's headers is used for the file entity;
            // without one the file is sent as application/octet-stream.
            String contentType = getContentTypeFromHeaders(headers);
            if (StringUtils.isBlank(contentType)) {
                contentType = ContentType.APPLICATION_OCTET_STREAM.getMimeType();
            }
            String finalContentType = contentType;
            return sendData(url, username, password, host, domain, method, headers, () -> new FileEntity(fileAttachment.getFile(), finalContentType), timeout);
        }
    }

    /**
     * Always sends a multipart body that holds only the file, under paramName, with FileBody's
     * default naming and type.
     */
    public static String uploadAttachment(String url, java.io.File file, String username, String password, String host, String domain,
                                          String method, String headers, String paramName, int timeout) throws IOException {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addPart(paramName, new FileBody(file));
        return sendData(url, username, password, host, domain, method, headers, () -> multipartEntityBuilder.build(), timeout);
    }

    /**
     * Sends without credentials and uses the default TIMEOUT.
     */
    public static String makeRequest(String url, String body, String method, String headers) throws IOException {
        return makeRequest(url, body, null, null, null, null, method, headers, TIMEOUT);
    }

    public static String makeRequest(String url, String body, String method, String headers, int timeout) throws IOException {
        return makeRequest(url, body, null, null, null, null, method, headers, timeout);
    }

    /**
     * Sends a text body, with optional credentials, and returns the response text produced by
     * sendData.
     */
    public static String makeRequest(String url, String body, String
            username, String password, String host, String domain, String method, final String headers, int timeout) throws IOException {


        // A URL starting with "/" is never requested; the caller gets a fixed message string back
        // as if it were the response.
        if (url.startsWith("/")) {
            String contentType = getContentTypeFromHeaders(headers);
            contentType = getContentType(body, contentType);
            return "Local forwarding is not supported in this version of the app.";
        }

        // For these two search endpoints, when the URL has no "&limit", noPaging=true is added
        // with "?" if the URL has neither "?" nor "&", and with "&" otherwise.
        if ((url.startsWith("https://assets.vendor-one.example/rest/api/v1/asset/search") || url.startsWith("https://forms.vendor-two.example/rest/api/v1/search")) && !url.contains("&limit")) {
            if (!url.contains("&") && !url.contains("?")) {
                url += "?noPaging=true";
            } else {
                url += "&noPaging=true";
            }
        }

        // The body supplier recomputes the content type on every call, so it always matches the
        // headers passed to this method.
        return sendData(url, username, password, host, domain, method, headers, new SetBody() {
            @Override
            public HttpEntity getBody() throws UnsupportedEncodingException {
                ConfiLogger.log("Request body = '" + body + "'");
                // The entity is encoded as UTF-8; the content type comes from a Content-Type
                // header if present, or else is guessed from the body.
                return new StringEntity(GeneralUtils.unnullify(body), discoverContentType(body), "UTF-8");
            }

            private String discoverContentType(String body) {
                String contentType = getContentTypeFromHeaders(headers);
                contentType = getContentType(body, contentType);
                return contentType;
            }
        }, timeout);
    }

    /**
     * An explicit content type always wins. A body starting with "<" is XML. Every other body,
     * including null or empty, is JSON; the "[" and "{" test gives the same result as the default.
     */
    private static String getContentType(String body, String contentType) {
        if (StringUtils.isNotBlank(contentType)) {
            return contentType;
        }
        if (body != null && body.startsWith("<")) {
            return ContentType.APPLICATION_XML.getMimeType();
        }
        if (body != null && (body.startsWith("[") || body.startsWith("{"))) {
            return ContentType.APPLICATION_JSON.getMimeType();
        }
        return ContentType.APPLICATION_JSON.getMimeType();
    }

    /**
     * Header names are matched case-insensitively, and the first match in header order is
     * returned; null means no Content-Type was given.
     */
    public static String getContentTypeFromHeaders(String headers) {
        Map<String, String> headersMap = parseHeaders(headers);
        for (Map.Entry<String, String> entry : headersMap.entrySet()) {
            if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * True when the body starts with "<" or the content type mentions xml in any case, e.g.
     * "text/xml; charset=utf-8".
     */
    public static boolean isXml(String body, String contentType) {
        return (body != null && body.startsWith("<"))
                || (contentType != null && contentType.toLowerCase().contains("xml"));
    }

    /**
     * Sends data to the given URL using the given HTTP method.
     */
    public static String sendData(String url, String username, String password, String host, String domain, String method, String headers, SetBody callback, int timeout) throws IOException {
        HttpClientBuilder httpClientBuilder = null;
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Zero or a negative timeout falls back to TIMEOUT.
        if (timeout <= 0) {
            timeout = TIMEOUT;
        }
        if (StringUtils.isNotBlank(username)) {
            // A host or domain next to a username selects NTLM; a username alone selects Basic; no
            // username means no authentication.
            if (StringUtils.isNotBlank(host) || StringUtils.isNotBlank(domain)) {
                ConfiLogger.log("About to use the NTLM auth with the username = '" + username + "' and the password = '" + obfuscate(password) + "'");
                credsProvider.setCredentials(AuthScope.ANY,
                        new NTCredentials(username, password, host, domain));

                Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                        .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                        .build();

                RequestConfig config = RequestConfig.custom()
                        .setSocketTimeout(timeout)
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .setCookieSpec(CookieSpecs.DEFAULT)
                        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.KERBEROS, AuthSchemes.SPNEGO))
                        .build();

                // In NTLM mode connections are never reused, so each request and retry opens a new
                // connection.
                httpClientBuilder = HttpClientBuilder.create()
                        .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                        .setDefaultCredentialsProvider(credsProvider)
                        .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                        .setConnectionManager(new PoolingHttpClientConnectionManager())
                        .setDefaultCookieStore(new BasicCookieStore())
                        .setDefaultRequestConfig(config);
            } else {
                ConfiLogger.log("About to use the basic auth with the username = '" + username + "' and the password = '" + obfuscate(password) + "'");
                credsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));

                Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                        .register("Basic", new BasicSchemeFactory())
                        .build();

                RequestConfig config = RequestConfig.custom()
                        .setSocketTimeout(timeout)
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .setCookieSpec(CookieSpecs.DEFAULT)
                        .setTargetPreferredAuthSchemes(Arrays.asList("Basic"))
                        .build();

                httpClientBuilder = HttpClientBuilder.create()
                        .setDefaultCredentialsProvider(credsProvider)
                        .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                        .setConnectionManager(new PoolingHttpClientConnectionManager())
                        .setDefaultCookieStore(new BasicCookieStore())
                        .setDefaultRequestConfig(config);
            }
        }

        // Without a username, the client gets only timeouts and a cookie store, with no
        // credentials or auth scheme registry.
        if (httpClientBuilder == null) {
            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .setCookieSpec(CookieSpecs.DEFAULT)
                    .build();

            httpClientBuilder = HttpClientBuilder.create()
                    .setConnectionManager(new PoolingHttpClientConnectionManager())
                    .setDefaultCookieStore(new BasicCookieStore())
                    .setDefaultRequestConfig(config);
        }
        // Failed requests are retried up to 3 times on I/O errors, but a request that was already
        // fully sent is not resent.
        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        httpClientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());
        // Must run after the builder exists and uses the same credentials provider, so that proxy
        // credentials are stored next to the target's.
        setProxyIfNeeded(httpClientBuilder, credsProvider, url);


        // The client and its connection pool live only for this call and are closed by
        // try-with-resources.
        try (CloseableHttpClient client = httpClientBuilder.build()) {
            HttpRequestBase request = null;
            if (StringUtils.isNotBlank(method)) {
                method = method.trim();
            }
            if (StringUtils.isBlank(method)) {
                method = GET;
            }

            // The JSON default stays for GET and DELETE. POST, PUT and PATCH replace it with the
            // entity's own type, or with "" when the entity has none.
            String contentType = ContentType.APPLICATION_JSON.getMimeType();
            long contentLength = -1;

            try {
                if (GET.equalsIgnoreCase(method)) {
                    request = new HttpGet(url);
                }
                if (DELETE.equalsIgnoreCase(method)) {
                    request = new HttpDelete(url);
                }
                if (POST.equalsIgnoreCase(method)) {
                    request = new HttpPost(url);
                    // The body is built only for methods that carry one, so a GET never calls the
                    // callback here.
                    HttpEntity body = callback.getBody();
                    contentType = getHeaderValue(body.getContentType());
                    // A body that GeneralUtils.isEmptyBody reports as empty is not attached, but
                    // its content type is still kept for the header below.
                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPost) request).setEntity(body);
                    }
                }
                if (PUT.equalsIgnoreCase(method)) {
                    request = new HttpPut(url);
                    HttpEntity body = callback.getBody();
                    contentType = getHeaderValue(body.getContentType());
                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPut) request).setEntity(body);
                    }
                }
                if (PATCH.equalsIgnoreCase(method)) {
                    request = new HttpPatch(url);
                    HttpEntity body = callback.getBody();
                    contentType = getHeaderValue(body.getContentType());
                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPatch) request).setEntity(body);
                    }
                }

                ConfiLogger.log("Using content type = '" + contentType + "', content length = " + contentLength + " bytes");


                // Any method other than the five constants ends here, after a body may already
                // have been built.
                if (request == null) {
                    throw new IllegalArgumentException("Unsupported HTTP method : " + method);
                }

                ConfiLogger.log("Request method = " + method);
                request.addHeader(HttpHeaders.USER_AGENT, "ConfiForms app for Confluence");

                // Caller headers are added before the default Content-Type, so a Content-Type in
                // them overrides the one taken from the entity.
                if (StringUtils.isNotBlank(headers)) {
                    Map<String, String> headersMap = parseHeaders(headers);
                    for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                        ConfiLogger.log("Setting the header '" + entry.getKey() + "' with the value '" + obfuscate(entry.getValue()) + "'");
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                // The request-side getHeaderValue returns null when the header is missing, which
                // this check relies on; the blank test skips the "" left by an entity without a
                // type.
                if (getHeaderValue(request, HttpHeaders.CONTENT_TYPE) == null && StringUtils.isNotBlank(contentType)) {
                    request.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
                }

                // Basic credentials are sent with the first request rather than only after a
                // challenge from the server.
                if (StringUtils.isNotBlank(username) && StringUtils.isBlank(host) && StringUtils.isBlank(domain)) {
                    request.addHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(username, password), request));
                }

                ConfiLogger.log("Requesting " + url + " with method = '" + method + "'...");

                CloseableHttpResponse response = (CloseableHttpResponse) client.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                ConfiLogger.log("Response code = " + responseCode);

                // Redirect statuses that the client's redirect strategy left in place are followed
                // once by hand. The same request object is executed again with the Location URI; a
                // second redirect status below 400 is not followed and its body is returned as
                // content.
                if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY ||
                        responseCode == HttpStatus.SC_MOVED_TEMPORARILY ||
                        responseCode == HttpStatus.SC_SEE_OTHER ||
                        responseCode == HttpStatus.SC_NOT_MODIFIED ||
                        responseCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
                        responseCode == 308) {
                    String location = getHeaderValue(response, HttpHeaders.LOCATION);
                    if (StringUtils.isNotBlank(location)) {
                        ConfiLogger.log("Trying to handle redirect to " + location + " from " + url);
                        request.setURI(URI.create(location));
                        ConfiLogger.log("Requesting " + location + "...");
                        response = (CloseableHttpResponse) client.execute(request);
                        responseCode = response.getStatusLine().getStatusCode();
                        ConfiLogger.log("Response code after redirect = " + responseCode);
                        // After a manual redirect, any status of 400 or more is an error, and the
                        // error body goes into the exception.
                        if (responseCode >= HttpStatus.SC_BAD_REQUEST) {
                            throw new IOWithDebugException(extractResponse(response), "Requested to " + location + " has resulted in an error. Response code = " + responseCode + " " + response.getStatusLine().getReasonPhrase() + " (method ='" + method + "')");
                        }
                        if (response.getEntity() == null) {
                            ConfiLogger.log("Requested '" + url + "', got no response");
                            return "";
                        }
                        // The response's Content-Type and Content-Encoding are passed to
                        // FileWrapper, which turns the stream into text; a missing header arrives
                        // as "".
                        FileWrapper fileWrapper = new FileWrapper(response.getEntity().getContent(), getHeaderValue(response, HttpHeaders.CONTENT_TYPE), getHeaderValue(response, HttpHeaders.CONTENT_ENCODING));
                        String contentAsString = fileWrapper.getContentAsString();
                        ConfiLogger.log("Requested '" + url + "', got response: '" + contentAsString + "'");
                        return contentAsString;
                    } else {
                        ConfiLogger.logWarn("Requested '" + url + "', got " + responseCode + " as response code, but there is no location header to follow");
                        return "";
                    }
                } else if (responseCode != HttpStatus.SC_OK &&
                        responseCode != HttpStatus.SC_CREATED &&
                        responseCode != HttpStatus.SC_ACCEPTED &&
                        responseCode != HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION &&
                        responseCode != HttpStatus.SC_NO_CONTENT &&
                        responseCode != HttpStatus.SC_RESET_CONTENT) {
                    // The request body in the message is rebuilt by calling the callback again,
                    // and the error response is read as UTF-8.
                    String responseContents = extractResponse(response);
                    ConfiLogger.log("Requested to " + url + " has resulted in an error. Response code = " + responseCode + " " + response.getStatusLine().getReasonPhrase() + " (method ='" + method + "'). Response contents: '" +
                            responseContents + "', Request body = '" +
                            (callback != null ? getBody(callback) : "") + "'");
                    throw new IOWithDebugException(responseContents, "Requested to " + url + " has resulted in an error. Response code = " + responseCode + " " + response.getStatusLine().getReasonPhrase() + " (method ='" + method + "'). Response contents: '" +
                            responseContents + "', Request body = '" +
                            (callback != null ? getBody(callback) : "") + "'");
                } else {
                    if (response.getEntity() == null) {
                        ConfiLogger.log("Requested '" + url + "', got no response");
                        return "";
                    }
                    FileWrapper fileWrapper = new FileWrapper(response.getEntity().getContent(), getHeaderValue(response, HttpHeaders.CONTENT_TYPE), getHeaderValue(response, HttpHeaders.CONTENT_ENCODING));
                    String contentAsString = fileWrapper.getContentAsString();
                    ConfiLogger.log("Requested '" + url + "', got response: '" + contentAsString + "'");
                    return contentAsString;
                }
            } catch (AuthenticationException e) {
                // Raised by BasicScheme.authenticate while the preemptive header is built, and
                // rethrown as an IOException subtype.
                throw new IOWithDebugException("Authentication error", "Requested to " + url + " has resulted in an error. " + e.getMessage());
            } finally {
                if (request != null) {
                    // Runs on every exit path, including thrown errors, so the pooled connection
                    // is given back before the client closes.
                    request.releaseConnection();
                }
            }
        }
    }

    /**
     * Returns null for a missing header, unlike the response and Header overloads, which return
     * "".
     */
    private static String getHeaderValue(HttpRequestBase request, String headerName) {
        if (request != null) {
            Header header = request.getFirstHeader(headerName);
            return header != null ? header.getValue() : null;
        }
        return null;
    }

    /**
     * This is used only for error logging. Multipart and file bodies are reported as empty, and the stated
     * content encoding is used as the charset, or UTF-8 if none is given.
     */
    private static String getBody(SetBody callback) throws IOException {
        if (callback == null) {
            return "";
        }
        // The entity is built again from the callback, so a string body comes back as the text
        // that was sent.
        HttpEntity body = callback.getBody();
        if (body == null) {
            return "";
        }
        if (body instanceof MultipartEntity || body instanceof FileEntity
                || (body.getContentType() != null && body.getContentType().getValue() != null && body.getContentType().getValue().toLowerCase().startsWith("multipart/"))) {
            return "";
        }
        Header contentEncoding = body.getContentEncoding();
        return IOUtils.toString(body.getContent(), contentEncoding == null ? "UTF-8" : contentEncoding.getValue());
    }

    /**
     * Reads the whole error body as UTF-8, whatever charset the response declares, and closes the
     * stream; a missing entity gives "".
     */
    private static String extractResponse(CloseableHttpResponse serverResponse) throws IOException {

        if (serverResponse.getEntity() == null) {
            return "";
        }

        InputStream response = null;
        try {
            response = serverResponse.getEntity().getContent();
            return response == null ? "" : IOUtils.toString(response, StandardCharsets.UTF_8);
        } finally {
            if (response != null) {
                IOUtils.closeQuietly(response);
            }
        }
    }

    /**
     * Hides a value in logs by writing one asterisk per character, e.g. "secret" becomes "******";
     * a null or blank value gives "".
     */
    private static String obfuscate(String password) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(password)) {
            sb.append("*".repeat(password.length()));
        }
        return sb.toString();
    }

    /**
     * Headers are split on newlines when the text has any; otherwise they are split on ";", so
     * "Accept: a; X-Key: b" gives two entries. Each piece is split at its first ":" and trimmed. A
     * later duplicate key replaces the earlier value, and names differing only in case are kept
     * apart.
     */
    public static Map<String, String> parseHeaders(String headers) {
        Map<String, String> headersMap = new LinkedHashMap<>();
        if (headers != null) {
            String[] pairs = headers.contains("\n") ? headers.split("\n") : headers.split(";");
            for (String pair : pairs) {
                if (StringUtils.isNotBlank(pair)) {
                    String[] keyAndValue = GeneralUtils.splitByFirst(pair, ":");
                    if (keyAndValue.length == 2) {
                        headersMap.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                    } else if (keyAndValue.length == 0 && pair.trim().startsWith("boundary=")) { // support for headers such as (which is wrong): Content-Type: multipart/form-data;boundary=...
                        String contentType = headersMap.get(HttpHeaders.CONTENT_TYPE);
                        if (StringUtils.isNotBlank(contentType)) {
                            headersMap.put(HttpHeaders.CONTENT_TYPE, contentType + ";" + pair);
                        }
                    }
                }
            }
        }
        return headersMap;
    }

    /**
     * The URL's scheme picks the http.* or https.* proxy properties, and the port must be numeric.
     * Both schemes check http.nonProxyHosts, and a URL with any other scheme gets no proxy.
     */
    private static void setProxyIfNeeded(HttpClientBuilder httpClientBuilder, CredentialsProvider credsProvider, String url) throws MalformedURLException {
        if ("http".equals(getProtocol(url)) && StringUtils.isNotBlank(System.getProperty("http.proxyHost")) && StringUtils.isNotBlank(System.getProperty("http.proxyPort"))) {
            if (NumberUtils.isNumber(System.getProperty("http.proxyPort")) && !shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts"))) {
                setProxyForProtocol(httpClientBuilder, credsProvider, "http", System.getProperty("http.proxyHost"), NumberUtils.toInt(System.getProperty("http.proxyPort")));
            }
        } else if ("https".equals(getProtocol(url)) && StringUtils.isNotBlank(System.getProperty("https.proxyHost")) && StringUtils.isNotBlank(System.getProperty("https.proxyPort")) && NumberUtils.isNumber(System.getProperty("https.proxyPort")) && !shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts"))) {
            setProxyForProtocol(httpClientBuilder, credsProvider, "https", System.getProperty("https.proxyHost"), NumberUtils.toInt(System.getProperty("https.proxyPort")));
        }
    }

    private static String getProtocol(String url) throws MalformedURLException {
        return new URL(url).getProtocol();
    }

    /**
     * Each "|"-separated entry, with "*" turned into ".*", is a regular expression that must match
     * the whole host. For example, "localhost|*.corp" matches "db.corp". Other characters keep
     * their regex meaning, so "." matches any character.
     */
    static boolean shallBeIgnoredByProxy(String url, String pattern) throws MalformedURLException {
        if (StringUtils.isBlank(pattern)) {
            return false;
        }

        URL targetUrl = new URL(url);
        pattern = StringUtils.replace(pattern, "*", ".*");
        String[] urls = StringUtils.split(pattern, '|');
        for (String urlPattern : urls) {
            if (Pattern.compile(urlPattern).matcher(targetUrl.getHost()).matches()) {
                return true;
            }
        }

        return false;
    }

    private static void setProxyForProtocol(HttpClientBuilder httpClientBuilder, CredentialsProvider credsProvider, String type, String proxyHost, int proxyPort) {
        ConfiLogger.log("About to set proxy: " +
                type + ", host = " + proxyHost + ", port = " + proxyPort);
        // The client always talks to the proxy with the http scheme, for https targets too.
        HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");

        // Proxy credentials are scoped to the proxy host and port only, beside the target's. A missing
        // password becomes empty.
        if (StringUtils.isNotBlank(System.getProperty(type + ".proxyUser"))) {
            String username = System.getProperty(type + ".proxyUser");
            String password = GeneralUtils.unnullify(System.getProperty(type + ".proxyPassword"));
            credsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), new UsernamePasswordCredentials(username, password));
            httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
        // The proxy is set both directly and through a route planner, together with a proxy
        // authentication strategy that answers proxy challenges.
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
        httpClientBuilder.setProxy(proxy);
        httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        httpClientBuilder.setRoutePlanner(routePlanner);
    }

    /**
     * Returns "" for a missing header or a null response, so callers can pass the result straight
     * on without null checks.
     */
    private static String getHeaderValue(final CloseableHttpResponse response, String headerName) {
        Header responseHeader = response != null ? response.getFirstHeader(headerName) : null;
        return responseHeader != null ? responseHeader.getValue() : "";
    }

    private static String getHeaderValue(Header header) {
        return header != null ? header.getValue() : "";
    }

    /**
     * Supplies the request entity on demand. sendData calls it once when sending a body, and the
     * error path calls it again.
     */
    private interface SetBody {
        HttpEntity getBody() throws UnsupportedEncodingException, FileNotFoundException;
    }
}
