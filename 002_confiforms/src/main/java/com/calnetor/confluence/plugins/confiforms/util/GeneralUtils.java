package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.commonmark.parser.Parser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Static helpers shared by the three parts: the current request, context dumps and field names.
 */
public class GeneralUtils {

    /**
     * The request of the current action, else the host's active request, else null.
     */
    public static HttpServletRequest getRequest() {
        return MacroUtils.getRequest();
    }

    /**
     * Space key, entity, output type and page-context parameters of a conversion context, for logs.
     */
    public static String dumpContextDetails(ConversionContext conversionContext) {
        if (conversionContext == null) {
            return "";
        }
        return "spaceKey: " + conversionContext.getSpaceKey() + ", entity: " + conversionContext.getEntity() +
                ", outputType: " + conversionContext.getOutputType() +
                (conversionContext.getPageContext() != null ? ", params: " + conversionContext.getPageContext().getParams() : "");
    }

    /**
     * A field name made safe for a CSS class or an attribute: every character other than a letter,
     * digit, '_' or '-' becomes '_'.
     */
    public static String prepareCfField(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public static HttpServletResponse getResponse() {
        return AppActionContext.getResponse();
    }

    /**
     * The servlet context of the current request, or null without a request.
     */
    public static ServletContext getServletContext() {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getServletContext();
    }

    public static Map<String, Object> createDefaultVelocityContext() {
        return MacroUtils.createDefaultVelocityContext();
    }

    public static String getBaseUrl() {
        return MacroUtils.getBaseUrl();
    }

    /**
     * UTF-8 form encoding; null gives "".
     */
    public static String urlEncode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String urlEncode(long value) {
        return urlEncode(String.valueOf(value));
    }

    /**
     * Undoes urlEncode; null gives "".
     */
    public static String decodeParams(String value) {
        return unnullify(decodeParam(value));
    }

    public static String escapeXml(String value) {
        return MacroUtils.escapeXml(value);
    }

    /**
     * Each value escaped for XML, in the same order.
     */
    public static List<String> escapeXml(Collection<?> values) {
        List<String> escaped = new ArrayList<>();
        for (Object value : values) {
            escaped.add(escapeXml(value == null ? null : value.toString()));
        }
        return escaped;
    }

    public static String escapeJSON(String value) {
        return MacroUtils.escapeJSON(value);
    }

    public static String escapeJSON(Object value) {
        return MacroUtils.escapeJSON(value);
    }

    /**
     * Doubles every single quote, so the value can stand inside a quoted SQL literal; null gives "".
     */
    public static String escapeSQL(Object value) {
        return value == null ? "" : value.toString().replace("'", "''");
    }

    /**
     * HTML escaping that also covers both quote characters; null gives "".
     */
    public static String escapeForHtmlAttribute(String value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * Turns HTML entities back into characters; null gives "".
     */
    public static String unescape(String value) {
        return value == null ? "" : StringEscapeUtils.unescapeHtml4(value);
    }

    public static String xssSafe(Object value) {
        return MacroUtils.xssSafe(value);
    }

    public static String xssSafe(Object value, boolean unescapeAmp) {
        return MacroUtils.xssSafe(value, unescapeAmp);
    }

    /**
     * Keeps safe markup (text formatting, lists, tables, links, images) and drops scripts, event
     * handlers and any other tag or attribute; null gives "".
     */
    public static String xssOWASPSafe(Object html) {
        return html == null ? "" : Jsoup.clean(html.toString(), Safelist.relaxed());
    }

    /**
     * An http(s), mailto, relative or anchor URL, escaped for an attribute; any other scheme (such
     * as javascript:) gives "".
     */
    public static String sanitizeUrl(Object url) {
        String value = url == null ? "" : url.toString().trim();
        return value.matches("(?i)(https?:|mailto:|/|#|\\?|\\.).*") || !value.contains(":") ? escapeForHtmlAttribute(value) : "";
    }

    /**
     * As sanitizeUrl, and data URLs of images are kept too.
     */
    public static String sanitizeImageUrl(Object url) {
        String value = url == null ? "" : url.toString().trim();
        return value.toLowerCase().startsWith("data:image/") ? escapeForHtmlAttribute(value) : sanitizeUrl(value);
    }

    /**
     * CommonMark to HTML; null gives "".
     */
    public static String renderMarkdownAsHtml(String markdown) {
        return markdown == null ? "" : HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
    }

    public static String unnullify(String value) {
        return value == null ? "" : value;
    }

    /**
     * 0 when the value is not a number.
     */
    public static long toLong(String value) {
        return NumberUtils.toLong(StringUtils.trim(value));
    }

    /**
     * Splits at the first separator only, so "a:b:c" with ":" gives ["a", "b:c"]; without the
     * separator the value comes back alone.
     */
    public static String[] splitByFirst(String value, String separator) {
        int pos = value == null ? -1 : value.indexOf(separator);
        return pos < 0 ? new String[]{value} : new String[]{value.substring(0, pos), value.substring(pos + separator.length())};
    }

    /**
     * Base64 of the UTF-8 bytes; null gives "".
     */
    public static String base64Encode(String value) {
        return value == null ? "" : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decode(String value) {
        return value == null ? "" : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }

    /**
     * The request's parameters as "name=[values]" pairs, for logs.
     */
    public static String dumpParameters(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(parameter.getKey()).append("=").append(java.util.Arrays.toString(parameter.getValue()));
        }
        return sb.toString();
    }

    /**
     * A one-way SHA-256 digest in Base64: a stored secret can be shown and compared in this form
     * without giving it away. Null gives "".
     */
    public static String encryptAndEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Escapes the XML special characters; with escapeQuotes false, quotes are kept as they are. */
    public static String escapeXml(String value, boolean escapeQuotes) {
        if (value == null) {
            return null;
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return escapeQuotes ? escaped.replace("\"", "&quot;").replace("'", "&#39;") : escaped;
    }

    public static boolean isJSONObject(String value) {
        try {
            new JSONObject(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJSONArray(String value) {
        try {
            new JSONArray(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** An object or an array in JSON. */
    public static boolean isJSON(String value) {
        return isJSONObject(value) || isJSONArray(value);
    }

    public static boolean isNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLongNumber(String value) {
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A number from text; blanks, spaces and a decimal comma are allowed. */
    public static BigDecimal createBigDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        String v = StringUtils.deleteWhitespace(value);
        if (v.indexOf(',') > -1 && v.indexOf('.') < 0) {
            v = v.replace(',', '.');
        } else {
            v = v.replace(",", "");
        }
        return new BigDecimal(v);
    }

    public static String dumpParameters(Map<String, String> parameters) {
        return parameters == null ? "{}" : parameters.toString();
    }

    /** Splits and trims each part; empty parts are dropped. */
    public static String[] splitWithTrim(String value, String separator) {
        List<String> parts = new ArrayList<>();
        if (value != null) {
            for (String part : StringUtils.splitByWholeSeparator(value, separator)) {
                if (StringUtils.isNotBlank(part)) {
                    parts.add(part.trim());
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    public static int countMatches(String value, String part) {
        return StringUtils.countMatches(value, part);
    }

    public static String ltrim(String value) {
        return value == null ? null : value.replaceAll("^\\s+", "");
    }

    public static String truncate(String value, int length) {
        return value == null || value.length() <= length ? value : value.substring(0, length);
    }

    public static String generateRandom() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String encodeBase64String(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(unnullify(value).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean containsOnlyLatinLetters(String value) {
        return value != null && value.matches("[A-Za-z0-9_]+");
    }

    /** Valid JSON object text in its compact form; other text is returned as it is. */
    public static String toJSON(String json) {
        try {
            return new JSONObject(json).toString();
        } catch (Exception e) {
            return json;
        }
    }

    /** No entity, or one that says it has no bytes (an unknown length counts as a body). */
    public static boolean isEmptyBody(org.apache.http.HttpEntity body) {
        return body == null || body.getContentLength() == 0;
    }


    /** The attachment of that id (its latest version); null when there is none. */
    public static com.atlassian.confluence.pages.Attachment getAttachment(com.atlassian.confluence.pages.AttachmentManager attachmentManager, long id) {
        return attachmentManager == null ? null : attachmentManager.getAttachment(id);
    }

    /** Text that parses as an XML document. */
    public static boolean isXml(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(value)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The whole number in the text; 0 when there is none. */
    public static int toNumber(String value) {
        try {
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A byte count for people: "512 B", "1.5 kB", "2.3 MB". */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new java.text.DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** The values joined with ", ". */
    public static String asString(java.util.Collection<?> values) {
        return values == null ? "" : StringUtils.join(values, ", ");
    }

    /** A URL-encoded request value decoded; text that does not decode is kept. */
    public static String decodeParam(String value) {
        try {
            return value == null ? null : java.net.URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Where a filter term splits into field and value: the first ':' outside quotes, brackets and
     * parentheses (a function argument may hold one); -1 when there is none.
     */
    public static int findFieldSplit(String filter) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; filter != null && i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == '[')) {
                depth++;
            } else if (!quoted && (c == ')' || c == ']') && depth > 0) {
                depth--;
            } else if (!quoted && depth == 0 && c == ':') {
                return i;
            }
        }
        return -1;
    }

    /** A column name of the form "label:expression" (a calculated column). */
    public static boolean isExpression(String name) {
        return name != null && name.indexOf(':') > 0;
    }

    /** The named form's confiform macro turns its debug mode on ("debug" is true). */
    public static boolean isFormDebugMode(String formName, List<com.atlassian.confluence.xhtml.api.MacroDefinition> macroDefinitions) {
        return Boolean.parseBoolean(com.calnetor.confluence.plugins.confiforms.util.MacroUtils.getConfiFormParameter(macroDefinitions, formName, "debug"));
    }

    /**
     * The filter with its context references ("[entry._user]", "[entry._today]", ...) resolved, the
     * entry's own values first, "_storagePage" being the given page; other field references stay for
     * the entries it is matched against. A blank filter gives "".
     */
    public static String prepareFilter(String filter, List<com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef> defs, long pageId,
                                       UserServiceContext userServiceContext, com.calnetor.confluence.plugins.confiforms.model.RegEntry entry) {
        if (StringUtils.isBlank(filter)) {
            return "";
        }
        Map<String, String> context = com.calnetor.confluence.plugins.confiforms.service.ValueFinder.getWorkingContext(userServiceContext);
        context.put("_storagePage", String.valueOf(pageId));
        com.calnetor.confluence.plugins.confiforms.model.RegEntry withContext =
                com.calnetor.confluence.plugins.confiforms.service.ValueFinder.createCopyWithContext(entry, context, userServiceContext);
        for (String name : context.keySet()) {
            filter = filter.replace("[entry." + name + "]", unnullify(withContext.getFieldValue(name)));
        }
        return filter;
    }

    /** A fresh XSRF token ("atl_token") kept in the user's session for the next form post; null without a request. */
    public static String generateAtlToken() {
        HttpServletRequest request = getRequest();
        if (request == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        request.getSession(true).setAttribute("atl_token", token);
        return token;
    }

    /** The request's "atl_token" parameter is the token kept in the user's session. */
    public static boolean isAtlTokenValid() {
        HttpServletRequest request = getRequest();
        jakarta.servlet.http.HttpSession session = request == null ? null : request.getSession(false);
        Object token = session == null ? null : session.getAttribute("atl_token");
        return token != null && token.equals(request.getParameter("atl_token"));
    }
}
