/*
 * Static helpers that work on Confluence storage-format markup for the smart template macros.
 * Macro lookup goes through getCacheableMacroDefinitions: it keys a shared local cache on macro
 * name, body and ignore list, and on a miss walks the markup recursively with
 * parseMacroDefinitions, entering rich macro bodies and rendered user macro templates.
 * validateBody, findPageProperties and the public finders are built on that lookup. Other helpers
 * rewrite storage text before it is converted or saved (attribute stripping, page-title links,
 * attachment references), build MD5 signatures of macros, and escape text for XML, JSON and HTML.
 * Velocity context and request helpers read the current request, response and action through
 * AppActionContext and StaticHttpContext.
 */
package com.calnetor.confluence.plugins.smarttemplates.utils;

import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.browser.beans.MacroParameter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confirest.utils.HtmlParser;
import com.calnetor.confluence.plugins.confirest.utils.PageProperty;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.RequestHelperWrapper;
import com.calnetor.confluence.plugins.confirest.utils.SessionHelperWrapper;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.smarttemplates.cache.ConfiLocalCache;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDef;
import com.calnetor.confluence.plugins.smarttemplates.service.SmartTemplateSourceManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.velocity.tools.generic.EscapeTool;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.ParserException;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.springframework.web.util.HtmlUtils;

public class MacroUtils {

    /**
     * Convenience overload that ignores no macros, so the recursive walk enters every rich-text
     * body.
     */
    public static List<MacroDefinition> findMacroDefinitions(String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros) throws XhtmlException {
        return findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, null);
    }

    /**
     * Copies the result into a new list because a cache hit hands back the stored list object
     * itself; without the copy, a caller that edits the returned list would change what later
     * lookups get from the cache.
     */
    public static List<MacroDefinition> findMacroDefinitions(String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, String[] macrosToIgnore) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        macroDefinitions.addAll(getCacheableMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, macrosToIgnore, userMacroLibraryMacros));
        return macroDefinitions;
    }

    /**
     * Joins the ignored macro names with no separator so they can be added to the cache key; null
     * gives "", so a call with no ignore list and a call with an empty array share a key.
     */
    private static String macrosToIgnoreAsKey(String[] macrosToIgnore) {
        if (macrosToIgnore == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String m : macrosToIgnore) {
            sb.append(m);
        }
        return sb.toString();
    }

    /**
     * The cache key is the macro name (blank becomes ""), then the body, then the joined ignore
     * list, so a lookup for "details" in body B uses the key "details" + B. A hit that is not
     * expired and holds a non-null list is returned directly. On a miss, a copy of the parsed list
     * is stored with a lifetime argument of 60000, and the uncopied list is returned.
     */
    private static List<MacroDefinition> getCacheableMacroDefinitions(final String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, String[] macrosToIgnore, Map<String, UserMacroConfig> userMacroLibraryMacros) throws XhtmlException {
        long start = System.currentTimeMillis();
        try {
            final List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
            String cacheKey = ((StringUtils.isNotBlank(macroName)) ? macroName : "") + body + macrosToIgnoreAsKey(macrosToIgnore);
            final CachedEntry cachedEntry = (CachedEntry) ConfiLocalCache.getCache().get(cacheKey);
            if (cachedEntry != null && !cachedEntry.isExpired()) {
                List<MacroDefinition> cachedMds = (List<MacroDefinition>) cachedEntry.get();
                if (cachedMds != null) {
                    return cachedMds;
                }
            }
            parseMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibraryMacros);
            // Stores a copy, so later changes to the returned list do not reach the cached entry.
            ConfiLocalCache.getCache().put(cacheKey, CachedEntry.create(new ArrayList<MacroDefinition>(macroDefinitions), 60000));
            return macroDefinitions;
        } finally {
            // Runs in finally, so the timing and the full body are logged on a cache hit, on a
            // miss and when parsing throws.
            if (StringUtils.isEmpty(macroName)) {
                ConfiLogger.log("Macro definitions were parsed and loaded in " + (System.currentTimeMillis() - start) + " ms. Body size = " + (body == null ? 0 : body.length()) + ", body = '" + body + "'");
            } else {
                ConfiLogger.log("Macro definitions for macro: " + macroName + " were found in " + (System.currentTimeMillis() - start) + " ms. Body size = " + (body == null ? 0 : body.length()) + ", body = '" + body + "'");
            }
        }

    }

    /**
     * Collects results into the shared macroDefinitions list while the handler is called for the
     * macro definitions in body. Nested calls use the same list and bypass the cache, so the whole
     * tree is flattened into one list. A macro is added before any macros found inside its body or
     * inside its rendered user macro template.
     */
    private static void parseMacroDefinitions(final String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, final List<MacroDefinition> macroDefinitions, final String[] macrosToIgnore, final Map<String, UserMacroConfig> userMacroLibraryMacros) throws XhtmlException {
        xhtmlUtils.handleMacroDefinitions(body, conversionContext, new XhtmlContent.MacroDefinitionHandler() {
            @Override
            public void handle(MacroDefinition macroDefinition) {
                // A null name collects every macro. Any other name needs an exact match, so ""
                // matches only macros whose name is empty.
                if (macroName == null || macroDefinition.getName().equals(macroName)) {
                    macroDefinitions.add(macroDefinition);
                }
                // Descends only into bodies that can hold markup. Bodies of type NONE or
                // PLAIN_TEXT, and macros named in macrosToIgnore, are not searched. The ignore set
                // is rebuilt from the array for every macro visited.
                if (macroDefinition.hasBody() && !Macro.BodyType.NONE.equals(macroDefinition.getBodyType()) && !Macro.BodyType.PLAIN_TEXT.equals(macroDefinition.getBodyType()) && (macrosToIgnore == null || (macrosToIgnore != null && !new HashSet<String>(Arrays.asList(macrosToIgnore)).contains(macroDefinition.getName())))) {
                    try {
                        parseMacroDefinitions(macroName, macroDefinition.getBodyText(), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibraryMacros);
                    } catch (XhtmlException e) {
                        // A body that fails to parse is logged and skipped, so one broken nested
                        // macro does not stop the walk over its siblings.
                        ConfiLogger.logWarnOnDebug("Could not process macro definition, skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                    }
                }
                //user macros processing
                if (userMacroLibraryMacros != null && userMacroLibraryMacros.containsKey(macroDefinition.getName())) {
                    // A user macro is expanded by rendering its Velocity template with the macro's
                    // parameters, and the output is parsed like any other storage text. This finds
                    // macros that only exist in the template output.
                    UserMacroConfig macroConfig = userMacroLibraryMacros.get(macroDefinition.getName());
                    if (macroConfig != null && StringUtils.isNotBlank(macroConfig.getTemplate())) {
                        try {
                            parseMacroDefinitions(macroName, getRenderedUserMacro(macroConfig, macroDefinition, conversionContext), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibraryMacros);
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (user macros), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a Velocity context with the names user macro templates use: content, space (only when
     * the entity is a page), body, renderContext, config and one "param" + name entry per
     * parameter. For example, parameter title=Intro becomes paramtitle=Intro. The template is then
     * rendered with that context.
     */
    private static String getRenderedUserMacro(UserMacroConfig macroConfig, MacroDefinition macroDefinition, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, String> parameters = macroDefinition.getParameters();
        Map<String, Object> contextMap = defaultVelocityContext();
        contextMap.put("content", conversionContext.getEntity());
        if (conversionContext.getEntity() instanceof AbstractPage) {
            contextMap.put("space", ((AbstractPage) conversionContext.getEntity()).getSpace());
        }
        contextMap.put("body", getBodyText(macroDefinition));
        contextMap.put("renderContext", conversionContext.getPageContext());
        contextMap.put("config", BootstrapUtils.getBootstrapManager());
        for (String key : parameters.keySet()) {
            contextMap.put("param" + key, parameters.get(key));
        }

        // Declared defaults fill only parameters the macro instance does not set. An explicit
        // value, even an empty one, is kept over the default.
        for (MacroParameter macroParameter : macroConfig.getParameters()) {
            if (!contextMap.containsKey("param" + macroParameter.getName()) && macroParameter.getDefaultValue() != null) {
                contextMap.put("param" + macroParameter.getName(), macroParameter.getDefaultValue());
            }
        }

        return PerformanceTrackingVelocityRenderer.getRenderedContent(macroConfig.getTemplate(), contextMap);
    }

    /**
     * Passes a null name, so every macro in the body and in its nested bodies is returned. The
     * cached list is returned as is, without the copy the other overloads make.
     */
    public static List<MacroDefinition> findMacroDefinitions(String body, final XhtmlContent xhtmlUtils, ConversionContext conversionContext, String[] macrosToIgnore, Map<String, UserMacroConfig> userMacrosLibrary) throws XhtmlException {
        return getCacheableMacroDefinitions(null, body, xhtmlUtils, conversionContext, macrosToIgnore, userMacrosLibrary);
    }

    /**
     * Converts a storage format to view. First it prepares the storage format
     * and then converts it
     */
    public static String convertStorageToView(XhtmlContent xhtmlUtils, String body, ConversionContext dcc) throws Exception {
        // converted starts as "" so the log line in finally can read its length even when
        // preparing or converting throws.
        long start = System.currentTimeMillis();
        String converted = "";
        try {
            final StringBuilder prepared = prepareTheStorage(body);
            ConfiLogger.log("Storage format to convert = '" + prepared + "'");
            converted = xhtmlUtils.convertStorageToView(prepared.toString(), dcc);
        } finally {
            ConfiLogger.log("Prepared and converted in " + (System.currentTimeMillis() - start) + " ms. Converted size = " + converted.length() + " bytes");
        }
        return converted;
    }

    /**
     * Removes six editor marker attributes, each with its leading space and quoted value, before
     * storage is converted. Null input gives an empty builder, and the passes run one after
     * another on the growing result.
     */
    public static StringBuilder prepareTheStorage(String body) {
        ConfiLogger.log("Preparing the storage: " + body);
        if (body != null) {
            body = removeTag(body, " inplace-header-id=").toString();
            body = removeTag(body, " data-fm-marker=").toString();
            body = removeTag(body, " talk-marker=").toString();
            body = removeTag(body, " talk-page-id=").toString();
            body = removeTag(body, " talk-page-version=").toString();
            return removeTag(body, " talk-br=");
        }
        return new StringBuilder();
    }

    /**
     * Fixes links that point to nothing so they point to pageTitle. The title is XML-escaped first
     * because it is placed inside an attribute. pageTitle parameters are rewritten with
     * isInDifferentSpace set to true, so other titles there get the space key prefix. After that,
     * the four spellings of an empty ac:link anywhere in the body are replaced with a link to the
     * page.
     */
    public static String updateLocalLinks(String body, String pageTitle, String spaceKey) {

        pageTitle = StringEscapeUtils.escapeXml(pageTitle);
        String v = "<ac:link><ri:page ri:content-title=\"" + pageTitle + "\"/></ac:link>";

        body = replacePageRefParam(body, v, true, spaceKey);

        body = StringUtils.replace(body, "<ac:link> </ac:link>", "<ac:link><ri:page ri:content-title=\"" + pageTitle + "\"/></ac:link>");
        body = StringUtils.replace(body, "<ac:link></ac:link>", "<ac:link><ri:page ri:content-title=\"" + pageTitle + "\"/></ac:link>");
        body = StringUtils.replace(body, "<ac:link/>", "<ac:link><ri:page ri:content-title=\"" + pageTitle + "\"/></ac:link>");
        body = StringUtils.replace(body, "<ac:link />", "<ac:link><ri:page ri:content-title=\"" + pageTitle + "\"/></ac:link>");

        return body;
    }

    /**
     * Copies body while rewriting each pageTitle parameter in one of three ways. A value holding
     * an empty ac:link is replaced by v. Otherwise, when isInDifferentSpace is set, the content
     * title is prefixed with spaceKey; if not, the parameter is copied unchanged. The start index
     * always moves past the closing tag, so each parameter is handled once.
     */
    public static String replacePageRefParam(String body, String v, boolean isInDifferentSpace, String spaceKey) {

        StringBuilder prepared = new StringBuilder();

        int start = 0;
        int pos = 0;

        String startTag = "<ac:parameter ac:name=\"pageTitle\">";
        String endTag = "</ac:parameter>";

        while ((pos = body.indexOf(startTag, start)) > -1) {
            int endPos = body.indexOf(endTag, pos);
            // A pageTitle start tag with no closing tag ends the scan. The text from start onward,
            // including that tag, is then appended unchanged by the tail copy below.
            if (endPos == -1) {
                break;
            }
            // copy the text before the parameter
            prepared.append(body, start, pos);

            // parameter to be replaced.
            if (MacroUtils.hasToReplaceLink(body.substring(pos, endPos))) {
                prepared.append(startTag).append(v).append(endTag);
                start = endPos + endTag.length();
            } else {
                // prefix the content-title with the space key
                if (isInDifferentSpace) {
                    prepared.append(startTag).append(patchWithSpaceKey(body.substring(pos + startTag.length(), endPos), spaceKey)).append(endTag);
                    start = endPos + endTag.length();
                } else {
                    start = endPos + endTag.length();
                    prepared.append(body, pos, start);
                }
            }
        }
        if (start < body.length()) {
            prepared.append(body.substring(start));
        }
        body = prepared.toString();
        return body;
    }

    /**
     * Inserts "spaceKey:" right after the opening quote of ri:content-title. pageTitleEnds lands
     * on that quote, so pageTitle is empty before the prefix is added. Traced:
     * ri:content-title="Home" with key DS becomes ri:content-title="DS:Home". Links that already
     * have ri:space-key are returned unchanged. If there is no content title, indexOf gives -1 and
     * substring throws; the catch then returns the link unchanged.
     */
    private static String patchWithSpaceKey(String link, String spaceKey) {
        try {
            if (link.contains("ri:space-key=")) {
                return link;
            }
            int pageTitleStarts = link.indexOf("ri:content-title=\"");
            int pageTitleEnds = link.substring(pageTitleStarts).indexOf("\"") + pageTitleStarts;
            String pageTitle = link.substring(pageTitleEnds, pageTitleEnds);
            pageTitle = spaceKey + ":" + pageTitle;
            return link.substring(0, pageTitleStarts + "ri:content-title=\"".length()) + pageTitle + link.substring(pageTitleEnds + 1);
        } catch (Exception e) {
            // do nothing.
        }
        return link;
    }

    /**
     * Only the two self-closing forms of an empty link count. The forms with an opening and a
     * closing tag are handled later in updateLocalLinks.
     */
    private static boolean hasToReplaceLink(String link) {
        return link.contains("<ac:link/>") || link.contains("<ac:link />");
    }

    /**
     * Removes every occurrence of tag="..." together with its value. For example, removing "
     * data-fm-marker=" from <p data-fm-marker="a1">x</p> gives <p>x</p>. If a value has no closing
     * quote, the loop stops and everything from that attribute onward is kept unchanged.
     */
    private static StringBuilder removeTag(String body, String tag) {
        int pos = 0;
        int start = 0;
        StringBuilder sb = new StringBuilder();
        while ((pos = body.indexOf(tag + "\"", start)) > -1) {
            sb.append(body.substring(start, pos));
            int end = body.indexOf("\"", pos + (tag + "\"").length());
            if (end < 0) {
                start = pos;
                break;
            }
            start = end + 1;
        }
        if (start < body.length()) {
            sb.append(body.substring(start));
        }
        return sb;
    }

    /**
     * Runs the recursion check and returns body unchanged. The check throws IllegalStateException
     * if it finds a smart template that includes itself.
     */
    public static String validateAndReturn(SmartTemplateSourceManager smartTemplateSourceManager, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws Exception {
        return validateAndConvert(smartTemplateSourceManager, xhtmlContent, body, conversionContext, false);
    }

    /**
     * Runs the same recursion check, then converts the storage to view through
     * convertStorageToView. Conversion happens only if validation did not throw.
     */
    public static String validateAndConvert(SmartTemplateSourceManager smartTemplateSourceManager, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws Exception {
        return validateAndConvert(smartTemplateSourceManager, xhtmlContent, body, conversionContext, true);
    }

    private static String validateAndConvert(SmartTemplateSourceManager smartTemplateSourceManager, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext, boolean convert) throws Exception {
        // The LinkedHashSet is shared by the whole recursive walk and holds the chain of sources
        // currently open.
        Set<String> foundSources = new LinkedHashSet<String>();
        long started = System.currentTimeMillis();
        try {
            validateBody(foundSources, smartTemplateSourceManager, xhtmlContent, body, conversionContext);
        } finally {
            ConfiLogger.log("Validation for recursion took: " + (System.currentTimeMillis() - started) + " ms");
        }
        return convert ? convertStorageToView(xhtmlContent, body, conversionContext) : body;
    }


    /**
     * Validates a configured body. If it has a recursive call, an exception
     * will be thrown
     */
    private static void validateBody(Set<String> foundSources, SmartTemplateSourceManager smartTemplateSourceManager, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws XhtmlException, ParserException {
        // A source:content:excerpt triple stays in foundSources only while its contents are
        // walked, so a triple repeating inside its own contents throws, while sibling macros may
        // share one. Missing parameters count as empty, so content 123 with no source or excerpt
        // gives the key ":123:".
        List<MacroDefinition> smartTemplates = findMacroDefinitions("calnetor-smart-template", body, xhtmlContent, conversionContext, smartTemplateSourceManager.getUserMacroLibraryMacros());
        // Each smart template macro is checked, then its referenced page or template is loaded and
        // walked, depth first.
        for (MacroDefinition macroDefinition : smartTemplates) {
            String source = getParameter(macroDefinition, "source");
            String content = getParameter(macroDefinition, "content");
            String excerpt = getParameter(macroDefinition, "excerpt");
            String foundSource = StringUtils.defaultIfEmpty(source, "") + ":" + StringUtils.defaultIfEmpty(content, "") + ":" + StringUtils.defaultIfEmpty(excerpt, "");
            ConfiLogger.log("Smart template location: " + foundSource);
            if (foundSources.contains(foundSource)) {
                throw new IllegalStateException("Recursive configuration has been found. Please check.");
            }
            foundSources.add(foundSource);
            ExcerptDef excerptDef = ExcerptDef.create(excerpt, smartTemplateSourceManager.loadSupportedTypes());
            SmartTemplateSourceManager.TemplateExcerptSource excerptType = smartTemplateSourceManager.asSource(source);
            // Missing or non-numeric content parses to 0, as does any id that is zero or negative.
            // Such macros are checked for a duplicate key but nothing is loaded for them.
            long pageOrTemplateId = NumberUtils.toLong(content, 0l);
            if (pageOrTemplateId > 0) {
                String contents = smartTemplateSourceManager.loadContents(pageOrTemplateId, excerptDef, excerptType, conversionContext).getBody();
                // Blank loaded contents are not walked, because they cannot hold further macros.
                if (StringUtils.isNotBlank(contents)) {
                    validateBody(foundSources, smartTemplateSourceManager, xhtmlContent, contents, conversionContext);
                }
            }
            foundSources.remove(foundSource);
        }
    }

    /**
     * Returns null when the parameter is absent. Callers such as validateBody treat null as empty.
     */
    public static String getParameter(MacroDefinition def, String parameterName) {
        return def.getParameters().get(parameterName);
    }

    /**
     * Reads page properties from every "details" macro, including macros nested in other bodies or
     * user macros. Each body is rendered to view HTML, and then every table row with at least two
     * cells gives a pair: the first cell is the key and the second is the value. Rows with fewer
     * cells are skipped, and extra cells are ignored.
     */
    public static List<PageProperty> findPageProperties(String body, XhtmlContent xhtmlContent, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros) throws XhtmlException, ParserException {
        List<PageProperty> pageProperties = new ArrayList<PageProperty>();

        List<MacroDefinition> pagePropertiesMacros = findMacroDefinitions("details", body, xhtmlContent, conversionContext, userMacroLibraryMacros);
        for (MacroDefinition macroDefinition : pagePropertiesMacros) {
            String bodyText = null;
            try {
                StringWriter writer = new StringWriter();
                // The storage stream is preferred. If writing it throws, the plain body text is
                // used instead.
                macroDefinition.getStorageBodyStream().writeTo(writer);
                bodyText = writer.toString();
            } catch (Exception e) {
                bodyText = macroDefinition.getBodyText();
            }
            String outputType = conversionContext.getPageContext().getOutputType();
            try {
                // The output type is set to display only for this conversion and restored in
                // finally, so the caller's page context is left as it was even if conversion
                // throws. A failed conversion leaves bodyText as storage markup, which is still
                // searched for rows.
                conversionContext.getPageContext().setOutputType("display");
                bodyText = convertStorageToView(xhtmlContent, bodyText, conversionContext);
            } catch (Exception e) {
            } finally {
                conversionContext.getPageContext().setOutputType(outputType);
            }
            List<TagNode> tableRows = HtmlParser.extractRawNodesByName(bodyText, "tr");
            for (TagNode tagNode : tableRows) {
                // The cast relies on the parser returning tr nodes as TableRow instances.
                TableRow row = (TableRow) tagNode;
                if (row.getColumnCount() > 1) {
                    String value = (row.getColumns()[1].getStringText());
                    String key = (row.getColumns()[0].getStringText());
                    PageProperty property = new PageProperty(key, value);
                    pageProperties.add(property);
                }
            }
        }

        return pageProperties;
    }

    /**
     * Writes straight into the map returned by getParameters, so the change is seen only if that
     * map is the definition's own. A null map makes this do nothing.
     */
    public static void setParameter(MacroDefinition definition, String name, String value) {
        Map<String, String> parameters = definition.getParameters();
        if (parameters != null) {
            parameters.put(name, value);
        }
    }

    /**
     * Makes each attachment inside an ac:image name its page. The first ri:page child is used, or
     * one is appended if there is none. ri:space-key and ri:content-title are set only where
     * missing, so existing references keep their values. Output uses XML syntax without
     * pretty-printing, so the storage tags come back in the same form and are not reformatted.
     */
    public static String fixAttachmentMacro(String body, String pageTitle, String spaceKey) {
        Document.OutputSettings outputSettings = new Document.OutputSettings();
        outputSettings.prettyPrint(false);
        outputSettings.charset(StandardCharsets.UTF_8);
        outputSettings.syntax(Document.OutputSettings.Syntax.xml);
        Document document = Jsoup.parse(body, "", Parser.xmlParser());
        Elements images = document.getElementsByTag("ac:image");
        for (Element imageElement : images) {
            Elements attachments = imageElement.getElementsByTag("ri:attachment");
            if (!attachments.isEmpty()) {
                for (Element attachmentTag : attachments) {
                    Elements pageRefs = attachmentTag.getElementsByTag("ri:page");
                    Element riPageElement = null;
                    if (pageRefs.isEmpty()) {
                        riPageElement = attachmentTag.appendElement("ri:page");
                    } else {
                        riPageElement = pageRefs.iterator().next();
                    }
                    if (riPageElement != null) {
                        if (!riPageElement.hasAttr("ri:space-key")) {
                            riPageElement.attr("ri:space-key", spaceKey);
                        }
                        if (!riPageElement.hasAttr("ri:content-title")) {
                            riPageElement.attr("ri:content-title", pageTitle);
                        }
                    }
                }
            }
        }
        return document.outputSettings(outputSettings).html();
    }

    /**
     * Prints one tab-indented "key = value" line per entry after a header line. A null map gives
     * only the header.
     */
    public static String dumpParameters(Map<String, String> params) {
        StringBuilder dump = new StringBuilder();
        dump.append("\nParameters:\n");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                dump.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
        return dump.toString();
    }

    public static String dumpObjectParameters(Map<Object, Object> params) {
        StringBuilder dump = new StringBuilder();
        dump.append("\nParameters:\n");
        if (params != null) {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                dump.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
        return dump.toString();

    }

    /**
     * A null context gives "". The page context's parameters and the macroDefinition property are
     * added only when a page context exists.
     */
    public static String dumpContextDetails(ConversionContext conversionContext) {

        if (conversionContext != null) {
            return "spaceKey: " + conversionContext.getSpaceKey() + ", entity: " + conversionContext.getEntity() + ", renderContext: " + conversionContext.getPageContext() +
                    (conversionContext.getPageContext() != null ? dumpObjectParameters(conversionContext.getPageContext().getParams()) : "") +
                    (conversionContext.getPageContext() != null ? (MacroDefinition) conversionContext.getProperty("macroDefinition") : "");
        }
        return "";
    }

    /**
     * No logged-in user gives false without a lookup. Otherwise, being either a Confluence
     * administrator or a super user is enough.
     */
    public static boolean isHasAdministrativeAccess(PermissionManager permissionManager, UserAccessor userAccessor) {
        if (AuthenticatedUserThreadLocal.getUsername() == null) {
            return false;
        }
        ConfluenceUser user = (ConfluenceUser) userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
        return permissionManager.isConfluenceAdministrator(user) || userAccessor.isSuperUser(user);
    }

    /**
     * Concatenates the parameter signature and the body signature, which gives 64 hex characters
     * when MD5 is available. Empty auto-cursor-target paragraphs are removed from the body first,
     * so an editor adding or removing them does not change the signature.
     */
    public static String signature(MacroDefinition macroDefinition) {
        return signature(macroDefinition.getParameters()) + signature(cleanBody(macroDefinition.getBody().getBody()));
    }

    private static String cleanBody(String body) {
        return StringUtils.replace(body, "<p class=\"auto-cursor-target\"><br /></p>", "");
    }

    /**
     * Leaves out the raw parameter key and sorts the key+value strings before hashing. Two maps
     * with the same entries therefore sign the same whatever their iteration order.
     */
    public static String signature(Map<String, String> params) {
        List<String> p = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!": = | RAW | = :".equals(key)) {
                p.add(key + value);
            }
        }

        Collections.sort(p);
        StringBuilder v = new StringBuilder();
        for (String param : p) {
            v.append(param);
        }
        return signature(v.toString());
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. If MD5 is unavailable, it
     * falls back to the value with all non-word characters removed.
     */
    public static String signature(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(value.getBytes(Charset.forName("UTF8")));
            byte[] resultByte = messageDigest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (NoSuchAlgorithmException e) {
            return value == null ? "nosignature" : value.replaceAll("\\W", "");
        }
    }

    /**
     * Rebuilds legacy ac:macro storage from a definition, in the order the parameter map iterates.
     * Parameter values are XML-escaped and names are written as they are; the raw parameter key is
     * left out. Only RichTextMacroBody bodies are wrapped in ac:rich-text-body; other bodies are
     * appended bare.
     */
    public static String toMacroXhtml(MacroDefinition definition) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ac:macro ac:name=\"").append(definition.getName()).append("\">");
        Map<String, String> parameters = definition.getParameters();
        for (Map.Entry<String, String> nameValue : parameters.entrySet()) {
            if (!": = | RAW | = :".equals(nameValue.getKey())) {
                sb.append("<ac:parameter ac:name=\"").append(nameValue.getKey()).append("\">").append(StringEscapeUtils.escapeXml(nameValue.getValue())).append("</ac:parameter>");
            }
        }

        if (definition.hasBody()) {
            if (definition.getBody() instanceof RichTextMacroBody) {
                sb.append("<ac:rich-text-body>");
                sb.append(getBodyText(definition));
                sb.append("</ac:rich-text-body>");
            } else {
                sb.append(getBodyText(definition));
            }
        }
        sb.append("</ac:macro>");
        return sb.toString();
    }

    /**
     * The storage stream is tried first. Any Throwable, including a stream that is null, falls
     * back to getBodyText.
     */
    public static String getBodyText(MacroDefinition definition) {
        try {
            Streamable storageBodyStream = definition.getStorageBodyStream();
            StringWriter writer = new StringWriter();
            storageBodyStream.writeTo(writer);
            return writer.toString();
        } catch (Throwable e) {
            return definition.getBodyText();
        }
    }

    /**
     * The default also escapes apostrophes, turning ' into &apos;.
     */
    public static String escapeXml(String s) {
        return escapeXml(s, true);
    }

    /**
     * Blank input, including whitespace only, returns "". Ampersands are replaced first so the
     * entities added by later steps are not escaped again: a<b becomes a&lt;b.
     */
    public static String escapeXml(String s, boolean escapeApos) {
        if (StringUtils.isBlank(s)) {
            return "";
        }
        String escaped = s.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
        if (escapeApos) {
            escaped = escaped.replaceAll("'", "&apos;");
        }
        return escaped;
    }

    /**
     * The first source that gives a request wins: AppActionContext, then StaticHttpContext. The
     * getAttribute result is unused; if that call throws, the catch returns null instead of the
     * request. Null is also returned when neither source has a request.
     */
    public static HttpServletRequest getRequest() {
        try {
            HttpServletRequest request = AppActionContext.getRequest();
            if (request != null) {
                request.getAttribute(HttpServletRequest.class.getName());
                return request;
            } else {
                request = new StaticHttpContext().getActiveRequest();
                if (request != null) {
                    request.getAttribute(HttpServletRequest.class.getName());
                }
                return request;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Starts from Confluence's default Velocity context and adds helpers plus the current request,
     * response and action. getSession(false) does not create a session, so no session is created
     * by merely building the context. If the session wrapper fails, only sessionWrapper is left
     * out.
     */
    private static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext();
        context.put("generalUtil", new GeneralUtil());
        context.put("esc", new EscapeTool());
        context.put("res", AppActionContext.getResponse());
        context.put("req", getRequest());
        context.put("reqWrapper", RequestHelperWrapper.create(getRequest()));
        try {
            context.put("sessionWrapper", SessionHelperWrapper.create(getRequest() != null ? getRequest().getSession(false) : null));
        } catch (Exception e) {

        }
        context.put("action", AppActionContext.getAction());
        return context;
    }

    /**
     * Copies the default context into a LinkedHashMap and adds baseUrl, so callers get a map of
     * their own to extend.
     */
    public static Map<String, Object> createDefaultVelocityContext() {
        Map<String, Object> context = new LinkedHashMap<String, Object>(defaultVelocityContext());
        context.put("baseUrl", getBaseUrl());
        return context;
    }

    /**
     * Uses the configured base URL. If it is null, the current request's context path is used,
     * which is "" for a root deployment. With neither available, the result is null.
     */
    public static String getBaseUrl() {
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (baseUrl == null) {
            HttpServletRequest request = getRequest();
            if (request != null) {
                baseUrl = request.getContextPath();
            }
        }
        return baseUrl;
    }

    /**
     * Escapes the text for use inside a JSON string literal. No surrounding quotes are added.
     */
    public static String escapeJSON(String s) {
        return JSONObject.escape(s);
    }

    /**
     * Null gives "". Any other value is escaped through its toString.
     */
    public static String escapeJSON(Object value) {
        return value == null ? "" : escapeJSON(value.toString());
    }

    /**
     * Null gives "". With unescapeAmp, every &amp; is turned back into &, so "a & <b>" becomes "a
     * & &lt;b&gt;".
     */
    public static String xssSafe(Object string, boolean unescapeAmp) {
        return string == null ? "" : unescapeAmp ? HtmlUtils.htmlEscape(String.valueOf(string), "UTF-8").replaceAll("&amp;", "&") : HtmlUtils.htmlEscape(String.valueOf(string), "UTF-8");
    }

    /**
     * Keeps &amp; escaped, so "a & b" becomes "a &amp; b".
     */
    public static String xssSafe(Object string) {
        return xssSafe(string, false);
    }

}
