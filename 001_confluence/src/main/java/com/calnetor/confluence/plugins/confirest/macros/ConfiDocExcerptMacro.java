/*
 * Renders data fetched through a configured service into the page, in a form chosen by the "type"
 * parameter. executeToStream loads the config named by serviceId and checks permissions. It then
 * records a key in the map from ConfiLocalCache, so a repeat of the same config, values and root
 * renders nothing. Text-like types fetch an excerpt, may rewrite or copy external resources, apply
 * functions and an empty-message fallback, then convert it. Binary and Image build a link to the
 * fetcher servlet, and JavaScript inlines fetched content in a script tag. The resulting HTML goes
 * into a Velocity context rendered with view-asis.vm, and any Throwable goes to
 * handleMacroExceptions.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.FileWrapper;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.HtmlParser;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.ValueFinder;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confirest.utils.cache.ConfiLocalCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.htmlparser.nodes.TagNode;

public class ConfiDocExcerptMacro extends AbstractConfiDocMacro implements StreamableMacro {

    public static final String MACRO_NAME = "confidoc-excerpt";

    /**
     * Turns the package name into a resource path, so the value is
     * "com/calnetor/confluence/plugins/confirest/macros/view-asis.vm".
     */
    static final String TEMPLATE_NAME = ConfiDocExcerptMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/view-asis.vm";

    protected AttachmentManager attachmentManager;

    /**
     * Used only when resources are downloaded, to store each fetched file as an attachment on the
     * page being rendered.
     */
    private FileUploadManager fileUploadManager;

    /**
     * Supplies the base URL that is placed before attachment download paths and proxy links in
     * rewritten HTML.
     */
    private SettingsManager settingsManager;

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setFileUploadManager(FileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Delegates to the streaming version, so both entry points share one implementation.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, final ConversionContext conversionContext) throws MacroExecutionException {
        final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        String serviceId = params.get("serviceId");
        ConfiDocDataFactory dataFactory = getDataFactory();
        ConfiDocConfig config = null;

        try {
            // A missing config returns a rendered error instead of throwing, and the permission
            // check below runs before any data is fetched.
            config = loadConfig(serviceId);
            if (config == null) {
                return renderError(context, "Configuration was not found", null);
            }
            verifyPermissions(config);

            String root = params.get("root");
            boolean useCache = Boolean.parseBoolean(params.get("useCache"));
            String body = Streamables.writeToString(macroBody);
            initCommon(params, context, serviceId, config, body, conversionContext.getPageContext().getEntity().getId());

            String css = StringEscapeUtils.escapeHtml4(params.get("css"));
            // A missing contentType becomes empty so that the Binary and Image branch can detect
            // it as blank and ask the data factory for one.
            String contentType = params.get("contentType") == null ? "" : params.get("contentType");
            // The download caption is escaped because it is concatenated directly into the anchor
            // markup.
            String captionForDownload = StringUtils.isNotBlank(params.get("downloadBtnLabel")) ? StringEscapeUtils.escapeHtml4(params.get("downloadBtnLabel")) : "Download";
            String downloadedExcerpt = "";

            String functionsToApply = params.get("functionsToApply");
            String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");


            Map<String, CachedEntry> cache = ConfiLocalCache.getCache();
            // The key joins the config id, values and root with no separator; for id "s1", values
            // "a=1" and root "items" it is "s1a=1items".
            String key = createdCacheKey(config, params.get("values"), root);
            // The first execution for a key stores an empty placeholder, and each later execution
            // with the same key returns an empty stream before any fetching.
            if (cache.containsKey(key)) {
                return Streamables.empty();
            } else {
                cache.put(key, CachedEntry.create(""));
            }

            // asText also matches a blank type, so this branch is the default; a type matching
            // none of the branches leaves excerptHtml unset.
            if (asText(params) || asPre(params) || asCode(params) || asMarkup(params) || asMarkdown(params) || asOWASPSafe(params)) {
                // Boolean.parseBoolean accepts "true" in any case, so "true", "TRUE" and
                // "Download" all select downloading, while "Proxy" selects proxy rewriting.
                boolean downloadResources = Boolean.parseBoolean(params.get("downloadResources")) || "Download".equals(params.get("downloadResources"));
                boolean proxyResources = "Proxy".equals(params.get("downloadResources"));
                downloadedExcerpt = dataFactory.getExcerpt(config, params.get("values"), root, useCache);

                // Resource handling is skipped for preview output and for Draft entities, so these
                // never store attachments or rewrite links.
                if ((downloadResources || proxyResources) && !"preview".equals(conversionContext.getPageContext().getOutputType()) &&
                        !(conversionContext.getPageContext().getEntity() instanceof Draft)) {
                    downloadedExcerpt = fetchExternalResources(config, downloadedExcerpt, conversionContext, useCache, downloadResources);
                }

                // Functions run only when both the function list and the excerpt are non-blank,
                // and the list is wrapped into a single entry expression.
                if (StringUtils.isNotBlank(functionsToApply) && StringUtils.isNotBlank(downloadedExcerpt)) {
                    // [entry.substring(10)]
                    downloadedExcerpt = ValueFinder.applyContextDataVars(downloadedExcerpt, "[entry." + functionsToApply + "]",
                            Collections.emptyList(), createLoader(getActionPageId(conversionContext)));
                }

                // Whitespace-padded "[]" or "{}" counts as empty, like an empty string; the
                // replacement message is passed through xssSafe before embedding.
                if ((StringUtils.isEmpty(downloadedExcerpt) || "[]".equals(downloadedExcerpt.trim()) || "{}".equals(downloadedExcerpt.trim()))
                        && StringUtils.isNotEmpty(messageToShowWhenEmpty)) {
                    downloadedExcerpt = "<div class=\"aui-message aui-message-info\">\n" +
                            "            <p class=\"confidoc-no-items\">" + GeneralUtils.xssSafe(messageToShowWhenEmpty) + "</p>\n" +
                            "          </div>";
                }

                // Code output wraps the excerpt in a code macro in storage format, so it must be
                // converted to view HTML before insertion.
                if (asCode(params)) {
                    context.put("excerptHtml", ("<div " + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + ">") +
                            MacroUtils.convertStorageToView(xhtmlUtils, renderInCodeMacro(downloadedExcerpt), conversionContext)
                            + "</div>");
                } else if (asMarkup(params)) {
                    // Markup output treats the excerpt as wiki markup and renders it against the
                    // current page context.
                    context.put("excerptHtml", ("<div " + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + ">") +
                            wikiStyleRenderer.convertWikiToXHtml(conversionContext.getPageContext(), downloadedExcerpt)
                            + "</div>");
                } else if (asMarkdown(params)) {
                    context.put("excerptHtml", "<div " + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + ">"
                            + GeneralUtils.renderMarkdownAsHtml(downloadedExcerpt) + "</div>");
                } else if (asOWASPSafe(params)) {
                    // OWASPSafe output passes the excerpt through the OWASP-based sanitiser
                    // instead of escaping it.
                    context.put("excerptHtml", "<div " + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + ">"
                            + GeneralUtils.xssOWASPSafe(downloadedExcerpt) + "</div>");
                } else {
                    // Preformatted output uses a div with a pre block and escapes the excerpt,
                    // while Text output inserts the excerpt unescaped in a span.
                    context.put("excerptHtml", (asPre(params) ? "<div" : "<span") + (StringUtils.isBlank(css) ? "" : " style=\"" + css + "\"") + ">"
                            + (asPre(params) ? "<pre>" : "")
                            + (asPre(params) ? GeneralUtils.xssSafe(downloadedExcerpt) : downloadedExcerpt)
                            + (asPre(params) ? "</pre>" : "")
                            + (asPre(params) ? "</div>" : "</span>"));
                }
                // Tells the template whether a root was given.
                context.put("noRoot", StringUtils.isBlank(root));
            } else if (asBinary(params) || asImage(params)) {
                String contextPath = GeneralUtil.getGlobalSettings().getBaseUrl();
                if (StringUtils.isBlank(contentType)) {
                    contentType = dataFactory.determineContentType(config, params.get("values"));
                }
                // A content type starting with "image", such as "image/png", or an explicit Image
                // type, renders an img tag; anything else renders a download anchor.
                if (isImage(contentType) || asImage(params)) {
                    downloadedExcerpt = "<img src=\"" + StringEscapeUtils.escapeHtml4(constructDownloadLink(params, serviceId, contentType, contextPath, useCache)) + "\" "
                            + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + "/>";
                } else {
                    downloadedExcerpt = "<a href=\"" + StringEscapeUtils.escapeHtml4(constructDownloadLink(params, serviceId, contentType, contextPath, useCache)) + "\" "
                            + (StringUtils.isBlank(css) ? "" : "style=\"" + css + "\"") + ">"
                            + captionForDownload
                            + "</a>";
                }
                context.put("excerptHtml", downloadedExcerpt);
            } else if (asJavascript(params)) {
                String contextPath = GeneralUtil.getGlobalSettings().getBaseUrl();
                // Uses the config-aware link builder, so for a local Confluence config the raw
                // values are passed straight to getRaw rather than a fetcher servlet URL.
                FileWrapper fw = dataFactory.getRaw(config, constructDownloadLink(config, params, serviceId, contentType, contextPath, useCache), useCache);
                context.put("excerptHtml", "<script type=\"text/javascript\"> \n" + fw.getContentAsString() + "\n" + "</script>");
            }

            // In preview output the config and a code-macro rendering of downloadedExcerpt are
            // added; for the JavaScript type downloadedExcerpt is still empty here.
            if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
                    context.put("config", config);
                    context.put("rawOutputHtml", MacroUtils.convertStorageToView(xhtmlUtils, renderInCodeMacro(downloadedExcerpt), conversionContext));
            }

            return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME, context);
        } catch (Throwable e) {
            return handleMacroExceptions(context, serviceId, config, e);
        }
    }

    private String createdCacheKey(ConfiDocConfig config, String values, String root) {
        return config.getId() + GeneralUtils.unnullify(values) + GeneralUtils.unnullify(root);
    }

    /**
     * Each type predicate matches one exact, case-sensitive type value; only asText also accepts a
     * blank or missing type.
     */
    private boolean asMarkdown(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Markdown".equals(params.get("type"));
    }

    private boolean asOWASPSafe(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "OWASPSafe".equals(params.get("type"));
    }

    private boolean asMarkup(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Markup".equals(params.get("type"));
    }

    private boolean asCode(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Code".equals(params.get("type"));
    }

    private boolean asImage(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Image".equals(params.get("type"));
    }

    private boolean asText(Map<String, String> params) {
        return StringUtils.isBlank(params.get("type")) || "Text".equals(params.get("type"));
    }

    private boolean asPre(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Preformatted".equals(params.get("type"));
    }

    private boolean asJavascript(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "JavaScript".equals(params.get("type"));
    }

    private boolean asBinary(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("type")) && "Binary".equals(params.get("type"));
    }

    /**
     * Leaves HTML from a local Confluence config untouched; otherwise it rewrites resource
     * references in img, link and script tags, and hrefs in anchors.
     */
    private String fetchExternalResources(ConfiDocConfig config, String html,
                                          ConversionContext conversionContext,
                                          boolean userCache,
                                          boolean downloadResources) throws IOException {
        if (config.isLocalConfluence()) {
            return html;
        }

        ConfluenceUser username = AuthenticatedUserThreadLocal.get();
        // Without an entity there are no existing attachments to reuse, so each downloaded
        // resource is fetched again.
        List<Attachment> attachments =
                conversionContext.getEntity() != null ? conversionContext.getEntity().getAttachments() : Collections.<Attachment>emptyList();

        try {
            // One counter is shared across img, link and script nodes, so two images and one link
            // get prefixes 1, 2 and 3, and stored file names stay distinct.
            int counter = 0;
            List<TagNode> imageNodes = HtmlParser.extractRawNodesByName(html, "img");
            List<TagNode> linkNodes = HtmlParser.extractRawNodesByName(html, "link");
            List<TagNode> scriptNodes = HtmlParser.extractRawNodesByName(html, "script");
            List<TagNode> aNodes = HtmlParser.extractRawNodesByName(html, "a");


            for (TagNode n : imageNodes) {
                try {
                    counter++;
                    // A failure on one node is swallowed, leaving that reference unchanged while
                    // the remaining nodes are still processed.
                    html = handleNodes(config, html, conversionContext, userCache, downloadResources, username, attachments, counter, n.getAttribute("src"));
                } catch (Exception e) {
                }
            }

            for (TagNode n : linkNodes) {
                try {
                    counter++;
                    html = handleNodes(config, html, conversionContext, userCache, downloadResources, username, attachments, counter, n.getAttribute("href"));
                } catch (Exception e) {
                }
            }
            for (TagNode n : scriptNodes) {
                try {
                    counter++;
                    html = handleNodes(config, html, conversionContext, userCache, downloadResources, username, attachments, counter, n.getAttribute("src"));
                } catch (Exception e) {
                }
            }

            for (TagNode n : aNodes) {
                try {
                    // Anchor hrefs are only rewritten through the config and never downloaded, so
                    // they do not advance the counter.
                    html = fixLinks(config, html, n.getAttribute("href"));
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        }

        return html;
    }

    /**
     * Only references wrapped in double or single quotes are replaced, and both forms become
     * double-quoted resource URLs; the parameter holds an anchor href despite its name.
     */
    private String fixLinks(ConfiDocConfig config, String html, String imageUrl) throws IOException {
        return html.replace("\"" + imageUrl + "\"", "\"" + config.createResourceUrl(imageUrl) + "\"").
                replace("'" + imageUrl + "'", "\"" + config.createResourceUrl(imageUrl) + "\"");
    }


    /**
     * In download mode, it reuses an existing attachment, or fetches the URL and stores a new one.
     * It then replaces every occurrence of the URL, quoted or not, with the attachment's absolute
     * download URL. Otherwise it rewrites only quoted occurrences to a proxy link, and only when
     * the config reports the URL as its own.
     */
    private String handleNodes(ConfiDocConfig config, String html,
                               ConversionContext conversionContext, boolean userCache,
                               boolean downloadResources, ConfluenceUser username,
                               List<Attachment> attachments, int counter, String imageUrl) throws IOException {
        if (downloadResources) {
            String fileName = extractFileName(imageUrl);
            String serverName = extractServerName(imageUrl);
            // Reuse is matched on the host stored in the attachment comment plus a file-name
            // suffix, which tolerates the counter prefix added below.
            Attachment attachment = findAttachment(attachments, serverName, fileName);

            if (attachment == null) {
                attachment = new Attachment();
                attachment.setContainer(conversionContext.getEntity());
                attachment.setLastModificationDate(new Date());
                attachment.setCreationDate(new Date());
                attachment.setCreator(username);
                attachment.setLastModifier(username);

                FileWrapper fw = getDataFactory().getRaw(config, imageUrl, userCache);
                // The counter prefix separates files with the same name, so counter 3 and
                // "logo.png" give "3logo.png".
                attachment.setFileName(counter + fileName);
                attachment.setContentType(fw.getContentType());
                // The source host is kept in the comment so findAttachment can later tell
                // same-named files from different servers apart.
                attachment.setComment(serverName);

                FileOutputStream fos = null;

                try {
                    // The content is written to a temporary file so its length can be read and
                    // handed to the upload manager as a stream with a known size.
                    File f = File.createTempFile("tmp", "tmp");

                    fos = new FileOutputStream(f);
                    IOUtils.copy(new ByteArrayInputStream(fw.getContentAsRaw()), fos);
                    fos.flush();
                    attachment.setFileSize(f.length());

                    try {
                        FileInputStream fis = null;

                        try {
                            fis = new FileInputStream(f);

                            fileUploadManager.storeResource(new
                                    InputStreamAttachmentResource(fis, attachment.getFileName(), attachment.getContentType(), attachment.getFileSize(), attachment.getComment()), conversionContext.getEntity());
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                    } finally {
                        // The temporary file is deleted in a finally block, whether or not storing
                        // the attachment succeeds.
                        f.delete();
                    }
                } catch (Exception e) {
                    // Any failure while storing is rethrown as an IOException, which the caller
                    // swallows for that node.
                    throw new IOException(e);
                } finally {
                    if (fos != null) {
                        IOUtils.closeQuietly(fos);
                    }
                }

            }

            // This is an unquoted replace, so the URL is substituted everywhere it appears in the
            // HTML, including inside other attribute values.
            html = html.replace(imageUrl, settingsManager.getGlobalSettings().getBaseUrl() + attachment.getDownloadPath());
        } else if (config.isForSame(imageUrl)) {
            html = html.replace("\"" + imageUrl + "\"", "\"" + settingsManager.getGlobalSettings().getBaseUrl() + config.getProxyLink(imageUrl) + "\"").
                    replace("'" + imageUrl + "'", "\"" + settingsManager.getGlobalSettings().getBaseUrl() + config.getProxyLink(imageUrl) + "\"");
        }
        return html;
    }

    private String extractServerName(String imageUrl) throws MalformedURLException {
        return new URL(imageUrl).getHost();
    }

    private String extractFileName(String imageUrl) throws MalformedURLException {
        String filePath = new URL(imageUrl).getFile();
        int pos = filePath.lastIndexOf("/");
        return pos > -1 ? filePath.substring(pos + 1) : filePath;
    }

    /**
     * Returns the first attachment whose comment equals the host and whose file name ends with the
     * given name, or null when none matches.
     */
    private Attachment findAttachment(List<Attachment> attachments, String serverName, String file) {
        for (Attachment attachment : attachments) {
            if (serverName.equals(attachment.getComment()) && attachment.getFileName().endsWith(file)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * For a local Confluence config it returns the raw values unchanged; otherwise it builds the
     * same fetcher servlet URL as the overload below.
     */
    private String constructDownloadLink(ConfiDocConfig config, Map<String, String> params, String serviceId, String contentType, String contextPath, boolean useCache) {
        if (config.isLocalConfluence()) {
            return getUserRawParams(params);
        }

        return contextPath + "/plugins/servlet/confidoc/fetcher?serviceId=" + serviceId +
                "&contentType=" + contentType +
                "&params=" + GeneralUtils.urlEncode(getUserRawParams(params)) + "&useCache=" + useCache;
    }

    /**
     * Only the values are URL-encoded; serviceId and contentType are inserted as given. With base
     * "B", service "s1", type "image/png" and useCache false, the result is
     * "B/plugins/servlet/confidoc/fetcher?serviceId=s1&contentType=image/png&params=...&useCache=false".
     */
    private String constructDownloadLink(Map<String, String> params, String serviceId, String contentType, String contextPath, boolean useCache) {
        return contextPath + "/plugins/servlet/confidoc/fetcher?serviceId=" + serviceId +
                "&contentType=" + contentType +
                "&params=" + GeneralUtils.urlEncode(getUserRawParams(params)) + "&useCache=" + useCache;
    }

    private String getUserRawParams(Map<String, String> params) {
        String rawParams = params.get("values");
        // Missing values become an empty string, so the links never contain the word null.
        return rawParams == null ? "" : rawParams;
    }

    private boolean isImage(String contentType) {
        return StringUtils.isNotBlank(contentType) && contentType.startsWith("image");
    }

    @Override
    public BodyType getBodyType() {
        // The macro takes no body; its output comes entirely from the configured service and its
        // parameters.
        return BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    protected String getViewType() {
        return "excerpt";
    }

}
