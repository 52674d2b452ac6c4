package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.ConfiFormFieldDefinitionMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
    /** The signature of a map: of its entries in key order (the same map gives the same signature). */
    public static String signature(Map<String, String> values) {
        return signature(String.valueOf(values == null ? null : new java.util.TreeMap<>(values)));
    }

    /** The field definition macros inside the confiform macro of the named form in the storage format. */
    private static List<MacroDefinition> findFieldDefinitionMacros(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext) {
        List<MacroDefinition> fields = new ArrayList<>();
        try {
            XhtmlContent xhtmlUtils = userServiceContext.getXhtmlUtils();
            for (MacroDefinition form : findMacroDefinitions(ConfiFormMacro.MACRO_NAME, body, xhtmlUtils, conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext)) {
                if (formName != null && formName.equals(getParameter(form, "formName")) && form.getBodyText() != null) {
                    fields.addAll(findMacroDefinitions(ConfiFormFieldDefinitionMacro.MACRO_NAME, form.getBodyText(), xhtmlUtils, conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext));
                }
            }
        } catch (XhtmlException e) {
            ConfiLogger.log("Field definitions of form " + formName + " could not be read: " + e.getMessage());
        }
        return fields;
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext) {
        return findFieldDefs(conversionContext, formName, body, userServiceContext, false);
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext, boolean lazy) {
        return findFieldDefs(conversionContext, formName, body, userServiceContext, lazy, null);
    }

    /** Told how long each field definition and all of them took to set up. */
    public interface TimeInitMetrics {
        void initTimeFor(RegEntryDef def, long timeToInit);

        void totalInitTime(long totalInitTime);
    }

    /** The definitions of the form's fields, in the order of the form's field definition macros; metrics (may be null) get the set-up times in ms. */
    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext, boolean lazy,
                                                  TimeInitMetrics metrics) {
        long start = System.currentTimeMillis();
        List<RegEntryDef> defs = new ArrayList<>();
        for (MacroDefinition definition : findFieldDefinitionMacros(conversionContext, formName, body, userServiceContext)) {
            long defStart = System.currentTimeMillis();
            RegEntryDef def = RegEntryDef.fromParameters(new HashMap<>(definition.getParameters()), userServiceContext, lazy);
            if (def != null) {
                defs.add(def);
                if (metrics != null) {
                    metrics.initTimeFor(def, System.currentTimeMillis() - defStart);
                }
            }
        }
        if (metrics != null) {
            metrics.totalInitTime(System.currentTimeMillis() - start);
        }
        return defs;
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formBody, UserServiceContext userServiceContext) throws MacroExecutionException {
        return findFieldDefs(conversionContext, formBody, userServiceContext, false);
    }

    /** The definitions of the fields in a form macro's body, in order; a definition that cannot be read fails the call. */
    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formBody, UserServiceContext userServiceContext, boolean lazy) throws MacroExecutionException {
        List<RegEntryDef> defs = new ArrayList<>();
        try {
            for (MacroDefinition definition : findMacroDefinitions(ConfiFormFieldDefinitionMacro.MACRO_NAME, formBody, userServiceContext.getXhtmlUtils(), conversionContext,
                    userServiceContext.getUserMacroLibraryMacros(), userServiceContext)) {
                RegEntryDef def = RegEntryDef.fromParameters(new HashMap<>(definition.getParameters()), userServiceContext, lazy);
                if (def != null) {
                    defs.add(def);
                }
            }
        } catch (XhtmlException | IllegalArgumentException e) {
            throw new MacroExecutionException(e.getMessage(), e);
        }
        return defs;
    }

    /** Each field's name must pass the field definition macro's name rules (strict: Latin letters only, 60 symbols at most). */
    public static void validateFormDefs(List<RegEntryDef> defs, boolean strict) throws MacroExecutionException {
        for (RegEntryDef def : defs) {
            ConfiFormFieldDefinitionMacro.validateName(def.getName(), strict, true, strict);
        }
    }

    /** The field definition macro of the named field of the form; null when there is none. */
    public static MacroDefinition findFieldOriginalDefinition(ConversionContext conversionContext, String formName, String fieldName, String body, XhtmlContent xhtmlUtils,
                                                              Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) {
        for (MacroDefinition definition : findFieldDefinitionMacros(conversionContext, formName, body, userServiceContext)) {
            if (fieldName != null && fieldName.equals(getParameter(definition, "fieldName"))) {
                return definition;
            }
        }
        return null;
    }

    /** The user may manage the form's data: a Confluence administrator or an editor of the form's page. */
    public static boolean isWithSuperRights(ContentEntityObject page, String formName, XhtmlContent xhtmlUtils, ConversionContext conversionContext, UserAccessor userAccessor,
                                            String username, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) {
        ConfluenceUser user = username == null || userAccessor == null ? null : userAccessor.getUserByName(username);
        if (user == null || userServiceContext == null || userServiceContext.getStorageManager() == null) {
            return false;
        }
        PermissionManager permissionManager = userServiceContext.getStorageManager().getPermissionManager();
        return permissionManager != null && (permissionManager.isConfluenceAdministrator(user)
                || page != null && permissionManager.hasPermission(user, Permission.EDIT, page));
    }

    /** As above, for the current user on the form page of the context. */
    public static boolean isWithSuperRights(UserServiceContext userServiceContext) {
        ConfiFormsPage formsPage = userServiceContext == null ? null : userServiceContext.getConfiFormsPage();
        if (formsPage == null || userServiceContext.getStorageManager() == null) {
            return false;
        }
        return isWithSuperRights(formsPage.getOriginalCEO(), formsPage.getFormName(), userServiceContext.getXhtmlUtils(), null,
                userServiceContext.getStorageManager().getUserAccessor(), AuthenticatedUserThreadLocal.getUsername(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    /** Turns a restriction (it may hold entry references) into the names of users and groups it lists. */
    public interface OnRestrictionCallback {
        String onRestriction(String restriction);
    }

    /** The user is named in the restrictions, or is in a group they name. */
    private static boolean isListed(String[] restrictions, UserAccessor userAccessor, String username, OnRestrictionCallback callback) {
        if (username == null) {
            return false;
        }
        for (String restriction : restrictions) {
            String resolved = callback == null ? restriction : callback.onRestriction(restriction);
            for (String name : GeneralUtils.splitWithTrim(GeneralUtils.unnullify(resolved), ",")) {
                if (name.equals(username) || isInGroup(userAccessor, username, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes the fields whose view restrictions do not list the user. */
    public static void applyRestrictionsOnFields(List<RegEntryDef> defs, PermissionManager permissionManager, UserAccessor userAccessor, String username,
                                                 OnRestrictionCallback callback) {
        defs.removeIf(def -> def.hasRestrictions() && !isListed(def.getRestrictions(), userAccessor, username, callback));
    }

    /** The field has edit restrictions that do not list the user (Confluence administrators pass when adminsPass). */
    public static boolean isEditRestricted(RegEntryDef def, PermissionManager permissionManager, UserAccessor userAccessor, String username,
                                           OnRestrictionCallback callback, boolean adminsPass) {
        if (def == null || !def.hasEditRestrictions()) {
            return false;
        }
        if (adminsPass && username != null && permissionManager != null && permissionManager.isConfluenceAdministrator(userAccessor.getUserByName(username))) {
            return false;
        }
        return !isListed(def.getEditRestrictions(), userAccessor, username, callback);
    }

    /** As isWithSuperRights above, for the current user. */
    public static boolean isWithSuperRights(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
        if (userServiceContext == null || userServiceContext.getStorageManager() == null) {
            return false;
        }
        return isWithSuperRights(page, formName, userServiceContext.getXhtmlUtils(), null, userServiceContext.getStorageManager().getUserAccessor(),
                AuthenticatedUserThreadLocal.getUsername(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    /** The current user (anonymous included) may view the form's page. */
    public static boolean isWithViewRights(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
        PermissionManager permissionManager = userServiceContext == null || userServiceContext.getStorageManager() == null ? null
                : userServiceContext.getStorageManager().getPermissionManager();
        return page != null && permissionManager != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    public static void applyRestrictionsOnFields(List<RegEntryDef> defs, PermissionManager permissionManager, UserAccessor userAccessor, String username) {
        applyRestrictionsOnFields(defs, permissionManager, userAccessor, username, null);
    }

    public static boolean isEditRestricted(RegEntryDef def, PermissionManager permissionManager, UserAccessor userAccessor, String username) {
        return isEditRestricted(def, permissionManager, userAccessor, username, null);
    }

    /** As the form's field macro decides: Confluence administrators pass. */
    public static boolean isEditRestricted(RegEntryDef def, PermissionManager permissionManager, UserAccessor userAccessor, String username,
                                           OnRestrictionCallback callback) {
        return isEditRestricted(def, permissionManager, userAccessor, username, callback, true);
    }

    /** The body of the confiform macro of the named form; null when there is none. */
    public static String getRegFormBody(List<MacroDefinition> forms, String formName) {
        for (MacroDefinition form : forms) {
            if (formName != null && formName.equals(getParameter(form, "formName"))) {
                return form.getBodyText();
            }
        }
        return null;
    }

    /** The macros of that name in the body (none for no body); a body that cannot be read is logged and gives none. */
    private static List<MacroDefinition> findInBody(String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                    Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) {
        try {
            return body == null ? new ArrayList<>() : findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        } catch (XhtmlException e) {
            ConfiLogger.log("Macros " + macroName + " could not be read: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** The IFTTT rules (confiform-ifttt macros) in the body of the named form's confiform macro, in their order. */
    public static List<IFTTTRule> findIFTTTs(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils,
                                             Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) {
        String formBody = getRegFormBody(findInBody(ConfiFormMacro.MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext), formName);
        List<IFTTTRule> rules = new ArrayList<>();
        for (MacroDefinition macro : findInBody("confiform-ifttt", formBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext)) {
            Map<String, String> p = macro.getParameters();
            IFTTTRule rule = new IFTTTRule(p.get("action"), p.get("event"), p.get("who"), p.get("title"), macro.getBodyText(), p.get("condition"), p.get("extras"),
                    p.get("additionalExtras"), Boolean.parseBoolean(p.get("extraContext")), Boolean.parseBoolean(p.get("extraContext2")),
                    Boolean.parseBoolean(p.get("extraContext3")), Boolean.parseBoolean(p.get("silent")), p.get("additionalContext"), p.get("resultName"));
            rule.setFormName(formName);
            rules.add(rule);
        }
        return rules;
    }

    /** The field rules in the body of the named form's confiform macro (see below). */
    public static List<ConfiFormFieldRules> findFieldRules(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils, boolean withPseudoRules,
                                                           List<RegEntryDef> defs, boolean serverSide, Map<String, UserMacroConfig> userMacroLibraryMacros,
                                                           UserServiceContext userServiceContext) {
        String formBody = getRegFormBody(findInBody(ConfiFormMacro.MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext), formName);
        return findFieldRules(conversionContext, formBody, xhtmlUtils, withPseudoRules, defs, serverSide, userMacroLibraryMacros, userServiceContext);
    }

    /**
     * The field rules (confiform-field-definition-rules macros) in the body, in their order; withPseudoRules adds one handler-only
     * rule per field; serverSide drops the rules that run on a user's action only (there is none on the server).
     */
    public static List<ConfiFormFieldRules> findFieldRules(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, boolean withPseudoRules,
                                                           List<RegEntryDef> defs, boolean serverSide, Map<String, UserMacroConfig> userMacroLibraryMacros,
                                                           UserServiceContext userServiceContext) {
        List<ConfiFormFieldRules> rules = new ArrayList<>();
        for (MacroDefinition macro : findInBody("confiform-field-definition-rules", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext)) {
            rules.add(ConfiFormFieldRules.fromParameters(new HashMap<>(macro.getParameters()), defs));
        }
        if (withPseudoRules) {
            for (RegEntryDef def : defs) {
                rules.add(ConfiFormFieldRules.createPseudoRule(def));
            }
        }
        if (serverSide) {
            ConfiFormFieldRules.removeUserActionOnly(rules);
        }
        return rules;
    }

    /** Removes the fields whose view restrictions do not list the user (Confluence administrators keep them when adminsPass); readOnlyIfEditRestricted: also marks read-only the fields the user may not edit. */
    public static void applyRestrictionsOnFields(List<RegEntryDef> defs, PermissionManager permissionManager, UserAccessor userAccessor, String username,
                                                 boolean adminsPass, OnRestrictionCallback callback, boolean readOnlyIfEditRestricted) {
        if (!(adminsPass && username != null && permissionManager != null && permissionManager.isConfluenceAdministrator(userAccessor.getUserByName(username)))) {
            applyRestrictionsOnFields(defs, permissionManager, userAccessor, username, callback);
        }
        if (readOnlyIfEditRestricted) {
            applyEditRestrictionsOnFields(defs, userAccessor, username, adminsPass, callback);
        }
    }

    /** Marks read-only the fields whose edit restrictions do not list the user (super users pass when adminsPass). */
    public static void applyEditRestrictionsOnFields(List<RegEntryDef> defs, UserAccessor userAccessor, String username, boolean adminsPass, OnRestrictionCallback callback) {
        boolean superUser = adminsPass && username != null && userAccessor != null && userAccessor.isSuperUser(userAccessor.getUserByName(username));
        for (RegEntryDef def : defs) {
            if (!superUser && def.hasEditRestrictions() && !isListed(def.getEditRestrictions(), userAccessor, username, callback)) {
                def.setReadOnly(true);
            }
        }
    }

    /** The definitions of the entries' own fields (id, creator, owner, creation time, record id). */
    public static List<RegEntryDef> getSystemRegEntryDefs(UserServiceContext userServiceContext) {
        List<RegEntryDef> defs = new ArrayList<>();
        for (String name : com.calnetor.confluence.plugins.confiforms.model.RegEntry.getAllStandardFields()) {
            RegEntryDef def = RegEntryDef.fromSystemDefinition(name, userServiceContext, true);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    /** The field macros ("confiform-field") in the storage format, as the fields they show. */
    public static List<com.calnetor.confluence.plugins.confiforms.model.ConfiFormField> findFields(ConversionContext conversionContext, String body,
                                                                                                  UserServiceContext userServiceContext) throws XhtmlException {
        List<com.calnetor.confluence.plugins.confiforms.model.ConfiFormField> fields = new ArrayList<>();
        for (MacroDefinition definition : findMacroDefinitions("confiform-field", body, userServiceContext.getXhtmlUtils(), conversionContext,
                userServiceContext.getUserMacroLibraryMacros(), userServiceContext)) {
            Map<String, String> p = definition.getParameters();
            fields.add(new com.calnetor.confluence.plugins.confiforms.model.ConfiFormField(p.get("fieldName"), p.get("css"), Boolean.parseBoolean(p.get("hideIfEmpty")),
                    p.get("overrideFormat"), p.get("filter"), p.get("messageToShowWhenEmpty"), null, p.get("hideIfMatches"),
                    Boolean.parseBoolean(p.get("reverse")), Boolean.parseBoolean(p.get("withTooltip"))));
        }
        return fields;
    }

    /** The signature of a macro of a form: of the form, the macro's name, its parameters and its body. */
    public static String createMacroBodyHash(String formName, Map<String, String> parameters, String macroName, String body, XhtmlContent xhtmlUtils,
                                             ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext) {
        return signature(GeneralUtils.unnullify(formName) + "|" + macroName + "|" + signature(parameters) + "|" + GeneralUtils.unnullify(body));
    }
}
