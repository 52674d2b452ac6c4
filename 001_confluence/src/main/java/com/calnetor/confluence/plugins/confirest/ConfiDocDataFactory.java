package com.calnetor.confluence.plugins.confirest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.TextQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.net.Request;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.macros.AbstractConfiDocMacro;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocException;
import com.calnetor.confluence.plugins.confirest.utils.ContentSearchHelper;
import com.calnetor.confluence.plugins.confirest.utils.HtmlParser;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

/**
 * Loads the data of a configured source with the connector its type selects: HTTP (with the
 * source's auth, headers, method and timeout), Microsoft cloud login, local forward, local pages,
 * attachments and search, a JDBC query, or an application link. With useCache the content is
 * kept in a shared cache, keyed by the source and the resolved URL or parameters.
 */
@Component
public class ConfiDocDataFactory {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\]]*)\\]");
    private static final int SEARCH_LIMIT = 100;

    private final ConfiDocConfigManager confiDocConfigManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final SearchManager searchManager;
    private final XhtmlContent xhtmlContent;
    private final ApplicationLinkService appLinkService;
    private final PermissionManager permissionManager;
    private final LocalCache cache;
    private OutboundWhitelist outboundWhitelist;

    public ConfiDocDataFactory(ConfiDocConfigManager confiDocConfigManager, @ComponentImport PageManager pageManager,
                               @ComponentImport AttachmentManager attachmentManager, @ComponentImport SearchManager searchManager,
                               @ComponentImport XhtmlContent xhtmlContent, @ComponentImport ApplicationLinkService appLinkService,
                               @ComponentImport CacheManager cacheManager, @ComponentImport PermissionManager permissionManager) {
        this.confiDocConfigManager = confiDocConfigManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.searchManager = searchManager;
        this.xhtmlContent = xhtmlContent;
        this.appLinkService = appLinkService;
        this.permissionManager = permissionManager;
        this.cache = new LocalCache(cacheManager, ConfiDocDataFactory.class.getName(), config -> {
            try {
                return fetch(config, config.getUrl());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
        this.outboundWhitelist = outboundWhitelist;
    }

    /**
     * A fresh copy of the stored source, which callers may change; null for an unknown id.
     */
    public ConfiDocConfig getConfig(String configId) throws IOException {
        return StringUtils.isBlank(configId) ? null : confiDocConfigManager.load(configId);
    }

    /**
     * The raw content at urlOrParams: a URL for remote sources; for local sources a page id, a
     * "pageId:attachmentId" pair or a search text; for a database source its SQL.
     */
    public FileWrapper getRaw(ConfiDocConfig config, String urlOrParams, boolean useCache) throws IOException {
        if (!useCache || config.isLocalPages() || config.isLocalFiles() || config.isDatabaseConnection() && StringUtils.contains(urlOrParams, "[_USER")) {
            return fetch(config, urlOrParams);
        }
        ConfiDocConfig key = SerializationUtils.clone(config);
        key.setUrl(urlOrParams);
        try {
            return (FileWrapper) cache.get(key).getContent();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The source's content for the "[name]value;..." parameters, parsed into entries; root picks
     * the part of the document that holds them.
     */
    public ConfiDocData getData(ConfiDocConfig config, String paramValues, String root, boolean useCache, RegEntryHelperLoader loader) throws Exception {
        FileWrapper content = load(config, paramValues, useCache);
        return ConfiDocData.create(content.getContentAsString(), content.getContentType(), root, loader);
    }

    /**
     * The content as text. A root cuts it down: for JSON the value at that path, for HTML the
     * tags it selects (as "div class='x'"), one per line.
     */
    public String getExcerpt(ConfiDocConfig config, String paramValues, String root, boolean useCache) throws IOException {
        String text = load(config, paramValues, useCache).getContentAsString();
        if (StringUtils.isBlank(root)) {
            return text;
        }
        if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
            Object value = ConfiDocData.getProperty(new JSONTokener(text.trim()).nextValue(), root.trim(), null);
            return value == null ? "" : value.toString();
        }
        try {
            return String.join("\n", HtmlParser.extractNodesByNameAndAttributeAndValue(text, MacroUtils.prepareRoot(root)));
        } catch (Exception e) {
            throw new IOException("Could not extract '" + root + "': " + e.getMessage(), e);
        }
    }

    public String determineContentType(ConfiDocConfig config, String paramValues) throws IOException {
        return load(config, paramValues, false).getContentType();
    }

    public String loadData(ConfiDocConfig config, String paramValues, boolean useCache) throws IOException {
        return load(config, paramValues, useCache).getContentAsString();
    }

    /**
     * Local sources take the value of their "[name]value;" parameter (or a bare value as it is);
     * a database source keeps the named values for its query; other sources get them filled into
     * their URL.
     */
    private FileWrapper load(ConfiDocConfig config, String paramValues, boolean useCache) throws IOException {
        if (config.isLocalConfluence() && !config.isDatabaseConnection()) {
            paramValues = RegExUtils.removeAll(paramValues, "^\\[[^\\]]*\\]|;$");
            config.setUrl(paramValues);
            return getRaw(config, paramValues, useCache);
        }
        Map<String, String> params = AbstractConfiDocMacro.getUserParams(paramValues, config.getParams());
        if (config.isDatabaseConnection()) {
            config.setActiveParams(params);
        } else {
            config.applyUrlParams(params);
        }
        return getRaw(config, config.getUrl(), useCache);
    }

    private FileWrapper fetch(ConfiDocConfig config, String urlOrParams) throws IOException {
        if (config.isLocalPages()) {
            return loadPage(config, urlOrParams);
        }
        if (config.isLocalFiles()) {
            return loadAttachments(config, urlOrParams);
        }
        if (config.isLocalSearch()) {
            return search(StringUtils.defaultString(urlOrParams));
        }
        if (config.isDatabaseConnection()) {
            return query(config, urlOrParams);
        }
        if (config.isLocalResource()) {
            return LocalResourceForward.makeRequest(urlOrParams);
        }
        verifyWhitelisted(config, urlOrParams);
        if (config.isAppLink()) {
            return requestThroughAppLink(config, urlOrParams);
        }
        if (config.isMicrosoftCloud()) {
            try {
                return new MSCloudConnector().getResource(config.getUsername(), config.getPassword(), urlOrParams);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new ConfiDocException(e, config, ConfiDocException.Type.CONNECTION);
            }
        }
        // The admin screen stores the timeout in seconds; larger values are taken as milliseconds.
        int timeout = config.getTimeout() > 0 && config.getTimeout() <= 600 ? config.getTimeout() * 1000 : config.getTimeout();
        return ConfiDocHttpClient.makeRequest(urlOrParams, "", config, config.getMethod(), config.getConfigHeaders(), timeout);
    }

    /**
     * With the whitelist setting on, only URLs the outbound whitelist allows are requested.
     */
    private void verifyWhitelisted(ConfiDocConfig config, String url) {
        if (confiDocConfigManager.isWhitelistEnforced() && (outboundWhitelist == null || !outboundWhitelist.isAllowed(URI.create(url)))) {
            throw new ConfiDocException(new IllegalArgumentException("URL is not allowed by the outbound whitelist: " + url), config, ConfiDocException.Type.PERMISSIONS);
        }
    }

    /**
     * A page by id (or "SPACE:Title"), rendered to view HTML.
     */
    private FileWrapper loadPage(ConfiDocConfig config, String pageRef) {
        AbstractPage page = findPage(pageRef);
        if (page == null) {
            throw new ConfiDocException(new IllegalArgumentException("Page not found: " + pageRef), config, ConfiDocException.Type.RESOURCE_NOT_FOUND);
        }
        try {
            return new FileWrapper(xhtmlContent.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()))
                    .getBytes(StandardCharsets.UTF_8), "UTF-8", "text/html");
        } catch (Exception e) {
            throw new ConfiDocException(e, config, ConfiDocException.Type.FORMAT_NOT_SUPPORTED);
        }
    }

    /** The page, or null when there is none or the current user may not view it. */
    private AbstractPage findPage(String pageRef) {
        String ref = StringUtils.trimToEmpty(pageRef);
        AbstractPage page = NumberUtils.isDigits(ref) ? pageManager.getAbstractPage(Long.parseLong(ref))
                : ref.contains(":") ? pageManager.getPage(StringUtils.substringBefore(ref, ":"), StringUtils.substringAfter(ref, ":")) : null;
        return page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page) ? page : null;
    }

    /**
     * "pageId:attachmentId" gives that file; a page id alone gives its latest files as JSON.
     */
    private FileWrapper loadAttachments(ConfiDocConfig config, String params) throws IOException {
        String[] pageAndAttachment = StringUtils.defaultString(params).split(":");
        AbstractPage page = findPage(pageAndAttachment[0]);
        if (page == null) {
            throw new ConfiDocException(new IllegalArgumentException("Page not found: " + params), config, ConfiDocException.Type.RESOURCE_NOT_FOUND);
        }
        long attachmentId = pageAndAttachment.length > 1 ? NumberUtils.toLong(pageAndAttachment[1]) : 0;
        JSONArray files = new JSONArray();
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
            if (attachment.getId() == attachmentId) {
                try (InputStream data = attachmentManager.getAttachmentData(attachment)) {
                    return new FileWrapper(IOUtils.toByteArray(data), "UTF-8",
                            StringUtils.defaultIfBlank(attachment.getContentType(), "application/octet-stream"));
                }
            }
            files.put(new JSONObject().put("id", attachment.getId()).put("name", attachment.getFileName())
                    .put("version", attachment.getVersion()).put("contentType", attachment.getContentType())
                    .put("size", attachment.getFileSize()).put("downloadPath", attachment.getDownloadPath()));
        }
        if (attachmentId != 0) {
            throw new ConfiDocException(new IllegalArgumentException("Attachment not found: " + params), config, ConfiDocException.Type.RESOURCE_NOT_FOUND);
        }
        return json(files.toString());
    }

    /**
     * The pages matching the text, newest first, as JSON.
     */
    private FileWrapper search(String text) {
        JSONArray results = new JSONArray();
        for (SearchResult result : searchManager.search(ContentSearchHelper.get(new TextQuery(text), 0, SEARCH_LIMIT))) {
            results.put(new JSONObject().put("title", result.getDisplayTitle()).put("spaceKey", result.getSpaceKey())
                    .put("type", result.getType()).put("url", result.getUrlPath()).put("handle", result.getHandle()));
        }
        return json(results.toString());
    }

    /**
     * Runs the source's SQL with each "[name]" placeholder sent as a query parameter (the active
     * values, or the current user for [_USER] and [_USER_EMAIL]); the rows come back as JSON.
     */
    private FileWrapper query(ConfiDocConfig config, String sql) {
        List<String> values = new ArrayList<>();
        Matcher placeholder = PLACEHOLDER.matcher(StringUtils.defaultString(sql));
        StringBuffer statement = new StringBuffer();
        while (placeholder.find()) {
            String name = placeholder.group(1);
            values.add("_USER".equals(name) || "_USER_EMAIL".equals(name) ? currentUser(name) :
                    config.getActiveParams() == null ? null : config.getActiveParams().get(name));
            placeholder.appendReplacement(statement, "?");
        }
        placeholder.appendTail(statement);
        try (Connection connection = DBConnectionFactory.getConnection(config);
             PreparedStatement prepared = connection.prepareStatement(statement.toString())) {
            for (int i = 0; i < values.size(); i++) {
                prepared.setString(i + 1, values.get(i));
            }
            try (ResultSet rows = prepared.executeQuery()) {
                return json(ResultSetConverter.convert(rows).toString());
            }
        } catch (Exception e) {
            throw new ConfiDocException(e, config, ConfiDocException.Type.CONNECTION);
        }
    }

    private static String currentUser(String name) {
        return AuthenticatedUserThreadLocal.get() == null ? "" :
                "_USER".equals(name) ? AuthenticatedUserThreadLocal.get().getName() : AuthenticatedUserThreadLocal.get().getEmail();
    }

    /**
     * Requests the URL as the application link of the source ("AL-<id>"), with its method.
     */
    private FileWrapper requestThroughAppLink(ConfiDocConfig config, String url) {
        ApplicationLink link = null;
        for (ApplicationLink candidate : appLinkService.getApplicationLinks()) {
            if (candidate.getId().toString().equals(config.getAppLinkId())) {
                link = candidate;
            }
        }
        if (link == null) {
            throw new ConfiDocException(new IllegalArgumentException("Application link not found: " + config.getAppLinkId()), config, ConfiDocException.Type.CONNECTION);
        }
        try {
            Request.MethodType method = Request.MethodType.valueOf(StringUtils.defaultIfBlank(config.getMethod(), "GET").trim().toUpperCase());
            return json(link.createAuthenticatedRequestFactory().createRequest(method, url).execute());
        } catch (Exception e) {
            throw new ConfiDocException(new JiraStorageException(e), config, ConfiDocException.Type.CONNECTION);
        }
    }

    private static FileWrapper json(String text) {
        return new FileWrapper(text.getBytes(StandardCharsets.UTF_8), "UTF-8", "application/json");
    }

    /**
     * A failed request through an application link; its cause holds the linked server's answer.
     */
    public static class JiraStorageException extends Exception {
        public JiraStorageException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
