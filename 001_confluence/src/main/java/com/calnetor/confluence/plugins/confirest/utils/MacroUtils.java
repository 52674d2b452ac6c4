/*
 * Finds Confluence macros in storage-format XHTML and turns them into form field descriptors, page
 * properties or rebuilt macro markup; it also holds helpers for restriction checks, MD5-based
 * identifiers and selector strings. The macro search runs through
 * XhtmlContent.handleMacroDefinitions with a handler that adds matching macros to a list the
 * caller supplies, and it can recurse into their bodies. getMacroDefinitions, both findFields
 * overloads and findPageProperties are built on that search. All members are static and share no
 * state.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.user.Group;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.ParserException;

public class MacroUtils {
    /**
     * Keys read from each confidoc-field macro to fill the seven ConfiDocField constructor
     * arguments.
     */
    public static final String CONFIDOC_FIELD_NAME_PARAM = "name";
    public static final String CONFIDOC_FIELD_LABEL_PARAM = "label";
    public static final String CONFIDOC_FIELD_CSS_PARAM = "css";
    public static final String CONFIDOC_FIELD_TYPE_PARAM = "type";
    public static final String CONFIDOC_FIELD_INFORMAT_PARAM = "inputFormat";
    public static final String CONFIDOC_FIELD_OUTFORMAT_PARAM = "outputFormat";
    public static final String CONFIDOC_FIELD_ELEMENTID_PARAM = "elementId";
    /**
     * Type given to a field that stands for a whole view macro rather than a single value.
     */
    public static final String TYPE_CD_VIEW = "cd_view";

    /**
     * The single MacroDef is marked withBody, so macros called macroName that sit inside the body
     * of another matching macro are collected too.
     */
    public static List<MacroDefinition> getMacroDefinitions(final String macroName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext) throws XhtmlException {
        final List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        MacroUtils.findMacroDefinitions(Collections.nCopies(1, new MacroDef(macroName, true)), body, xhtmlUtils, conversionContext, macroDefinitions);
        return macroDefinitions;
    }

    /**
     * Creates one field per name from data.asFields(). Any exception is swallowed and the fields
     * built so far are returned, which is none if asFields itself fails, so failure looks the same
     * as having no properties.
     */
    public static List<ConfiDocField> autoDiscoverFields(final ConfiDocData data) {
        List<ConfiDocField> fields = new ArrayList<ConfiDocField>();

        try {
            Set<String> props = data.asFields();
            for (String prop : props) {
                fields.add(new ConfiDocField(prop));
            }
        } catch (Exception e) {
        }
        return fields;
    }

    /**
     * withBody decides whether a matching macro's body text is searched again for further matches.
     */
    private static class MacroDef {
        String name;

        boolean withBody;

        MacroDef(String name, boolean withBody) {
            this.name = name;
            this.withBody = withBody;
        }

        public String getName() {
            return name;
        }

        public boolean isWithBody() {
            return withBody;
        }
    }

    /**
     * The handler adds each macro whose name is in macroDefs to macroDefinitions. If that macro
     * has a body and its MacroDef allows it, the method recurses on getBodyText() with the same
     * list, so a parent is always added before its nested matches.
     */
    private static void findMacroDefinitions(final Collection<MacroDef> macroDefs, String body, final XhtmlContent xhtmlUtils,
                                             final ConversionContext conversionContext, final List<MacroDefinition> macroDefinitions) throws XhtmlException {
        xhtmlUtils.handleMacroDefinitions(body, conversionContext, new MacroDefinitionHandler() {
            public void handle(MacroDefinition macroDefinition) {
                final MacroDef macroDef = findMacroDef(macroDefinition, macroDefs);
                if (macroDef != null) {
                    macroDefinitions.add(macroDefinition);
                    if (macroDefinition.hasBody() && macroDef.isWithBody()) {
                        try {
                            // A parse failure in a nested body is dropped, so the macros already
                            // collected stay in the list and the outer handler keeps going.
                            findMacroDefinitions(macroDefs, macroDefinition.getBodyText(), xhtmlUtils, conversionContext, macroDefinitions);
                        } catch (XhtmlException ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear, case-sensitive search by name; null means the macro is not wanted.
     */
    private static MacroDef findMacroDef(final MacroDefinition macroDefinition, final Collection<MacroDef> macroDefs) {
        for (MacroDef macroDef : macroDefs) {
            if (macroDef.getName().equals(macroDefinition.getName())) {
                return macroDef;
            }
        }
        return null;
    }

    /**
     * With withInnerVews, this collects confidoc-field macros plus the list, table, card and plain
     * view macros, and searches none of their bodies. Otherwise it delegates to the overload
     * below, which finds only confidoc-field macros but does descend into their bodies.
     */
    public static List<ConfiDocField> findFields(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, boolean withInnerVews) throws XhtmlException {
        if (withInnerVews) {
            List<ConfiDocField> fields = new ArrayList<ConfiDocField>();
            List<MacroDef> macroDefs = new ArrayList<MacroDef>();
            macroDefs.add(new MacroDef("confidoc-field", false));
            macroDefs.add(new MacroDef("confidoc-list", false));
            macroDefs.add(new MacroDef("confidoc-table", false));
            macroDefs.add(new MacroDef("confidoc-card", false));
            macroDefs.add(new MacroDef("confidoc-plain", false));
            List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
            findMacroDefinitions(macroDefs, body, xhtmlUtils, conversionContext, macroDefinitions);
            for (MacroDefinition definition : macroDefinitions) {
                if ("confidoc-field".equals(definition.getName())) {
                    fields.add(new ConfiDocField(
                            getParameter(definition, CONFIDOC_FIELD_NAME_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_LABEL_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_TYPE_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_INFORMAT_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_OUTFORMAT_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_CSS_PARAM),
                            getParameter(definition, CONFIDOC_FIELD_ELEMENTID_PARAM)));
                } else {
                    // A view macro becomes a pseudo-field whose name is the macro rebuilt as
                    // XHTML. A blank or missing title turns into a single space, so the label is
                    // never empty.
                    String label = getParameter(definition, "title");
                    if (StringUtils.isBlank(label)) {
                        label = " ";
                    }
                    fields.add(new ConfiDocField(toMacroXhtml(definition), label, TYPE_CD_VIEW, "", "", "", ""));
                }
            }
            return fields;
        }

        return findFields(conversionContext, body, xhtmlUtils);
    }

    /**
     * Gives null for a parameter the macro lacks, and that null is passed straight into
     * ConfiDocField.
     */
    public static String getParameter(MacroDefinition def, String paramName) {
        return def.getParameters().get(paramName);
    }

    public static List<ConfiDocField> findFields(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = getMacroDefinitions("confidoc-field", body, xhtmlUtils, conversionContext);
        List<ConfiDocField> fields = new ArrayList<ConfiDocField>();
        for (MacroDefinition definition : macroDefinitions) {
            fields.add(new ConfiDocField(
                    getParameter(definition, CONFIDOC_FIELD_NAME_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_LABEL_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_TYPE_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_INFORMAT_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_OUTFORMAT_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_CSS_PARAM),
                    getParameter(definition, CONFIDOC_FIELD_ELEMENTID_PARAM)));
        }
        return fields;
    }

    /**
     * The result does not repeat: a random UUID is put in front of value before the MD5 digest, so
     * two calls with the same value give different hex strings. If MD5 is unavailable, it returns
     * value with its non-word characters removed, or an empty string for null.
     */
    public static String hash(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update((UUID.randomUUID().toString() + value).getBytes(Charset.forName("UTF8")));
            final byte[] resultByte = messageDigest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (NoSuchAlgorithmException ex) {
            return value == null ? "" : value.replaceAll("\\W", "");
        }
    }

    /**
     * Unlike hash, the result is deterministic: the same value always gives the same MD5 hex
     * string.
     */
    public static String signature(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(value.getBytes(Charset.forName("UTF8")));
            final byte[] resultByte = messageDigest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (NoSuchAlgorithmException ex) {
            return value == null ? "" : value.replaceAll("\\W", "");
        }
    }

    /**
     * Parameter values are XML-escaped, but the macro name and parameter keys are written as they
     * are. The body is wrapped in ac:rich-text-body only when it is not blank.
     */
    public static String toMacroXhtml(MacroDefinition definition) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ac:macro ac:name=\"").append(definition.getName()).append("\">");
        Map<String, String> parameters = definition.getParameters();
        for (Map.Entry<String, String> nameValue : parameters.entrySet()) {
            // One reserved parameter key is left out of the rebuilt markup.
            if (!"\u003a = | RAW | = \u003a".equals(nameValue.getKey())) {
                sb.append("<ac:parameter ac:name=\"").append(nameValue.getKey()).append("\">").append(StringEscapeUtils.escapeXml(nameValue.getValue())).append("</ac:parameter>");
            }
        }
        if (StringUtils.isNotBlank(definition.getBodyText())) {
            sb.append("<ac:rich-text-body>").append(definition.getBodyText()).append("</ac:rich-text-body>");
        }
        sb.append("</ac:macro>");
        return sb.toString();
    }

    public static String convertStorageToView(XhtmlContent xhtmlUtils, String body, ConversionContext dcc) throws Exception {
        StringBuilder prepared = prepareTheStorage(body);

        return xhtmlUtils.convertStorageToView(prepared.toString(), dcc);
    }

    /**
     * Copies body but drops each talk-marker attribute, from its leading space up to its closing
     * quote. For example, <p talk-marker="7">hi</p> becomes <p>hi</p>. A null body gives an empty
     * builder.
     */
    public static StringBuilder prepareTheStorage(String body) {
        StringBuilder sb = new StringBuilder();
        if (body != null) {
            int pos;
            int start = 0;
            while ((pos = body.indexOf(" talk-marker=\"", start)) > -1) {
                sb.append(body.substring(start, pos));
                int end = body.indexOf("\">", pos + " talk-marker=\"".length());
                // If no closing quote-and-bracket follows the marker, the loop stops and the rest
                // of the text, marker included, is copied unchanged.
                if (end < 0) {
                    start = pos;
                    break;
                }
                // end points at the closing quote, so resuming at end + 1 keeps the '>'.
                start = end + 1;
            }
            if (start < body.length()) {
                sb.append(body.substring(start));
            }
        }
        return sb;
    }

    /**
     * Gives false (not restricted) when restrictions is blank or the thread's authenticated user
     * has administrative access; that check does not look at remoteUser. Otherwise, a null
     * remoteUser is restricted. Any trimmed comma-separated entry that equals remoteUser or one of
     * that user's group names lifts the restriction. Example: "alice, editors" with user bob in
     * group editors gives false.
     */
    public static boolean isRestricted(UserAccessor userAccessor, PermissionManager permissionManager,
                                       final String restrictions, final String remoteUser) {
        if (StringUtils.isNotBlank(restrictions) && !isHasAdministrativeAccess(userAccessor, permissionManager)) {
            if (remoteUser != null) {
                String[] values = restrictions.split(",");
                List<String> userGroups = userAccessor.getGroupNamesForUserName(remoteUser);
                for (String value : values) {
                    if (value.trim().equals(remoteUser)) {
                        return false;
                    }
                    for (String group : userGroups) {
                        if (value.trim().equals(group)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the current user is a Confluence administrator or a super user.
     */
    public static boolean isHasAdministrativeAccess(UserAccessor userAccessor, PermissionManager permissionManager) {
        // Anonymous requests have no username, so they are refused before the user object is
        // fetched.
        if (StringUtils.isEmpty(AuthenticatedUserThreadLocal.getUsername())) {
            return false;
        }
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return (permissionManager.isConfluenceAdministrator(user) || userAccessor.isSuperUser(user));
    }

    /**
     * Every configured name must be satisfied. A name that resolves to a group needs remoteUser to
     * be a member; any other name must equal remoteUser exactly. The first unmet name denies
     * access. With no restrictions, everyone is permitted.
     */
    public static boolean isPermitted(ConfiDocGlobals g, UserAccessor userAccessor, String remoteUser) {
        if (g.hasRestrictions()) {
            if (StringUtils.isBlank(remoteUser))
                return false;
            String[] names = g.getRestrictionsSet();

            for (String name : names) {
                boolean permitted = false;
                final Group group = userAccessor.getGroup(name);
                if (group == null) {
                    if (name.equals(remoteUser)) {
                        permitted = true;
                    }
                } else if (userAccessor.hasMembership(group.getName(), remoteUser)) {
                    permitted = true;
                }
                if (!permitted) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A non-blank elementId is escaped for JavaScript and used as the hash. Otherwise serviceId
     * plus a random int is hashed, so the result changes on each call.
     */
    public static String getFormHash(final String serviceId, final String elementId) {
        return StringUtils.isNotBlank(elementId) ? StringEscapeUtils.escapeJavaScript(elementId) : hash(serviceId + new Random().nextInt());
    }

    /**
     * Turns "div class='x'" into "div/class/x": the text before the first space, the attribute
     * name, then its value with quotes removed. A root without spaces comes back trimmed. For a
     * value such as a=b, only the text between the first and second '=' is kept.
     */
    public static String prepareRoot(String root) {
        String selector = "";
        root = root.trim();
        int spacePos = root.indexOf(" ");
        if (spacePos == -1) {
            return root;
        }
        selector = root.substring(0, spacePos) + "/";
        String rest = root.substring(spacePos);
        if (StringUtils.isNotBlank(rest)) {
            String[] attribute = rest.split("=");
            if (attribute.length > 0) {
                selector += attribute[0].trim() + "/";
            }
            if (attribute.length > 1) {
                selector += attribute[1].replaceAll("\"", "").replaceAll("'", "");
            }
        }
        return selector;
    }

    /**
     * The body is stored as storage-format markup, unlike createPlainTextMacroDefinition, which
     * keeps it as plain text.
     */
    public static MacroDefinition createRichTextMacroDefinition(String macroName, String macroBody, Object inlineBody, Map<String, String> params) {
        return MacroDefinition.builder()
                .withName(macroName)
                .withMacroBody(RichTextMacroBody.withStorage(Streamables.from(macroBody)))
                .withParameters(params)
                .build();
    }

    public static MacroDefinition createPlainTextMacroDefinition(String macroName, String macroBody, Object inlineBody, Map<String, String> params) {
        return MacroDefinition.builder()
                .withName(macroName)
                .withMacroBody(new PlainTextMacroBody(macroBody))
                .withParameters(params)
                .build();
    }

    /**
     * For each details macro, including nested ones, the body is read from its storage stream,
     * with getBodyText() used if writing the stream throws. Rows from all of them go into one
     * list.
     */
    public static List<PageProperty> findPageProperties(String body, XhtmlContent xhtmlContent, ConversionContext conversionContext) throws XhtmlException, ParserException {
        List<PageProperty> pageProperties = new ArrayList<PageProperty>();

        List<MacroDefinition> pagePropertiesMacros = getMacroDefinitions("details", body, xhtmlContent, conversionContext);
        for (MacroDefinition macroDefinition : pagePropertiesMacros) {
            String bodyText;
            try {
                StringWriter writer = new StringWriter();
                macroDefinition.getStorageBodyStream().writeTo(writer);
                bodyText = writer.toString();
            } catch (Exception ex) {
                bodyText = macroDefinition.getBodyText();
            }
            extractPageProperties(pageProperties, bodyText);
        }
        return pageProperties;
    }

    /**
     * Each tr becomes a property. If it has a th, the key is the first header's text and the value
     * is the first td's text, or empty. With two or more td cells, the second cell keeps its inner
     * HTML when PageProperty.isWithMacro accepts it, and otherwise gives plain text. A row with a
     * single td and no th is skipped.
     */
    public static void extractPageProperties(List<PageProperty> pageProperties, String bodyText) throws ParserException {
        long start = System.currentTimeMillis();
        List<TagNode> tableRows = HtmlParser.extractRawNodesByName(bodyText, "tr");
        for (TagNode tagNode : tableRows) {
            TableRow row = (TableRow) tagNode;
            if (row.getHeaderCount() > 0) {
                String value = row.getColumnCount() > 0 ? row.getColumns()[0].toPlainTextString() : "";
                pageProperties.add(new PageProperty(row.getHeaders()[0].toPlainTextString(), value));
            } else if (row.getColumnCount() > 1) {
                TableColumn valueColumn = row.getColumns()[1];
                String value = valueColumn.getChildrenHTML();
                if (!PageProperty.isWithMacro(value)) {
                    value = valueColumn.toPlainTextString();
                }
                pageProperties.add(new PageProperty(row.getColumns()[0].toPlainTextString(), value));
            }
        }
        ConfiDocLogger.log("Page properties has been extracted in " + (System.currentTimeMillis() - start) + " ms");
    }

}
