/*
 * Resolves template expressions against values: it splits dotted field paths, applies named text,
 * date, number, link, list and lookup functions, and replaces [entry.<field>] references inside
 * text. getProperty splits a path with FieldProperty, applies the root segment as a function or as
 * a bean property, then recurses on the rest, so functions chain from left to right.
 * applyContextDataVars finds each reference with the findClosing bracket matcher and asks
 * FieldViewer for the value. Several functions (evaluate, add, append, join, asLink) substitute
 * references against the current value, so the two paths call each other. A RegEntryHelperLoader
 * supplies every Confluence manager the functions use.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.datetime.FriendlyDateFormatter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.Message;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confirest.utils.cache.ConfiLocalCache;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.htmlparser.util.ParserException;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Every member is static apart from the nested FieldProperty's instance methods, so nothing is
 * kept between calls except the page-properties cache that getProperty reads through
 * ConfiLocalCache.
 */
public class ValueFinder {

    /**
     * The constants below are the function words that may appear as path segments; many take a
     * parenthesized argument, as in formatDate(dd.MM.yyyy), and getProperty matches them against
     * the root segment of the remaining path.
     */
    public static final String CFUNC_LOWER = "lowerCase";

    public static final String CFUNC_UPPER = "upperCase";

    public static final String CFUNC_URLENCODE = "urlencode";

    public static final String CFUNC_ESCAPE_XML = "escapeXML";

    public static final String CFUNC_ESCAPE_JS = "escapeJavaScript";

    public static final String CFUNC_ESCAPE_SQL = "escapeSQL";

    public static final String CFUNC_ESCAPE = "escape";

    public static final String CFUNC_UNESCAPE = "unescape";

    public static final String CFUNC_FORMAT_DATE = "formatDate";

    public static final String CFUNC_AS_ENTRY_REF = "asEntryRef";

    public static final String CFUNC_AS_PAGE = "asPage";

    public static final String CFUNC_FORMAT_CURRENCY = "formatCurrency";

    public static final String CFUNC_FORMAT_NUMBER = "formatNumber";

    public static final String CFUNC_FORMAT_LINKS = "formatLinks";

    public static final String CFUNC_JIRA_DATE = "jiraDate";

    public static final String CFUNC_FRIENDLY_DATE = "friendlyDate";

    public static final String CFUNC_AC_LINK = "acLink";

    public static final String CFUNC_ACCENT_CHARACTERS = "replaceAccents";

    public static final String CFUNC_REPLACE_WITH = "replaceWith";

    public static final String CFUNC_AS_LINK = "asLink";

    public static final String CFUNC_AC_LINK_MACRO = "acLinkMacro";

    public static final String CFUNC_AC_USER_LINK = "asUserLink";

    public static final String CFUNC_AC_USER_PROFILE_LINK = "asUserProfileLink";

    public static final String CFUNC_AC_USER_LINK_MACRO = "asUserLinkMacro";

    public static final String CFUNC_URL_LINK = "urlLink";

    public static final String CFUNC_JIRA_DATE_TIME = "jiraDateTime";

    public static final String CFUNC_ESCAPE_JSON = "escapeJSON";

    public static final String CFUNC_REPLACE_CRLFWITH_BR = "replaceCRLFWithBR";

    public static final String CFUNC_TRIM_ALL_SPACES = "trimAllSpaces";

    public static final String CFUNC_CAMELCASE = "camelCase";

    public static final String CFUNC_CAMELCASE_AND_TRIM = "camelCaseAndTrim";

    public static final String CFUNC_ADD_CRLF = "addCRLF";

    public static final String CFUNC_ADD_CRLF_HTML = "addCRLFHtml";

    public static final String CFUNC_TRUNC = "trunc";

    public static final String CFUNC_TRIM = "trim";

    public static final String CFUNC_BASE64 = "base64";

    public static final String CFUNC_AS_JSON = "asJSON";

    public static final String CFUNC_AS_USERPROFILE = "asUserProfile";

    public static final String CFUNC_EVALUATE = "evaluate";

    public static final String CFUNC_ADD = "add";

    public static final String CFUNC_MULTIPLY = "multiply";

    public static final String CFUNC_DIVIDE = "divide";

    public static final String CFUNC_APPEND = "append";

    public static final String CFUNC_PREPEND = "prepend";

    public static final String CFUNC_SPLIT = "split";

    public static final String CFUNC_IN_SECURITYGROUP = "userInSecurityGroup";

    public static final String CFUNC_SECURITYGROUP_HAS = "securityGroupHas";

    public static final String CFUNC_EQUALS = "equals";

    public static final String CFUNC_NOTEQUALS = "notEquals";

    public static final String CFUNC_PARSE_DATE = "parseDate";

    public static final String CFUNC_CLEAN_HTML = "cleanHtml";

    public static final String CFUNC_EXTRACT_HTML = "extractHtml";

    public static final String CFUNC_PAGE_PROPERTIES = "pageProperties";

    public static final String CFUNC_CONFIDOC_GLOBALS = "confiDocGlobals";

    /**
     * The CO_ prefixed names work on collections as well as single values; getProperty handles
     * them last, and they return directly instead of falling through to the generic property
     * lookup.
     */
    public static final String CO_AS_LENGTH = "asLength";

    public static final String CO_GET_ITEM = "get";

    public static final String CO_AS_ARRAY = "asArray";

    public static final String CO_AS_ARRAY_OF_KVPAIRS = "asArrayOfKVPairs";

    public static final String CFUNC_ASLIST = "asList";

    /**
     * This has the same text as CO_AS_ARRAY, so both names reach the asArray(...) branch in
     * getProperty and take up one entry in the set below.
     */
    public static final String CFUNC_ASARRAY = "asArray";

    public static final String CO_JOIN = "join";

    /**
     * The set that isFunction scans. Because matching is by prefix, names absent from it still
     * count when they begin with a listed word; for example acLinkMacro matches through acLink.
     * Duplicate texts collapse into one entry.
     */
    private static final Set<String> customFunctions = new LinkedHashSet<>(
        Arrays.<String>asList(CFUNC_URLENCODE, CFUNC_LOWER, CFUNC_UPPER, CFUNC_ESCAPE_XML, CFUNC_ESCAPE_JS, CFUNC_ESCAPE_SQL,
            CFUNC_ESCAPE, CFUNC_UNESCAPE, CFUNC_FORMAT_DATE, CFUNC_PARSE_DATE, CFUNC_CLEAN_HTML, CFUNC_EXTRACT_HTML, CFUNC_AS_ENTRY_REF,
            CFUNC_AS_PAGE, CFUNC_FORMAT_CURRENCY, CFUNC_FORMAT_NUMBER, CFUNC_FORMAT_LINKS, CFUNC_JIRA_DATE, CFUNC_AC_LINK,
            CFUNC_ACCENT_CHARACTERS, CFUNC_REPLACE_WITH, CFUNC_AS_LINK, CFUNC_AC_USER_PROFILE_LINK, CFUNC_AC_USER_LINK,
            CFUNC_AC_USER_LINK_MACRO, CFUNC_URL_LINK, CFUNC_JIRA_DATE_TIME, CFUNC_ESCAPE_JSON, CFUNC_REPLACE_CRLFWITH_BR,
            CFUNC_TRIM_ALL_SPACES, CFUNC_CAMELCASE, CFUNC_CAMELCASE_AND_TRIM, CFUNC_ADD_CRLF, CFUNC_ADD_CRLF_HTML, CFUNC_FRIENDLY_DATE,
            CFUNC_TRUNC, CFUNC_TRIM, CFUNC_BASE64, CFUNC_AS_JSON, CFUNC_AS_USERPROFILE, CFUNC_EVALUATE, CFUNC_ADD, CFUNC_MULTIPLY,
            CFUNC_DIVIDE, CFUNC_APPEND, CFUNC_PREPEND, CO_AS_LENGTH, CFUNC_SPLIT, CFUNC_IN_SECURITYGROUP,
            CFUNC_SECURITYGROUP_HAS, CFUNC_EQUALS, CFUNC_NOTEQUALS, CFUNC_ASLIST, CFUNC_ASARRAY, CO_GET_ITEM, CO_AS_ARRAY,
            CO_AS_ARRAY_OF_KVPAIRS, CFUNC_PAGE_PROPERTIES, CFUNC_CONFIDOC_GLOBALS, CO_JOIN));

    /**
     * Returns true when the name begins with any function word, so arguments are ignored:
     * "formatDate(dd.MM)" and "trunc(5)" both match. A null name gives false.
     */
    public static boolean isFunction(String fieldName) {
        if (fieldName != null) {
            for (String func : customFunctions) {
                if (fieldName.startsWith(func)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when FieldProperty finds both a root and a non-blank remainder, e.g. "owner.name"
     * gives true. "formatDate(dd.MM)" gives false because its dot sits inside the parentheses.
     */
    public static boolean isComplexFieldName(String fieldName) {
        return fieldName != null && new FieldProperty(fieldName).isComplex();
    }

    /**
     * Checks only complex names, and only the text after the last dot: "owner.upperCase" gives
     * true, "owner.name" gives false, and a single segment such as "upperCase" gives false.
     */
    public static boolean isFieldWithFunction(String fieldName) {
        if (fieldName != null) {
            boolean isComplexField = isComplexFieldName(fieldName);
            if (isComplexField) {
                fieldName = fieldName.trim();
                int pos = fieldName.lastIndexOf(".");
                // Everything after the last dot; when no dot is present pos is -1 and the whole
                // trimmed name is used.
                String lastFieldPart = fieldName.substring(pos + 1);
                for (String func : customFunctions) {
                    if (lastFieldPart.startsWith(func)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wraps a single field in a one-element list, or uses an empty list for null, so every
     * reference resolves through the list overload.
     */
    public static String applyContextDataVars(String content, Object entry, ConfiDocField field, RegEntryHelperLoader loader) {
        return applyContextDataVars(content, entry, field == null ? Collections.<ConfiDocField>emptyList() : Collections.nCopies(1,
            field), loader);
    }

    /**
     * Replaces each [entry.<field>] reference with the field's plain value and copies the text in
     * between unchanged. For "Hi [entry.name]!" the reference starts at 3, findClosing returns 14,
     * the name is "name", and the result is "Hi " + value + "!". Blank content yields "".
     */
    public static String applyContextDataVars(String content, Object entry, List<ConfiDocField> fields, RegEntryHelperLoader loader) {
        StringBuilder prepared = new StringBuilder();
        if (StringUtils.isNotBlank(content)) {
            int start = 0;
            int pos;
            // When a reference has no closing bracket, the loop stops and the code after it copies
            // the remaining text, including the unfinished reference, literally.
            while ((pos = content.indexOf("[entry.", start)) > -1) {
                int endPos = findClosing(content, pos, "[entry.".charAt(0), "]".charAt(0));
                if (endPos == -1) {
                    break;
                }
                prepared.append(content, start, pos);
                // The name can carry a function chain, e.g. "date.formatDate(dd.MM)", which
                // FieldViewer resolves with the matching field.
                String fieldName = content.substring(pos + "[entry.".length(), endPos);
                // A name missing from the supplied fields still resolves, through a placeholder
                // field that findField builds.
                ConfiDocField field = findField(fieldName, fields);

                String v = FieldViewer.getPlainValue(field, entry, loader);
                // A null value becomes an empty string, so a missing field leaves nothing behind
                // rather than the text "null".
                prepared.append(v == null ? "" : v);

                // Resumes after the closing bracket; start is also what decides how much trailing
                // text remains to copy.
                start = endPos + 1;
            }
            if (start < content.length()) {
                prepared.append(content.substring(start));
            }
        }
        return prepared.toString();
    }

    /**
     * Finds the closing bracket that matches the one at startingBracketPos. It skips closings that
     * fall inside an open function argument, inside a nested entry reference or inside a nested
     * bracket; each skip searches again from the next character. Returns -1 when no closing is
     * left.
     */
    private static int findClosing(String fieldName, int startingBracketPos, char opening, char closing) {
        int closingBracketPos = fieldName.indexOf(closing, startingBracketPos);
        // The first closing lies inside a "(" that has no ")" yet, as in a bracket passed as a
        // function argument, so this closing cannot end the reference.
        if (hasUnclosedFunctionExpression(fieldName, startingBracketPos, closingBracketPos)) {
            int openingsCount = countChars(fieldName, startingBracketPos, closingBracketPos, opening);
            // With k openings inside the span, k-1 further closings are consumed one by one, and
            // the last one found is the match; a -1 stops the loop early.
            if (openingsCount > 1) {
                for (int i = 0; i < openingsCount - 1 && closingBracketPos > -1; i++) {
                    closingBracketPos = findClosing(fieldName, closingBracketPos + 1, opening, closing);
                }
                return closingBracketPos;
            } else {
                return findClosing(fieldName, closingBracketPos + 1, opening, closing);
            }
        } else if (hasEntryRefExpression(fieldName, startingBracketPos, closingBracketPos, opening, closing)) {
            return findClosing(fieldName, closingBracketPos + 1, opening, closing);
        } else {
            int nextOpeningBracket = fieldName.indexOf(opening, startingBracketPos + 1);
            // A nested opening before the closing, with no comma between them and not inside a
            // function's parentheses, is treated as a nested index such as [dictItem.<field>], and
            // its closing is skipped.
            if (nextOpeningBracket > -1 && nextOpeningBracket < closingBracketPos && !fieldName.substring(nextOpeningBracket,
                closingBracketPos).contains(",") && !isFunctionArgument(fieldName, nextOpeningBracket)) {
                // in case of nested brackets [dictItem.<field>]
                return findClosing(fieldName, closingBracketPos + 1, opening, closing);
            }
        }
        return closingBracketPos;
    }

    /**
     * Counts occurrences of one character between the two positions, end exclusive.
     */
    private static int countChars(String fieldName, int startingBracketPos, int closingBracketPos, char charToCount) {
        return StringUtils.countMatches(fieldName.substring(startingBracketPos, closingBracketPos), String.valueOf(charToCount));
    }

    /**
     * True when the position lies between the nearest "(" before it and the first ")" after it,
     * i.e. inside a function's argument list; if either parenthesis is missing the result is
     * false.
     */
    private static boolean isFunctionArgument(String fieldName, int nextOpeningBracket) {
        int functionArgStartPost = fieldName.lastIndexOf("(", nextOpeningBracket);
        int functionArgEndPos = fieldName.indexOf(")", nextOpeningBracket);
        return !(functionArgStartPost == -1 || functionArgEndPos == -1) && functionArgStartPost < nextOpeningBracket && nextOpeningBracket < functionArgEndPos;

    }

    /**
     * Reports whether the text between the brackets holds another opening bracket and a closing
     * character can be found afterwards. Missing or inverted positions, and an empty span, give
     * false.
     */
    private static boolean hasEntryRefExpression(String fieldName, int startingBracketPos, int closingBracketPos, char opening, char closing) {
        if (startingBracketPos == -1 || closingBracketPos == -1) {
            return false;
        }
        if (closingBracketPos < startingBracketPos || closingBracketPos < (startingBracketPos + 1)) {
            return false;
        }
        String expression = fieldName.substring(startingBracketPos + 1, closingBracketPos);
        int expressionStart = expression.indexOf(opening);
        boolean hasOpeningExpression = expressionStart > -1;
        if (hasOpeningExpression) {
            // The index comes from the inner substring but is applied to the full string, minus
            // its final character, so the last character of the text is never taken as the nested
            // closing.
            return fieldName.substring(0, fieldName.length() - 1).indexOf(closing, expressionStart) > -1;
        }
        return false;
    }

    /**
     * True when the last "(" between the positions has no ")" after it within that span. For
     * "[entry.f.append(x" ending at a "]", the span has an open parenthesis, so that "]" is part
     * of the argument.
     */
    private static boolean hasUnclosedFunctionExpression(String fieldName, int startingBracketPos, int closingBracketPos) {
        if (startingBracketPos == -1 || closingBracketPos == -1) {
            return false;
        }
        if (closingBracketPos < startingBracketPos) {
            return false;
        }
        String expression = fieldName.substring(startingBracketPos, closingBracketPos);
        int lastOpening = expression.lastIndexOf("(");
        if (lastOpening != -1) {
            return !expression.substring(lastOpening).contains(")");
        }
        return false;
    }

    /**
     * Matches by exact name in list order and returns the first hit. When nothing matches, it
     * builds a new STRING-typed field from the name, so the caller never gets null and each miss
     * creates a fresh object.
     */
    private static ConfiDocField findField(String fieldName, List<ConfiDocField> fields) {
        for (ConfiDocField field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return new ConfiDocField(fieldName, fieldName, ConfiDocField.FieldType.STRING.toString(), null, null, null, null);
    }

    /**
     * Splits a path into a root segment and the rest at the first dot that is not inside the
     * root's parentheses. Longer paths are walked by creating a new FieldProperty for each
     * remainder.
     */
    public static class FieldProperty {

        private final String rootName;

        /**
         * Stays null when the path has no separating dot; hasRemaining treats null and blank
         * alike.
         */
        private String remaining;

        /**
         * Blank input leaves rootName "" and remaining null. Example
         * "formatDate(dd.MM.yyyy).trim": the first dot at 13 lies between "(" at 10 and its ")" at
         * 21, so the split moves to the dot at 22, giving root "formatDate(dd.MM.yyyy)" and
         * remainder "trim".
         */
        private FieldProperty(String fieldName) {
            if (StringUtils.isNotBlank(fieldName)) {
                int pos = fieldName.indexOf('.');
                int startingBracketPos = fieldName.indexOf('(');
                int closingBracketPos = findClosing(fieldName, startingBracketPos);
                // Moves the split only when the first dot falls inside the first parenthesized
                // group; a dot before any "(" keeps its position.
                if (closingBracketPos > pos && startingBracketPos < pos) {
                    pos = fieldName.indexOf('.', closingBracketPos);
                }
                if (pos > -1) {
                    this.rootName = fieldName.substring(0, pos);
                    this.remaining = fieldName.substring(pos + 1);
                } else {
                    this.rootName = fieldName;
                }
            } else {
                this.rootName = "";
            }
        }

        public static FieldProperty create(String fieldName) {
            return new FieldProperty(fieldName);
        }

        public String getRootName() {
            return this.rootName;
        }

        /**
         * Tests only the root segment; deeper segments are checked by the path walkers below.
         */
        public boolean isFunction() {
            return ValueFinder.isFunction(this.rootName);
        }

        public String getRemaining() {
            return this.remaining;
        }

        public boolean hasRemaining() {
            return StringUtils.isNotBlank(this.remaining);
        }

        /**
         * Both a root and a non-blank remainder are required, so "a." is not complex.
         */
        public boolean isComplex() {
            return StringUtils.isNotBlank(this.rootName) && this.hasRemaining();
        }

        /**
         * Collects the property segments up to, but not including, the first function.
         * "owner.name.upperCase" gives "owner.name". A path whose root is already a function gives
         * "".
         */
        public String getPropertiesPath() {
            if (isFunction()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(this.getRootName());
            boolean hasRemaining = this.hasRemaining();
            String rem = this.remaining;
            FieldProperty fp;
            // Each pass peels one segment off the remainder; the loop ends when a segment has no
            // remainder left or when a function segment is met.
            while (hasRemaining) {
                fp = FieldProperty.create(rem);
                hasRemaining = fp.hasRemaining();
                rem = fp.getRemaining();
                if (fp.isFunction()) {
                    break;
                }
                sb.append(".").append(fp.getRootName());
            }
            return sb.toString();
        }

        /**
         * Returns the path from the first function segment to the end.
         * "owner.name.upperCase.trunc(3)" gives "upperCase.trunc(3)". A path that starts with a
         * function returns whole, and one with no function returns null.
         */
        public String getFunctionsPath() {
            if (isFunction()) {
                return getFullPath();
            }
            FieldProperty fp;
            boolean hasRemaining = this.hasRemaining();
            String rem = this.remaining;
            while (hasRemaining) {
                fp = FieldProperty.create(rem);
                hasRemaining = fp.hasRemaining();
                rem = fp.getRemaining();
                if (fp.isFunction()) {
                    return fp.getFullPath();
                }
            }
            return null;
        }

        /**
         * Rebuilds the path from this segment onward; it gives the same text as toString.
         */
        String getFullPath() {
            return this.getRootName() + (this.hasRemaining() ? "." + this.getRemaining() : "");
        }

        /**
         * True when any segment of the path is a function, found by walking getFunctionsPath.
         */
        public boolean isWithFunction() {
            return StringUtils.isNotBlank(getFunctionsPath());
        }

        /**
         * Returns the ")" matching the "(" at the given position, skipping an inner pair when a
         * nested "(" comes before the first ")" with no comma between, as in
         * functionName(<function-name>()). Returns -1 when nothing closes.
         */
        private int findClosing(String fieldName, int startingBracketPos) {
            int closingBracketPos = fieldName.indexOf(')', startingBracketPos);
            int nextOpeningBracket = fieldName.indexOf('(', startingBracketPos + 1);
            if (nextOpeningBracket > -1 && nextOpeningBracket < closingBracketPos && !fieldName.substring(nextOpeningBracket,
                closingBracketPos).contains(",")) {
                // in case of nested brackets functionName(<function-name>())
                return findClosing(fieldName, closingBracketPos + 1);
            }
            return closingBracketPos;
        }

        @Override
        public String toString() {
            return this.rootName + (this.hasRemaining() ? "." + this.getRemaining() : "");
        }

        /**
         * Lists every segment in order: "owner.name.upperCase" gives ["owner", "name",
         * "upperCase"]; functions are kept as segments with their arguments.
         */
        public String[] getParts() {
            List<String> parts = new ArrayList<>();
            parts.add(this.getRootName());
            boolean hasRemaining = this.hasRemaining();
            String rem = this.remaining;
            FieldProperty fp;
            while (hasRemaining) {
                fp = FieldProperty.create(rem);
                hasRemaining = fp.hasRemaining();
                rem = fp.getRemaining();
                parts.add(fp.getRootName());
            }
            return parts.toArray(new String[parts.size()]);
        }

    }

    /**
     * Renders one element for constructArray; the list helpers differ only in the element
     * rendering they pass.
     */
    private interface ArrayElement {

        String render(Object value);

    }

    /**
     * getProperty returns this marker unchanged when asked for it, whatever the value.
     */
    public static final String SF_FUNC = "_func";

    /**
     * Keys of the built-in variables that getWorkingContext fills.
     */
    public static final String _TODAY = "_today";

    public static final String _NOW = "_now";

    public static final String _COUNT = "_count";

    public static final String _TOTAL = "_total";

    public static final String _USER = "_user";

    public static final String _PAGE = "_page";

    /**
     * Resolves propertyName against value. The root segment is matched against the function words,
     * and the remainder, if any, is resolved recursively on the result. If no function matches, a
     * collection resolves the whole path on each element and concatenates the results, and any
     * other object is read as a bean property. A null value gives null at every level of the
     * chain.
     */
    public static Object getProperty(final Object value, final String propertyName, final RegEntryHelperLoader loader) throws
        IllegalAccessException, NoSuchMethodException, InvocationTargetException, ParserException {
        if (value == null) {
            return null;
        }
        if (SF_FUNC.equals(propertyName)) {
            return SF_FUNC;
        }
        // "@self" names the value itself; as a root segment it feeds the value unchanged into the
        // remainder, as in "@self.upperCase".
        if ("@self".equalsIgnoreCase(propertyName)) {
            return value;
        }
        // Every branch below tests fieldName, the root segment, and only the branch at the end
        // hands the remainder on.
        FieldProperty fp = FieldProperty.create(propertyName);
        Object processedValue = null;
        String fieldName = fp.getRootName();
        if ("@self".equalsIgnoreCase(fieldName)) {
            processedValue = value;
        } else if (CFUNC_URLENCODE.equals(fieldName)) {
            processedValue = GeneralUtils.urlEncode(value.toString());
        } else if (CFUNC_LOWER.equals(fieldName)) {
            processedValue = value.toString().toLowerCase();
        } else if (CFUNC_UPPER.equals(fieldName)) {
            processedValue = value.toString().toUpperCase();
        } else if (CFUNC_ESCAPE_XML.equals(fieldName)) {
            processedValue = GeneralUtils.escapeXml(value.toString());
        } else if (CFUNC_ESCAPE_JS.equals(fieldName)) {
            processedValue = GeneralUtils.escapeJSON(GeneralUtil.escapeForJavascript(value.toString()));
        } else if (CFUNC_ESCAPE_SQL.equals(fieldName)) {
            processedValue = GeneralUtils.escapeSQL(value);
        } else if (CFUNC_ESCAPE.equals(fieldName)) {
            processedValue = GeneralUtils.escapeForHtmlAttribute(value.toString());
        } else if (CFUNC_UNESCAPE.equals(fieldName)) {
            processedValue = GeneralUtils.unescape(value.toString());
        } else if (CFUNC_AS_PAGE.equals(fieldName)) {
            AbstractPage page = loadPages(loader, value.toString());
            if (fp.hasRemaining()) {
                // A remainder is read from the page object itself, e.g. "asPage.title", rather
                // than from its id.
                return getProperty(page, fp.getRemaining(), loader);
            }
            processedValue = page == null ? "" : page.getId();
        } else if (CFUNC_FORMAT_LINKS.equals(fieldName)) {
            processedValue = formatLinks(value.toString());
        } else if (fieldName.startsWith(CFUNC_FORMAT_DATE + "(") && fieldName.endsWith(")")) {
            String format = fieldName.substring((CFUNC_FORMAT_DATE + "(").length(), fieldName.length() - 1);
            if (StringUtils.isBlank(format)) {
                format = loader.getFormatSettingsManager().getDateTimeFormat();
            }
            processedValue = try2ConvertAndFormatToDate(value, format, getLocale(loader));

        } else if (fieldName.startsWith(CFUNC_CLEAN_HTML + "(") && fieldName.endsWith(")") || fieldName.equals(CFUNC_CLEAN_HTML)) {
            processedValue = cleanHtml(value);

        } else if (fieldName.startsWith(CFUNC_EXTRACT_HTML + "(") && fieldName.endsWith(")")) {
            processedValue = extractHtml(value, fieldName.substring((CFUNC_EXTRACT_HTML + "(").length(), fieldName.length() - 1));

        } else if (fieldName.startsWith(CFUNC_PARSE_DATE + "(") && fieldName.endsWith(")")) {
            processedValue = try2ParseToDate(value, fieldName.substring((CFUNC_PARSE_DATE + "(").length(), fieldName.length() - 1),
                getLocale(loader));

        } else if (fieldName.startsWith(CFUNC_FORMAT_CURRENCY + "(") && fieldName.endsWith(")")) {
            processedValue = try2ConvertToCurrency(value, fieldName.substring((CFUNC_FORMAT_CURRENCY + "(").length(), fieldName.length() - 1),
                getLocale(loader));

        } else if (fieldName.startsWith(CFUNC_TRUNC + "(") && fieldName.endsWith(")") || CFUNC_TRUNC.equals(fieldName)) {
            processedValue = try2Truncate(value, extractParameter(CFUNC_TRUNC, fieldName));

        } else if (fieldName.startsWith(CFUNC_TRIM + "(") && fieldName.endsWith(")") || CFUNC_TRIM.equals(fieldName)) {
            processedValue = try2Trim(value, extractParameter(CFUNC_TRIM, fieldName));

        } else if (fieldName.startsWith(CFUNC_FORMAT_NUMBER + "(") && fieldName.endsWith(")")) {
            processedValue = try2ConvertAndFormatToNumber(value,
                fieldName.substring((CFUNC_FORMAT_NUMBER + "(").length(), fieldName.length() - 1), getLocale(loader));

        } else if (fieldName.startsWith(CFUNC_ADD + "(") && fieldName.endsWith(")")) {
            processedValue = addValue(loader, value, fieldName.substring((CFUNC_ADD + "(").length(), fieldName.length() - 1));

        } else if (fieldName.startsWith(CFUNC_EVALUATE + "(") && fieldName.endsWith(")")) {
            String expression = fieldName.substring((CFUNC_EVALUATE + "(").length(), fieldName.length() - 1);
            String processedExpression = applyContextDataVars(expression, value, Collections.<ConfiDocField>emptyList(), loader);
            processedValue = evaluateFormula(processedExpression, loader);

        } else if (fieldName.startsWith(CFUNC_MULTIPLY + "(") && fieldName.endsWith(")")) {
            processedValue = multiplyValue(loader, value, fieldName.substring((CFUNC_MULTIPLY + "(").length(), fieldName.length() - 1));

        } else if (fieldName.startsWith(CFUNC_DIVIDE + "(") && fieldName.endsWith(")")) {
            processedValue = divideValue(loader, value, fieldName.substring((CFUNC_DIVIDE + "(").length(), fieldName.length() - 1));

        }

        // This check stands apart from the chain above and the chain below; its argument may hold
        // entry references, which are filled from the current value.
        if (fp.getRootName().startsWith(CFUNC_APPEND + "(") && fp.getRootName().endsWith(")")) {
            String value2Append = fp.getRootName().substring((CFUNC_APPEND + "(").length(), fp.getRootName().length() - 1);
            value2Append = applyContextDataVars(value2Append, value, Collections.<ConfiDocField>emptyList(), loader);
            processedValue = append(value, value2Append);

        }
        // Starts a second chain of branches; each either sets processedValue or returns directly.
        if (fp.getRootName().startsWith(CFUNC_PREPEND + "(") && fp.getRootName().endsWith(")")) {
            String value2Prepend = fp.getRootName().substring((CFUNC_PREPEND + "(").length(), fp.getRootName().length() - 1);
            value2Prepend = applyContextDataVars(value2Prepend, value, Collections.<ConfiDocField>emptyList(), loader);
            processedValue = prepend(value, value2Prepend);

        } else if (CO_AS_LENGTH.equals(fieldName)) {
            processedValue = String.valueOf(value.toString().length());

        } else if (fieldName.startsWith(CFUNC_IN_SECURITYGROUP + "(") && fieldName.endsWith(")")) {
            String securityGroup = fieldName.substring((CFUNC_IN_SECURITYGROUP + "(").length(), fieldName.length() - 1);
            Set<String> groupNames = new HashSet<>(loadUserGroups(value, loader));
            processedValue = String.valueOf(groupNames.contains(securityGroup));

        } else if (fieldName.startsWith(CFUNC_SECURITYGROUP_HAS + "(") && fieldName.endsWith(")")) {
            String user = fieldName.substring((CFUNC_SECURITYGROUP_HAS + "(").length(), fieldName.length() - 1);
            if (StringUtils.isBlank(user)) {
                user = AuthenticatedUserThreadLocal.getUsername();
            }
            Set<String> groupNames = new HashSet<>(loadUserGroups(user, loader));
            processedValue = String.valueOf(groupNames.contains(value.toString()));

        } else if (fieldName.startsWith(CFUNC_EQUALS + "(") && fieldName.endsWith(")")) {
            String valueToCompare = fieldName.substring((CFUNC_EQUALS + "(").length(), fieldName.length() - 1);
            processedValue = String.valueOf(value.toString().equals(valueToCompare));

        } else if (fieldName.startsWith(CFUNC_NOTEQUALS + "(") && fieldName.endsWith(")")) {
            String valueToCompare = fieldName.substring((CFUNC_NOTEQUALS + "(").length(), fieldName.length() - 1);
            processedValue = String.valueOf(!value.toString().equals(valueToCompare));

        } else if (CFUNC_JIRA_DATE.equals(fieldName)) {
            processedValue = try2ConvertAndFormatToDate(value, "yyyy-MM-dd", getLocale(loader));

        } else if (CFUNC_FRIENDLY_DATE.equals(fieldName)) {
            processedValue = asFriendlyDate(value, loader);

        } else if (CFUNC_AS_LINK.equals(fieldName)) {
            processedValue = "<a href=\"" + GeneralUtils.escapeForHtmlAttribute(value.toString()) + "\">"
                + GeneralUtils.escapeXml(value.toString()) + "</a>";

        } else if (fieldName.startsWith(CFUNC_AS_LINK + "(") && fieldName.endsWith(")")) {
            String label = fp.getRootName().substring((CFUNC_AS_LINK + "(").length(), fp.getRootName().length() - 1);
            processedValue = "<a href=\"" + GeneralUtils.escapeForHtmlAttribute(value.toString()) + "\">"
                + GeneralUtils.escapeXml(applyContextDataVars(StringEscapeUtils.unescapeXml(label), value, Collections.<ConfiDocField>emptyList(), loader)) + "</a>";

        } else if (CFUNC_ACCENT_CHARACTERS.equals(fieldName) || (fieldName.startsWith(CFUNC_ACCENT_CHARACTERS + "(") && fieldName.endsWith(
            ")"))) {
            processedValue = replaceAccents(value);

        } else if (fieldName.startsWith(CFUNC_REPLACE_WITH + "(") && fieldName.endsWith(")")) {
            String params = fieldName.substring((CFUNC_REPLACE_WITH + "(").length(), fieldName.length() - 1);
            processedValue = replaceWith(value, params.split(","));

        } else if (CFUNC_AC_LINK_MACRO.equals(fieldName)) {
            processedValue = "<ac:link><ri:page ri:content-title=\"" + GeneralUtils.escapeXml(value.toString()) + "\"/></ac:link>";

        } else if (CFUNC_AC_USER_LINK.equals(fieldName) || CFUNC_AC_USER_LINK_MACRO.equals(fieldName)) {
            processedValue = getAsUserMentionMacro(value, loader, CFUNC_AC_USER_LINK.equals(fieldName));

        } else if (CFUNC_URL_LINK.equals(fieldName)) {
            processedValue = "<a href=\"" + GeneralUtils.escapeForHtmlAttribute(value.toString()) + "\">"
                + GeneralUtils.escapeXml(value.toString()) + "</a>";

        } else if (CFUNC_JIRA_DATE_TIME.equals(fieldName)) {
            processedValue = try2ConvertAndFormatToDate(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", getLocale(loader));

        } else if (CFUNC_ESCAPE_JSON.equals(fieldName)) {
            processedValue = GeneralUtils.escapeJSON(value);

        } else if (CFUNC_REPLACE_CRLFWITH_BR.equals(fieldName)) {
            // The CRLF pair is replaced first, so it becomes one break instead of two.
            processedValue = value.toString().replaceAll("\\r\\n", "<br/>").replaceAll("\\n", "<br/>").replaceAll("\\r", "<br/>");

        } else if (CFUNC_TRIM_ALL_SPACES.equals(fieldName)) {
            // Only space characters are removed; tabs and line breaks stay.
            processedValue = value.toString().replaceAll(" ", "");

        } else if (CFUNC_CAMELCASE.equals(fieldName)) {
            // Words are split on spaces only, and each word's remaining letters are lowercased:
            // "hello WORLD" gives "Hello World", and the trimming variant below gives
            // "HelloWorld".
            processedValue = WordUtils.capitalizeFully(value.toString(), new char[]{' '});

        } else if (CFUNC_CAMELCASE_AND_TRIM.equals(fieldName)) {
            processedValue = WordUtils.capitalizeFully(value.toString(), new char[]{' '}).replaceAll(" ", "");

        } else if (CFUNC_ADD_CRLF.equals(fieldName)) {
            processedValue = value + "\r\n";

        } else if (CFUNC_ADD_CRLF_HTML.equals(fieldName)) {
            processedValue = value + "<br/>";

        } else if (fieldName.startsWith(CFUNC_AS_ENTRY_REF + "(") && fieldName.endsWith(")")) {
            // Returns the argument wrapped in square brackets, ignoring the value and any
            // remainder.
            return asEntryRef(fieldName.substring((CFUNC_AS_ENTRY_REF + "(").length(), fieldName.length() - 1));

        } else if (fieldName.startsWith(CFUNC_SPLIT + "(") && fieldName.endsWith(")")) {
            List<String> items = split(value, fieldName.substring((CFUNC_SPLIT + "(").length(), fieldName.length() - 1));
            // The remainder is applied to the whole list of parts, so "split(,).get(1)" picks the
            // second part.
            return getProperty(items, fp.getRemaining(), loader);
        }

        // Looks up a named global. The first entry whose name matches and which the current user
        // is permitted to see wins; a blank name, no match or no permission yields "".
        if (fieldName.startsWith(CFUNC_CONFIDOC_GLOBALS + "(") && fieldName.endsWith(")")) {
            String parameterName = extractFunctionParameter(fieldName, CFUNC_CONFIDOC_GLOBALS);
            processedValue = "";
            if (StringUtils.isNotBlank(parameterName)) {
                ConfiDocConfigManager confiDocConfigManager = loader.getConfiDocConfigManager();
                UserAccessor userAccessor = loader.getUserAccessor();
                List<ConfiDocGlobals> globals = confiDocConfigManager.loadGlobals();
                String username = AuthenticatedUserThreadLocal.getUsername();
                for (ConfiDocGlobals docGlobals : globals) {
                    if (parameterName.equals(docGlobals.getName()) && MacroUtils.isPermitted(docGlobals, userAccessor, username)) {
                        processedValue = docGlobals.getValue();
                        break;
                    }
                }
            }
        }

        // The value may be a page object or a page id. Properties parsed from the page body are
        // cached per page under "props_" plus the id, so repeated lookups on one page parse the
        // body only once while the entry lives.
        if (fieldName.startsWith(CFUNC_PAGE_PROPERTIES + "(") && fieldName.endsWith(")")) {
            String pagePropertyName = extractFunctionParameter(fieldName, CFUNC_PAGE_PROPERTIES);
            if (StringUtils.isNotBlank(pagePropertyName)) {
                AbstractPage page;
                if (value instanceof AbstractPage) {
                    page = (AbstractPage) value;
                } else {
                    page = loadPages(loader, value.toString());
                }
                if (page != null) {
                    try {
                        processedValue = "";
                        List<PageProperty> pageProperties = null;
                        Map<String, CachedEntry> cache = ConfiLocalCache.getCache();
                        CachedEntry cachedProps = cache.get("props_" + page.getIdAsString());
                        if (cachedProps != null) {
                            // A cached list is reused as is, so its entries also keep any rendered
                            // values from earlier calls.
                            pageProperties = (List<PageProperty>) cachedProps.get();
                        }
                        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                        if (pageProperties == null) {
                            // The conversion context is built before this lookup because both the
                            // parse and the macro rendering below need it.
                            pageProperties = MacroUtils.findPageProperties(page.getBodyAsString(), loader.getXhtmlUtils(), conversionContext);
                            cache.put("props_" + page.getIdAsString(), CachedEntry.create(pageProperties, 60000));
                        }
                        // The loop does not stop at a match, so when a key appears more than once
                        // the last occurrence supplies the value.
                        for (PageProperty pageProperty : pageProperties) {
                            if (pagePropertyName.equals(pageProperty.getKey())) {
                                if (pageProperty.isWithMacro()) {
                                    // Values holding macros are rendered into view form before
                                    // being read; plain values are read directly.
                                    pageProperty.renderValue(loader.getXhtmlUtils(), conversionContext);
                                }
                                processedValue = pageProperty.getRenderedValue();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or rendering is logged and turns the result
                        // into "", so a broken page body never stops the rest of the template.
                        ConfiDocLogger.logWarnOnDebug("Could not extract page property '" + pagePropertyName + "' value from page: " + page
                            .getIdAsString(), e);
                        processedValue = "";
                    }
                } else {
                    processedValue = "";
                }
            } else {
                processedValue = "";
            }
        }

        // The list functions below return directly; each one applies any remainder itself, and a
        // null result becomes "" only in the branches that go through returnVal.
        if (CFUNC_ASLIST.equals(fieldName)) {
            String val = showAsListOfValues(value);
            if (fp.hasRemaining()) {
                return getProperty(val, fp.getRemaining(), loader);
            }
            return val;

        } else if (fieldName.startsWith(CO_JOIN + "(") && fieldName.endsWith(")")) {
            StringBuilder joined = new StringBuilder();
            String parameter = extractParameter(CO_JOIN, fieldName);
            // The separator may contain entry references filled from the current value. A list is
            // joined item by item, so "join( - )" on [a, b] gives "a - b"; any other value just
            // gets the separator appended.
            parameter = applyContextDataVars(parameter, value, Collections.<ConfiDocField>emptyList(), loader);
            if (value instanceof List) {
                List values = (List) value;
                for (Object item : values) {
                    if (joined.length() > 0) {
                        joined.append(parameter);
                    }
                    joined.append(item);
                }
                return returnVal(loader, fp, joined);
            } else {
                String val = append(value, parameter);
                if (fp.hasRemaining()) {
                    return getProperty(val, fp.getRemaining(), loader);
                }
                return val;
            }

        } else if (fieldName.startsWith(CFUNC_ASLIST + "(") && fieldName.endsWith(")")) {
            String parameter = extractParameter(CFUNC_ASLIST, fieldName);
            // A blank argument joins with commas, the same as the bare asList form.
            String val = StringUtils.isBlank(parameter) ? showAsListOfValues(value) : showAsListOfValues(value, parameter);
            if (fp.hasRemaining()) {
                return getProperty(val, fp.getRemaining(), loader);
            }
            return val;

        } else if (fieldName.startsWith(CO_GET_ITEM + "(") && fieldName.endsWith(")")) {
            String parameter = extractParameter(CO_GET_ITEM, fieldName);
            // The argument is a zero-based index; tryToGetItem falls back to the last item when it
            // cannot use the index.
            Object item = tryToGetItem(value, parameter);
            if (fp.hasRemaining()) {
                return getProperty(item, fp.getRemaining(), loader);
            }
            return item == null ? "" : item.toString();

        } else if (fieldName.startsWith(CO_AS_ARRAY + "(") && fieldName.endsWith(")")) {
            String separator = extractParameter(CO_AS_ARRAY, fieldName);
            // The argument wraps each element on both sides: "asArray(')" on [a, b] gives
            // "'a','b'".
            return returnVal(loader, fp, tryAsArray(value, separator));

        } else if (fieldName.startsWith(CO_AS_ARRAY_OF_KVPAIRS + "(") && fieldName.endsWith(")")) {
            String parameter = extractParameter(CO_AS_ARRAY_OF_KVPAIRS, fieldName);
            // The argument is the JSON key for every element: on [x, y] with key "name" this gives
            // {"name":"x"},{"name":"y"}.
            return returnVal(loader, fp, tryAsArrayKVP(parameter, value));
        }
        // Reached when no list function returned; a function result continues through the
        // remainder, while null means no function matched.
        if (processedValue != null) {
            if (fp.hasRemaining()) {
                return getProperty(processedValue, fp.getRemaining(), loader);
            } else {
                return processedValue;
            }
        }
        // For a collection, the whole path, not only the root, is resolved on each element through
        // ConfiDocData, and the texts are concatenated with no separator.
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            Collection c = (Collection) value;
            for (Object val : c) {
                sb.append(ConfiDocData.getProperty(val, propertyName, loader));
            }
            return sb.toString();
        } else {
            // Otherwise the path is read as a bean property path, so an unknown name raises
            // NoSuchMethodException to the caller.
            return PropertyUtils.getProperty(value, propertyName);
        }
    }

    /**
     * Returns the text inside the parentheses, or "" when the name is not in the functionName(...)
     * form; this guards against the bounds errors that extractParameter catches instead.
     */
    private static String extractFunctionParameter(String fieldName, String functionName) {
        if (fieldName.startsWith(functionName + "(") && fieldName.endsWith(")")) {
            return fieldName.substring((functionName + "(").length(), fieldName.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * The argument describes the nodes to pick, prepared by MacroUtils; each matched node's markup
     * is followed by a newline, and no match gives "".
     */
    private static String extractHtml(Object value, String root) throws ParserException {
        if (value == null) {
            return "";
        }
        List<String> rows = HtmlParser.extractNodesByNameAndAttributeAndValue(value.toString(), MacroUtils.prepareRoot(root));
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            sb.append(row).append("\n");
        }
        return sb.toString();
    }

    /**
     * Jsoup keeps only the basic text tags plus images from its basicWithImages safelist, so
     * scripts, styles and unlisted attributes are dropped.
     */
    private static String cleanHtml(Object value) {
        return value == null ? "" : Jsoup.clean(value.toString(), Safelist.basicWithImages());
    }

    /**
     * Joins each page as "space key : title" followed by a space.
     */
    private static String pagesListToString(List<AbstractPage> pages) {
        StringBuilder sb = new StringBuilder();
        for (AbstractPage page : pages) {
            sb.append(page.getSpaceKey()).append(" : ").append(page.getTitle()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Any failure, including a non-numeric id, gives null, so callers only need to check for null.
     */
    private static AbstractPage loadPages(RegEntryHelperLoader loader, String pageId) {
        try {
            return loader.getPageManager().getAbstractPage(Long.parseLong(pageId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null value gives ""; otherwise the text is taken as a username.
     */
    private static String getAsUserMentionMacro(Object value, RegEntryHelperLoader loader, boolean render) {
        return value == null ? "" : getUserKey(value.toString(), loader, render);
    }

    /**
     * Builds a user-mention link from the user's key. When the user cannot be found or anything
     * else throws, the plain username is returned instead, so the output never breaks.
     */
    private static String getUserKey(String username, RegEntryHelperLoader loader, boolean render) {
        try {
            String body = "<ac:link><ri:user ri:userkey=\"" + loader.getUserAccessor().getUserByName(username).getKey() + "\"/></ac:link>";
            return render ? convertFromStorage(body, loader) : body;
        } catch (Throwable e) {
            return username;
        }
    }

    /**
     * Renders storage markup to view HTML with an empty page context; on failure the storage
     * markup is returned unchanged.
     */
    private static String convertFromStorage(String body, RegEntryHelperLoader loader) {
        try {
            return MacroUtils.convertStorageToView(loader.getXhtmlUtils(), body, new DefaultConversionContext(new PageContext()));
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * The value's text is taken as a username; a null value, an unknown user or any error gives an
     * empty list, so membership tests simply come out false.
     */
    @SuppressWarnings("deprecation")
    private static List<String> loadUserGroups(Object value, RegEntryHelperLoader loader) {
        if (value == null) {
            return new ArrayList<>();
        }
        try {
            UserAccessor userAccessor = loader.getUserAccessor();
            return userAccessor.getGroupNames(userAccessor.getUser(value.toString()));
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    /**
     * Turns a date into relative wording in the user's language. Values that DateHolder can
     * convert are wrapped first, and plain Dates are wrapped by their milliseconds. The user's
     * time zone is used when a TimeZoneManager is present, otherwise the default one. Anything
     * left unconverted, or any error, gives the text of the value as it stands.
     */
    private static String asFriendlyDate(Object value, RegEntryHelperLoader loader) {
        if (value == null) {
            return "";
        }
        if (DateHolder.isConvertable(value)) {
            value = DateHolder.create(value);
        }
        if (value instanceof Date) {
            value = DateHolder.create(((Date) value).getTime());
        }
        try {
            if (value instanceof DateHolder) {
                FormatSettingsManager formatSettingsManager = loader.getFormatSettingsManager();
                TimeZoneManager timeZoneManager = loader.getTimeZoneManager();
                Message m = new FriendlyDateFormatter(new DateFormatter(timeZoneManager != null ? TimeZone.getInstance((timeZoneManager.getUserTimeZone().getID())) : TimeZone
                    .getDefault(), formatSettingsManager, loader.getLocaleManager())
                ).getFormatMessage(((DateHolder) value).getDate());
                Locale userLocale = new ConfiDocLocaleAwareFieldValuesFormatter(formatSettingsManager, loader.getLocaleManager()).getUserLocale();
                return loader.getI18NBeanFactory().getI18NBean(userLocale).getText(m);
            }
        } catch (Exception ignored) {
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Turns every http-prefixed word into a link; https addresses match too, because they begin
     * with http.
     */
    private static String formatLinks(String value) {
        return replaceWithLink(value, "http");
    }

    /**
     * Builds a formatter on each call, reading the current user's locale from the format settings
     * and locale managers.
     */
    public static Locale getLocale(RegEntryHelperLoader loader) {
        return new ConfiDocLocaleAwareFieldValuesFormatter(loader.getFormatSettingsManager(), loader.getLocaleManager()).getUserLocale();
    }

    private static String replaceWithLink(String content, String startPH) {
        StringBuilder prepared = new StringBuilder();
        int start = 0;
        int pos;
        while ((pos = content.indexOf(startPH, start)) > -1) {
            String endPH = " ";
            int endPos = content.indexOf(" ", pos);
            int endPos2 = content.indexOf("\n", pos);
            if (endPos2 > -1 && (endPos == -1 || endPos2 < endPos)) {
                endPos = endPos2;
                endPH = "\n";
            }
            if (endPos == -1) {
                endPos = content.length();
            }
            prepared.append(content.substring(start, pos));
            String val = content.substring(pos + startPH.length(), endPos);
            prepared.append("<a href=\"").append(GeneralUtils.escapeForHtmlAttribute(startPH + val)).append("\">")
                .append(GeneralUtils.escapeXml(startPH + val)).append("</a>").append(endPH);

            // Skips one character past the delimiter, which has already been written as endPH.
            start = endPos + 1;
        }
        if (start < content.length()) {
            prepared.append(content.substring(start));
        }
        return prepared.toString();
    }

    /**
     * Parses the text inside the parentheses as an int; a malformed name or argument gives 0.
     */
    private static int extractIndex(String functionName, String fieldName) {
        try {
            String idx = fieldName.substring((functionName + "(").length(), fieldName.length() - 1);
            return Integer.parseInt(idx);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Strips "name(" and the final character; a name too short for that raises a bounds error,
     * which becomes "".
     */
    private static String extractParameter(String functionName, String fieldName) {
        try {
            return fieldName.substring((functionName + "(").length(), fieldName.length() - 1);
        } catch (Exception e1) {
            return "";
        }
    }

    /**
     * Continues the chain on val when a remainder follows; otherwise it returns the text of val,
     * with null as "".
     */
    private static Object returnVal(RegEntryHelperLoader loader, FieldProperty fp, Object val) throws ParserException,
        InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (fp.hasRemaining()) {
            return getProperty(val, fp.getRemaining(), loader);
        }
        return val == null ? "" : val.toString();
    }

    /**
     * Drops the first n characters: "abcdef" with 2 gives "cdef", and n at or above the length
     * gives "". Zero gives "", while a negative count or a non-numeric count returns the text
     * unchanged.
     */
    private static String try2Trim(Object value, String count) {
        if (value == null) {
            return "";
        }
        try {
            int length = Integer.parseInt(count.trim());
            if (length > 0) {
                return StringUtils.substring(value.toString(), Math.min(value.toString().length(), length));
            }
            if (length == 0) {
                return "";
            }
            return value.toString();
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    /**
     * Keeps the first n characters: "abcdef" with 2 gives "ab". Zero gives "", while a negative
     * count, a non-numeric count or a count past the end returns the whole text.
     */
    private static String try2Truncate(Object value, String count) {
        if (value == null) {
            return "";
        }
        try {
            int length = Integer.parseInt(count.trim());
            if (length > 0) {
                return StringUtils.substring(value.toString(), 0, Math.min(value.toString().length(), length));
            }
            if (length == 0) {
                return "";
            }
            return value.toString();
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    /**
     * Returns epoch milliseconds as text. Date and DateHolder values are converted directly; other
     * text is parsed with the pattern and locale, reading from its start. Null, or text that does
     * not parse, gives null.
     */
    public static String try2ParseToDate(Object value, String format, Locale locale) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof DateHolder) {
            return String.valueOf(((DateHolder) value).getDate().getTime());
        }
        try {
            return String.valueOf(new SimpleDateFormat(format, locale).parse(value.toString()).getTime());
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Date-like values are formatted with the pattern in the given locale. Other text is tried as
     * an interval by DateTimeInterval, and failing that is returned as is; null gives "".
     */
    public static String try2ConvertAndFormatToDate(Object value, String format, Locale locale) {
        if (value == null) {
            return "";
        }
        if (DateHolder.isConvertable(value)) {
            value = DateHolder.create(value);
        }
        if (value instanceof Date) {
            value = DateHolder.create(((Date) value).getTime());
        }
        if (value instanceof DateHolder) {
            return new SimpleDateFormat(format, locale).format(((DateHolder) value).getDate());
        }
        try {
            if (value != null) {
                DateTimeInterval dateTimeInterval = DateTimeInterval.create(value.toString(), format, locale);
                return dateTimeInterval.getAsPeriodFormatted();
            }
        } catch (Exception ignored) {
        }

        return value == null ? "" : value.toString();
    }

    /**
     * A blank pattern uses the locale's currency format, while a pattern builds a DecimalFormat
     * with the default locale's symbols. The value goes through BigDecimal to double, so "1234.5"
     * with "#,##0.00" gives "1,234.50" in an English default locale. Text that is not a number is
     * returned unchanged, and blank text gives "".
     */
    private static String try2ConvertToCurrency(Object value, String decimalFormatPattern, Locale locale) {
        if (value == null) {
            return "";
        }
        try {
            NumberFormat format = StringUtils.isBlank(
                decimalFormatPattern) ? NumberFormat.getCurrencyInstance(locale == null ? Locale.getDefault() : locale) : new DecimalFormat(
                decimalFormatPattern);
            return format.format(
                new BigDecimal(value instanceof String ? (String) value : value.toString()).doubleValue());
        } catch (Exception ignored) {
        }

        return StringUtils.isBlank(value.toString()) ? "" : value.toString();
    }

    /**
     * Adds the evaluated operand to the numeric value, e.g. 1.5 plus an operand that evaluates to
     * 2 gives "3.5" in plain notation. A null value yields the operand text itself, and a
     * non-numeric value or a failing formula leaves the value's text unchanged.
     */
    private static String addValue(RegEntryHelperLoader loader, Object value, String valueToAppend) {
        if (value == null) {
            return StringUtils.isBlank(valueToAppend) ? "" : valueToAppend;
        }
        valueToAppend = applyContextDataVars(valueToAppend, value, Collections.<ConfiDocField>emptyList(), loader);
        try {
            return NumberUtils.createBigDecimal(value.toString().trim()).add(evaluateFormula(valueToAppend, loader)).toPlainString();
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    private static String multiplyValue(RegEntryHelperLoader loader, Object value, String multiplierValue) {
        if (value == null) {
            return StringUtils.isBlank(multiplierValue) ? "" : multiplierValue;
        }
        multiplierValue = applyContextDataVars(multiplierValue, value, Collections.<ConfiDocField>emptyList(), loader);
        try {
            return NumberUtils.createBigDecimal(value.toString().trim()).multiply(evaluateFormula(multiplierValue, loader)).toPlainString();
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    /**
     * BigDecimal.divide with a rounding mode keeps the dividend's scale and rounds away from zero,
     * so "10" divided by 3 gives "4" and "10.0" gives "3.4". Division by zero throws, and the
     * value's text comes back unchanged.
     */
    private static String divideValue(RegEntryHelperLoader loader, Object value, String divisorValue) {
        if (value == null) {
            return StringUtils.isBlank(divisorValue) ? "" : divisorValue;
        }
        divisorValue = applyContextDataVars(divisorValue, value, Collections.<ConfiDocField>emptyList(), loader);
        try {
            return NumberUtils.createBigDecimal(value.toString().trim()).divide(evaluateFormula(divisorValue, loader), BigDecimal.ROUND_UP)
                .toPlainString();
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    /**
     * The expression text is trimmed, evaluated, and its result reparsed as a BigDecimal; a null
     * result or non-numeric result throws, which the arithmetic callers catch.
     */
    private static BigDecimal evaluateFormula(String exp, RegEntryHelperLoader loader) {
        Expression expression = new Expression(exp.trim(), loader);
        Object eval = expression.eval();
        return NumberUtils.createBigDecimal(eval.toString());
    }

    /**
     * Null parts count as empty, so the result is never null.
     */
    public static String append(Object value, String valueToAppend) {
        return (value == null ? "" : value.toString()) + (StringUtils.isEmpty(valueToAppend) ? "" : valueToAppend);
    }

    public static String prepend(Object value, String valueToAppend) {
        return (StringUtils.isEmpty(valueToAppend) ? "" : valueToAppend) + (value == null ? "" : value.toString());
    }

    /**
     * Works like currency formatting, but a blank pattern uses the locale's plain number format
     * instead of its currency format.
     */
    public static String try2ConvertAndFormatToNumber(Object value, String decimalFormatPattern, Locale locale) {
        if (value == null) {
            return "";
        }
        try {
            NumberFormat format = StringUtils.isBlank(
                decimalFormatPattern) ? NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale) : new DecimalFormat(
                decimalFormatPattern);
            return format.format(
                new BigDecimal(value instanceof String ? (String) value : value.toString()).doubleValue());
        } catch (Exception ignored) {
        }

        return StringUtils.isBlank(value.toString()) ? "" : value.toString();
    }

    /**
     * Needs exactly a search and a replacement; any other number of parts leaves the text
     * unchanged.
     */
    private static String replaceWith(Object value, String[] params) {
        if (value == null) {
            return "";
        }
        if (params.length == 2) {
            return stringReplace(value.toString(), params[0], params[1]);
        }
        return value.toString();
    }

    /**
     * Replaces every literal occurrence; StringUtils leaves the text unchanged when the search
     * string is empty.
     */
    private static String stringReplace(String value, String searchStr, String replaceWithStr) {
        return StringUtils.replace(value, searchStr, replaceWithStr);
    }

    /**
     * Maps a fixed set of accented Latin letters to ASCII: umlauts and similar letters become
     * two-letter forms, the sharp s becomes "ss", and the others lose their accent. Letters
     * outside the list pass through unchanged.
     */
    private static String replaceAccents(final Object value) {
        if (value == null) {
            return "";
        }
        String val = value.toString();
        val = stringReplace(val, "Ä", "Ae");
        val = stringReplace(val, "Æ", "Ae");
        val = stringReplace(val, "ä", "ae");
        val = stringReplace(val, "æ", "ae");
        val = stringReplace(val, "Ö", "Oe");
        val = stringReplace(val, "ö", "oe");
        val = stringReplace(val, "Ü", "Ue");
        val = stringReplace(val, "ü", "ue");
        val = stringReplace(val, "ß", "ss");
        val = stringReplace(val, "ó", "o");
        val = stringReplace(val, "ú", "u");
        val = stringReplace(val, "Ç", "C");
        val = stringReplace(val, "ç", "c");
        val = stringReplace(val, "í", "i");
        val = stringReplace(val, "Ñ", "N");
        val = stringReplace(val, "ñ", "n");
        val = stringReplace(val, "À", "A");
        val = stringReplace(val, "Â", "A");
        val = stringReplace(val, "à", "a");
        val = stringReplace(val, "â", "a");
        val = stringReplace(val, "È", "E");
        val = stringReplace(val, "É", "E");
        val = stringReplace(val, "Ê", "E");
        val = stringReplace(val, "è", "e");
        val = stringReplace(val, "é", "e");
        val = stringReplace(val, "ê", "e");
        return val;
    }

    /**
     * Uses a comma between elements.
     */
    private static String constructArray(Object value, ValueFinder.ArrayElement element) {
        return constructArray(value, element, ",");
    }

    /**
     * A collection yields each rendered element with the separator between them, and an empty
     * collection yields "". Any other value, including null, is rendered once as a single element.
     */
    private static String constructArray(Object value, ValueFinder.ArrayElement element, String separator) {
        StringBuilder values = new StringBuilder();
        if (value instanceof Collection) {
            Collection vals = (Collection) value;
            for (Object o : vals) {
                if (values.length() > 0) {
                    values.append(separator);
                }
                values.append(element.render(o));
            }
        } else {
            values.append(element.render(value));
        }
        return values.toString();
    }

    /**
     * Wraps each element in double quotes.
     */
    private static String tryAsArray(Object value) {
        return tryAsArray(value, "\"");
    }

    /**
     * The separator wraps each element on both sides, and elements are then joined with commas:
     * "x" around [a, b] gives "xax,xbx".
     */
    private static String tryAsArray(Object value, final String separator) {
        return constructArray(value, new ValueFinder.ArrayElement() {

            public String render(Object value) {
                return separator + (value == null ? "" : value.toString()) + separator;
            }

        });
    }

    /**
     * Joins element texts with commas, with nulls as empty strings: [a, null, b] gives "a,,b".
     */
    private static String showAsListOfValues(Object value) {
        return constructArray(value, new ValueFinder.ArrayElement() {

            public String render(Object value) {
                return value == null ? "" : value.toString();
            }

        });
    }

    private static String showAsListOfValues(Object value, String separator) {
        return constructArray(value, new ValueFinder.ArrayElement() {

            public String render(Object value) {
                return value == null ? "" : value.toString();
            }

        }, separator);
    }

    /**
     * Produces the bracketed reference text, e.g. "entry.id" gives "[entry.id]".
     */
    private static String asEntryRef(String entryRef) {
        return "[" + entryRef + "]";
    }

    /**
     * A quick check that the text holds at least one [entry. reference, before the more costly
     * substitution.
     */
    public static boolean hasEntryRef(String fieldNameOrPattern) {
        return StringUtils.isNotBlank(fieldNameOrPattern) && fieldNameOrPattern.contains("[entry.");
    }

    /**
     * Cuts a time down to midnight of the same day in the JVM's default time zone, so 14:30
     * becomes 00:00.
     */
    private static long truncTime(long now) {
        return DateUtils.truncate(new Date(now), Calendar.DATE).getTime();
    }

    /**
     * Builds the built-in variables in a fixed order. _today is midnight and _now the current
     * time, both in epoch milliseconds; _count and _total are both "1"; _user is the current
     * username or "". _useragent is added only inside a request, and a missing header gives the
     * text "null".
     */
    public static Map<String, String> getWorkingContext(long pageId) {
        Map<String, String> context = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        context.put(_TODAY, String.valueOf(truncTime(now)));
        context.put(_NOW, String.valueOf(now));
        context.put(_COUNT, "1");
        context.put(_TOTAL, "1");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        context.put(_USER, user != null ? user.getName() : "");
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            context.put("_useragent", String.valueOf(request.getHeader("User-Agent")));
        }
        context.put(_PAGE, String.valueOf(pageId));
        return context;
    }

    /**
     * For a collection, it returns the element at the parsed index. An index that is not a number
     * or is out of range gives the last element instead, and an empty collection gives null. A
     * value that is not a collection is returned as is.
     */
    private static Object tryToGetItem(Object values, String index) {
        if (values instanceof Collection) {
            Collection vals = (Collection) values;
            try {
                return new ArrayList<>(vals).get(Integer.parseInt(index));
            } catch (Exception ignored) {
            }
            try {
                List list = new ArrayList<>(vals);
                return list.get(list.size() - 1);
            } catch (Exception ignored) {
            }
            return null;
        } else {
            return values;
        }
    }

    /**
     * Each element becomes a one-key JSON object; the key and the value are escaped, and a null
     * key counts as empty.
     */
    private static String tryAsArrayKVP(final String key, Object value) {
        return constructArray(value, new ValueFinder.ArrayElement() {

            public String render(Object value) {
                return "{\"" + GeneralUtils.escapeJSON(GeneralUtils.unnullify(key)) + "\":\"" + (value == null ? "" : GeneralUtils.escapeJSON(value.toString())) + "\"}";
            }

        });
    }

    /**
     * The separator is a regular expression, so "." splits at every character and "\\." is needed
     * for a literal dot. Trailing empty parts are dropped: "a,b,," split on "," gives [a, b].
     */
    private static List<String> split(Object value, String separator) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (separator == null) {
            return Collections.nCopies(1, value.toString());
        }
        return Arrays.asList(value.toString().split(separator));
    }

}
