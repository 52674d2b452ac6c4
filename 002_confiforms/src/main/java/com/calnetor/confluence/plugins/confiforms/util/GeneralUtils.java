package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.web.context.StaticHttpContext;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Static helpers shared by the three parts: the current request, context dumps and field names.
 */
public class GeneralUtils {

    /**
     * The request of the current action, else the host's active request, else null.
     */
    public static HttpServletRequest getRequest() {
        try {
            HttpServletRequest request = AppActionContext.getRequest();
            return request != null ? request : new StaticHttpContext().getActiveRequest();
        } catch (Throwable e) {
            return null;
        }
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

    // ---- 002 confiforms helpers ----

    /** Null becomes "". */
    public static String unnullify(String value) {
        return value == null ? "" : value;
    }

    /** HTML-escaped text; null gives "" (the same as smart templates'). */
    public static String xssSafe(String value) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.xssSafe(value);
    }

    public static String escapeXml(String value) {
        return escapeXml(value, true);
    }

    /** XML-escaped text; with escapeApos false the apostrophe stays (the same as smart templates'). */
    public static String escapeXml(String value, boolean escapeApos) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.escapeXml(value, escapeApos);
    }

    /** Keeps safe HTML (text formatting, links, images, tables) and drops scripts and handlers. */
    public static String xssOWASPSafe(Object value) {
        if (value == null) {
            return null;
        }
        return Jsoup.clean(String.valueOf(value), "", Safelist.relaxed().addAttributes(":all", "class", "style"),
                new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false));
    }

    /** Text escaped for a JSON string; null gives "". */
    public static String escapeJSON(String value) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.escapeJSON((Object) value);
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

    /** The value as a long; a decimal value is cut to its whole part. */
    public static long toLong(String value) {
        return new BigDecimal(value.trim()).longValue();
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

    /** Splits at the first separator only: one part when the separator is absent. */
    public static String[] splitByFirst(String value, String separator) {
        int i = value.indexOf(separator);
        return i < 0 ? new String[]{value} : new String[]{value.substring(0, i), value.substring(i + separator.length())};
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
        return Base64.encodeBase64URLSafeString(unnullify(value).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean containsOnlyLatinLetters(String value) {
        return value != null && value.matches("[A-Za-z0-9_]+");
    }

    /** Keeps http(s), mailto and relative links; other schemes (javascript:, data:) give "#". */
    public static String sanitizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        String scheme = u.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? u.substring(0, u.indexOf(':')).toLowerCase() : "";
        return scheme.isEmpty() || scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto") ? xssSafe(u) : "#";
    }

    /** As sanitizeUrl; images may also come inline as data:image. */
    public static String sanitizeImageUrl(String url) {
        return url != null && url.trim().toLowerCase().startsWith("data:image/") ? xssSafe(url.trim()) : sanitizeUrl(url);
    }

    /** Valid JSON object text in its compact form; other text is returned as it is. */
    public static String toJSON(String json) {
        try {
            return new JSONObject(json).toString();
        } catch (Exception e) {
            return json;
        }
    }

    /** The value encrypted and made URL-safe, to show a secret back to the browser. */
    public static String encryptAndEncode(String value) {
        return CryptoTools.encrypt(value);
    }

    /** No entity, or one that says it has no bytes (an unknown length counts as a body). */
    public static boolean isEmptyBody(org.apache.http.HttpEntity body) {
        return body == null || body.getContentLength() == 0;
    }

    /** The site's base URL, else the context path of the request (the same as smart templates'). */
    public static String getBaseUrl() {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.getBaseUrl();
    }

    /** The Velocity context that all templates get (base URL, escaping tools, ...). */
    public static Map<String, Object> createDefaultVelocityContext() {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.createDefaultVelocityContext();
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
}
