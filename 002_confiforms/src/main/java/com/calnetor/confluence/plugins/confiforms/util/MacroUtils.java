package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Helpers for the form macros: finding forms, fields and rules in page storage, rights and hashes.
 */
public class MacroUtils {

    /**
     * The query parameters of a URL, decoded, in their order. A parameter without "=" gets an
     * empty value; a repeated one keeps its last value.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i > -1 ? pair.substring(0, i) : pair, "UTF-8");
            parameters.put(key, i > -1 ? URLDecoder.decode(pair.substring(i + 1), "UTF-8") : "");
        }
        return parameters;
    }

    /** MD5 hex of the text: the same signature as smart templates' macros. */
    public static String signature(String value) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.signature(value);
    }

    /** A stable short name for a text (a form, a field of an entry), safe in ids and CSS classes. */
    public static String hash(String value) {
        return signature(GeneralUtils.unnullify(value));
    }

    /** URL-safe Base64 of the UTF-8 text (a filter carried in a link). */
    public static String base64Encode(String value) {
        return Base64.encodeBase64URLSafeString(GeneralUtils.unnullify(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads both the URL-safe and the standard Base64 alphabets. */
    public static String base64Decode(String value) {
        return new String(Base64.decodeBase64(GeneralUtils.unnullify(value)), StandardCharsets.UTF_8);
    }

    public static String getParameter(MacroDefinition def, String parameterName) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.getParameter(def, parameterName);
    }

    /** A parameter of the confiform macro that defines the named form; null when there is none. */
    public static String getConfiFormParameter(List<MacroDefinition> definitions, String formName, String parameterName) {
        if (definitions != null) {
            for (MacroDefinition definition : definitions) {
                if (formName != null && formName.equals(getParameter(definition, "formName"))) {
                    return getParameter(definition, parameterName);
                }
            }
        }
        return null;
    }

    /** The macro is the one the hash was made from (its signature or its macro id). */
    public static boolean isSameMacro(MacroDefinition definition, String macroHash) {
        if (definition == null || macroHash == null) {
            return false;
        }
        return macroHash.equals(com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.signature(definition))
                || definition.getMacroIdentifier().map(id -> macroHash.equals(id.getId())).orElse(false);
    }

    /** What the editor's preview shows in place of a macro: its name and parameters. */
    public static String createPlaceholder(String macroName, Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder("<span class=\"cf-macro-placeholder\" data-macro-name=\"")
                .append(GeneralUtils.escapeXml(macroName)).append("\">").append(GeneralUtils.xssSafe(macroName));
        if (parameters != null && !parameters.isEmpty()) {
            sb.append(" (");
            boolean first = true;
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                sb.append(first ? "" : ", ").append(GeneralUtils.xssSafe(parameter.getKey())).append('=').append(GeneralUtils.xssSafe(parameter.getValue()));
                first = false;
            }
            sb.append(')');
        }
        return sb.append("</span>").toString();
    }

    public static String convertStorageToView(XhtmlContent xhtmlUtils, String body, ConversionContext conversionContext) throws Exception {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext);
    }

    /** A logged-in Confluence administrator or super user (the same as smart templates'). */
    public static boolean isHasAdministrativeAccess(PermissionManager permissionManager, UserAccessor userAccessor) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }

    public static boolean isInGroup(UserAccessor userAccessor, String username, String groupName) {
        return username != null && groupName != null && userAccessor.hasMembership(groupName, username);
    }

    /**
     * The macros of that name in the storage format, nested ones and those inside user macros
     * included (the same search as smart templates').
     */
    public static List<MacroDefinition> findMacroDefinitions(String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                             Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) throws XhtmlException {
        return findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, null, userServiceContext);
    }

    /** As above; the bodies of the macros named in macrosToIgnore are not searched. */
    public static List<MacroDefinition> findMacroDefinitions(String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                             Map<String, UserMacroConfig> userMacroLibraryMacros, String[] macrosToIgnore,
                                                             UserServiceContext userServiceContext) throws XhtmlException {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext,
                userMacroLibraryMacros, macrosToIgnore);
    }
}
