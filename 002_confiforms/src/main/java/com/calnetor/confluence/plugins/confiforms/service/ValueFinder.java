package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Resolves field paths of an entry ("field.label", "field.upperCase", "[entry.field]") and the
 * functions and collection operations chained on them.
 */
public class ValueFinder {

    /** Functions that may follow a field name; some take an argument in parentheses. */
    private static final Set<String> FUNCTIONS = new LinkedHashSet<>(Arrays.asList(
            "urlencode", "lowerCase", "upperCase", "escapeXML", "escapeJavaScript", "escapeSQL", "escape", "unescape",
            "formatDate", "parseDate", "cleanHtml", "extractHtml", "asEntryRef", "asPage", "formatCurrency", "formatNumber",
            "formatLinks", "jiraDate", "jiraDateTime", "friendlyDate", "acLink", "replaceAccents", "replaceWith", "asLink",
            "asUserProfileLink", "asUserLink", "asUserLinkMacro", "urlLink", "escapeJSON", "replaceCRLFWithBR",
            "trimAllSpaces", "camelCaseAndTrim", "camelCase", "addCRLFHtml", "addCRLF", "trunc", "trim", "base64",
            "asJSON", "asUserProfile", "evaluate", "add", "multiply", "divide", "append", "prepend", "split",
            "userInSecurityGroup", "securityGroupHas", "equals", "notEquals", "asList"));

    /** Operations on a list of values (a multi-value field or the rows of a form). */
    private static final Set<String> COLLECTION_OPERATIONS = new LinkedHashSet<>(Arrays.asList(
            "asLength", "get", "asArrayOfKVPairs", "asArray", "join"));

    /** A name that starts with a function name (its argument may follow). */
    public static boolean isFunction(String fieldName) {
        return startsWithAny(fieldName, FUNCTIONS);
    }

    public static boolean isCollectionOperation(String fieldName) {
        return startsWithAny(fieldName, COLLECTION_OPERATIONS);
    }

    private static boolean startsWithAny(String name, Set<String> names) {
        if (name != null) {
            for (String n : names) {
                if (name.equals(n) || name.startsWith(n + "(")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text refers to entry values as "[entry.field]". */
    public static boolean hasEntryRef(String fieldNameOrPattern) {
        return StringUtils.isNotBlank(fieldNameOrPattern) && fieldNameOrPattern.contains("[entry.");
    }

    /** Letters with accents (and umlauts, ß) become their plain Latin spelling. */
    public static String replaceAccents(final Object value) {
        if (value == null) {
            return "";
        }
        String[][] replacements = {{"Ä", "Ae"}, {"Æ", "Ae"}, {"ä", "ae"}, {"æ", "ae"}, {"Ö", "Oe"}, {"ö", "oe"},
                {"Ü", "Ue"}, {"ü", "ue"}, {"ß", "ss"}, {"ó", "o"}, {"ú", "u"}, {"Ç", "C"}, {"ç", "c"}, {"í", "i"},
                {"Ñ", "N"}, {"ñ", "n"}, {"À", "A"}, {"Â", "A"}, {"à", "a"}, {"â", "a"}, {"È", "E"}, {"É", "E"},
                {"Ê", "E"}, {"è", "e"}, {"é", "e"}, {"ê", "e"}};
        String val = value.toString();
        for (String[] r : replacements) {
            val = StringUtils.replace(val, r[0], r[1]);
        }
        return val;
    }

    /** The field name without the path that follows it ("owner" of "owner.fullName"). */
    public static String extractRoot(String fieldName) {
        return FieldProperty.create(fieldName).getRootName();
    }

    /** A field name with a path after the field ("owner.fullName", "items.asLength"). */
    public static boolean isComplexFieldName(String fieldName) {
        return fieldName != null && FieldProperty.create(fieldName).isComplex();
    }

    /** A path with a collection operation in it ("items.asLength", "tags.join(,)"). */
    public static boolean isFieldWithCollectionOperation(String fieldName) {
        FieldProperty property = FieldProperty.create(fieldName);
        while (property.hasRemaining()) {
            property = FieldProperty.create(property.getRemaining());
            if (property.isCollectionOperation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A number shown with the given DecimalFormat pattern, else in the locale's number format; a
     * value that is no number is given back as it is.
     */
    public static String try2ConvertAndFormatToNumber(Object value, String decimalFormatPattern, Locale locale) {
        if (value == null) {
            return "";
        }
        try {
            NumberFormat format = StringUtils.isBlank(decimalFormatPattern)
                    ? NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale)
                    : new DecimalFormat(decimalFormatPattern);
            return format.format(new BigDecimal(value.toString().trim()));
        } catch (Exception ignored) {
            return value.toString();
        }
    }

    /**
     * The context variables every formula and template may use: _today (midnight in the user's
     * time zone) and _now in epoch milliseconds, _count and _total (1 outside a list), _user,
     * _useragent when there is a request, and _page (the page shown; 0 without one).
     */
    public static Map<String, String> getWorkingContext(UserServiceContext userServiceContext) {
        Map<String, String> context = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        Calendar today = Calendar.getInstance(userServiceContext != null ? userServiceContext.getUserTimeZone() : java.util.TimeZone.getDefault());
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        context.put("_today", String.valueOf(today.getTimeInMillis()));
        context.put("_now", String.valueOf(now));
        context.put("_count", "1");
        context.put("_total", "1");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        context.put("_user", user != null ? user.getName() : "");
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            context.put("_useragent", GeneralUtils.unnullify(request.getHeader("User-Agent")));
        }
        boolean hasPage = userServiceContext != null && userServiceContext.getConfiFormsPage() != null
                && userServiceContext.getConfiFormsPage().getCurrentEntityObject() != null;
        context.put("_page", hasPage ? userServiceContext.getConfiFormsPage().getCurrentEntityObject().getIdAsString() : "0");
        return context;
    }
    /** The names of the context variables an entry copy may carry (see getWorkingContext). */
    public static final Set<String> contextDefs = new LinkedHashSet<>(Arrays.asList(
            "_today", "_now", "_count", "_total", "_user", "_useragent", "_page", "_storagePage", "_formName"));

    public static boolean isContextVariable(String name) {
        return name != null && contextDefs.contains(extractRoot(name));
    }

    /** Strict: a reference to a value of the entry itself, not only to context variables. */
    public static boolean hasEntryRef(String fieldNameOrPattern, boolean strict) {
        if (!strict || !hasEntryRef(fieldNameOrPattern)) {
            return hasEntryRef(fieldNameOrPattern);
        }
        int pos = -1;
        while ((pos = fieldNameOrPattern.indexOf("[entry.", pos + 1)) > -1) {
            int end = findClosing(fieldNameOrPattern, pos);
            if (end == -1 || !isContextVariable(fieldNameOrPattern.substring(pos + "[entry.".length(), end))) {
                return true;
            }
        }
        return false;
    }

    /** Each context variable gets a text definition, unless the list has one of that name. */
    public static void ensureContextDefsAreLoaded(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        for (String name : contextDefs) {
            if (RegEntryDef.findDefinition(defs, name) == null) {
                defs.add(TextRegEntryDef.create(name).setUserServiceContext(userServiceContext));
            }
        }
    }

    /** Each field every entry has (id, owner, creator, created, ...) gets its system definition. */
    public static void ensureSystemDefsAreLoaded(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        for (String name : RegEntry.SYSTEM_FIELDS_SET) {
            if (RegEntryDef.findDefinition(defs, name) == null) {
                RegEntryDef def = RegEntryDef.fromSystemDefinition(name, userServiceContext, true);
                if (def != null) {
                    defs.add(def);
                }
            }
        }
    }

    public static RegEntry createCopyWithContext(RegEntry entry, UserServiceContext userServiceContext) {
        return createCopyWithContext(entry, getWorkingContext(userServiceContext), userServiceContext, false);
    }

    public static RegEntry createCopyWithContext(RegEntry entry, Map<String, String> context, UserServiceContext userServiceContext) {
        return createCopyWithContext(entry, context, userServiceContext, false);
    }

    /** A copy of the entry with the context values as fields; force: they replace fields of the same name. */
    public static RegEntry createCopyWithContext(RegEntry entry, Map<String, String> context, UserServiceContext userServiceContext, boolean force) {
        RegEntry copy = entry == null ? new RegEntry() : entry.createCopy();
        if (context != null) {
            for (Map.Entry<String, String> e : context.entrySet()) {
                if (force || !copy.getRaw().containsKey(e.getKey())) {
                    copy.addFieldValue(e.getKey(), e.getValue());
                }
            }
        }
        return copy;
    }

    /** As createCopyWithContext, with the storage page and the form name of the form page added. */
    public static RegEntry createCopyWithExtendedContext(RegEntry entry, UserServiceContext userServiceContext) {
        Map<String, String> context = getWorkingContext(userServiceContext);
        if (userServiceContext != null && userServiceContext.getConfiFormsPage() != null) {
            ContentEntityObject storage = userServiceContext.getConfiFormsPage().getOriginalCEO();
            if (storage != null) {
                context.put("_storagePage", storage.getIdAsString());
            }
            context.put("_formName", GeneralUtils.unnullify(userServiceContext.getConfiFormsPage().getFormName()));
        }
        return createCopyWithContext(entry, context, userServiceContext, false);
    }

    public static String applyContextDataVars(String content, RegEntry entry, ConfluenceUser user, List<? extends RegEntryDef> defs,
                                              boolean escapeXml, boolean forExpression, UserServiceContext userServiceContext) {
        return applyContextDataVars(content, entry, user, defs, escapeXml, forExpression, userServiceContext, false);
    }

    /**
     * Replaces each "[entry.path]" in the content with the value the path gives on the entry (refs
     * nested in the path are replaced first); "[entry._user]" is the given user when the entry has
     * none. An unclosed reference and the text after it stay as they are.
     */
    public static String applyContextDataVars(String content, RegEntry entry, ConfluenceUser user, List<? extends RegEntryDef> defs,
                                              boolean escapeXml, boolean forExpression, UserServiceContext userServiceContext,
                                              boolean withCollectionOperation) {
        if (StringUtils.isBlank(content) || !hasEntryRef(content)) {
            return content == null ? "" : content;
        }
        List<RegEntryDef> fieldDefs = defs == null ? new ArrayList<>() : new ArrayList<>(defs);
        RegEntry working = entry == null ? new RegEntry() : entry;
        StringBuilder prepared = new StringBuilder();
        int start = 0;
        int pos;
        while ((pos = content.indexOf("[entry.", start)) > -1) {
            int end = findClosing(content, pos);
            if (end == -1) {
                break;
            }
            prepared.append(content, start, pos);
            String fieldName = content.substring(pos + "[entry.".length(), end);
            if (hasEntryRef(fieldName)) {
                fieldName = applyContextDataVars(fieldName, entry, user, defs, false, forExpression, userServiceContext, withCollectionOperation);
            }
            String value;
            if ("_user".equals(extractRoot(fieldName)) && user != null && StringUtils.isBlank(working.getFieldValue("_user"))) {
                value = user.getName();
            } else {
                RegEntryDef def = RegEntry.findRegEntryDef(fieldName, fieldDefs);
                if (def == null) {
                    def = RegEntryDef.fromSystemDefinition(fieldName, userServiceContext);
                }
                value = lookupFieldValue(working, fieldName, def, fieldDefs, userServiceContext,
                        withCollectionOperation || isFieldWithCollectionOperation(fieldName), forExpression);
            }
            prepared.append(escapeXml ? GeneralUtils.escapeXml(value) : value);
            start = end + 1;
        }
        return prepared.append(content.substring(start)).toString();
    }

    /** The index of the "]" that closes the reference opened at pos (nested brackets skipped), else -1. */
    private static int findClosing(String content, int pos) {
        int depth = 0;
        for (int i = pos; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The value of a field path on the entry: the stored value of the root field (a formula is
     * calculated), then each property and function of the path applied in turn.
     */
    public static String lookupFieldValue(RegEntry entry, String fieldName, RegEntryDef def, List<RegEntryDef> defs,
                                          UserServiceContext userServiceContext, boolean withCollectionOperation, boolean forExpression) {
        if (entry == null || StringUtils.isBlank(fieldName)) {
            return "";
        }
        FieldProperty property = FieldProperty.create(fieldName);
        if (def instanceof FormulaRegEntryDef) {
            return GeneralUtils.unnullify(entry.getAdvancedFieldValue(fieldName, def, defs, userServiceContext, forExpression));
        }
        String value = entry.getFieldValue(property.getRootName(), def);
        if (!property.isComplex()) {
            return GeneralUtils.unnullify(value);
        }
        return findFieldValue(entry, defs, value, property.getRemaining(), def, userServiceContext, withCollectionOperation, forExpression);
    }

    /** The value a path (properties, functions, collection operations) gives on a value of the field. */
    public static String findFieldValue(RegEntry entry, List<?> defs, Object value, String path, RegEntryDef def,
                                        UserServiceContext userServiceContext, boolean withCollectionOperation, boolean forExpression) {
        Object current = value;
        String rest = path;
        boolean resolved = false;
        while (StringUtils.isNotBlank(rest) && current != null) {
            FieldProperty part = FieldProperty.create(rest);
            String name = part.getRootName();
            if (isFunction(name) || isCollectionOperation(name)) {
                current = applyFunction(name, current, userServiceContext);
            } else if ("label".equals(name) && def != null && !resolved) {
                current = def.tryToGetLabelForValue(String.valueOf(current));
            } else {
                if (!resolved && def != null && current instanceof String) {
                    current = resolveValue((String) current, def, userServiceContext);
                }
                if (current instanceof RegEntry) {
                    current = ((RegEntry) current).getFieldValue(name);
                } else if (current instanceof Collection && !((Collection<?>) current).isEmpty() && ((Collection<?>) current).iterator().next() instanceof RegEntry) {
                    List<String> values = new ArrayList<>();
                    for (Object o : (Collection<?>) current) {
                        values.add(((RegEntry) o).getFieldValue(name));
                    }
                    current = withCollectionOperation ? values : StringUtils.join(values, ", ");
                } else {
                    current = ValueLookupHelper.getProperty(current, name, null);
                }
            }
            resolved = true;
            rest = part.getRemaining();
        }
        if (current instanceof Date) {
            return String.valueOf(((Date) current).getTime());
        }
        return current instanceof Collection ? StringUtils.join((Collection<?>) current, ", ") : current == null ? "" : current.toString();
    }

    /** The object a stored value stands for: the entries a smart field refers to, else what the field type gives. */
    private static Object resolveValue(String value, RegEntryDef def, UserServiceContext userServiceContext) {
        if (def.isSmartDef() && userServiceContext != null && userServiceContext.getStorageManager() != null && StringUtils.isNotBlank(value)) {
            RegEntryValueReference ref = def.getSmartDefRef();
            ContentEntityObject page = NumberUtils.isDigits(ref.getPageId()) && userServiceContext.getPageManager() != null
                    ? userServiceContext.getPageManager().getAbstractPage(Long.parseLong(ref.getPageId()))
                    : userServiceContext.getConfiFormsPage() != null ? userServiceContext.getConfiFormsPage().getOriginalCEO() : null;
            if (page != null) {
                List<RegEntry> entries = new ArrayList<>();
                for (String id : GeneralUtils.splitWithTrim(value, ",")) {
                    RegEntry found = userServiceContext.getStorageManager().findById(page, ref.getFormName(), id);
                    if (found != null) {
                        entries.add(found);
                    }
                }
                return entries.size() == 1 ? entries.get(0) : entries;
            }
        }
        Object original = def.getOriginalFieldValue(value);
        return original == null ? value : original;
    }

    /** One function or collection operation ("upperCase", "trunc(10)", "join(;)") applied to a value. */
    private static Object applyFunction(String function, Object value, UserServiceContext userServiceContext) {
        int bracket = function.indexOf('(');
        String name = bracket > -1 ? function.substring(0, bracket) : function;
        String arg = bracket > -1 && function.endsWith(")") ? function.substring(bracket + 1, function.length() - 1) : "";
        List<String> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                values.add(String.valueOf(o));
            }
        } else {
            values.addAll(Arrays.asList(GeneralUtils.splitWithTrim(value.toString(), ",")));
        }
        String v = value instanceof Collection ? StringUtils.join(values, ", ") : value.toString();
        switch (name) {
            case "lowerCase": return v.toLowerCase();
            case "upperCase": return v.toUpperCase();
            case "trim": return v.trim();
            case "trimAllSpaces": return v.replaceAll("\\s", "");
            case "escapeXML": case "escape": return GeneralUtils.escapeXml(v);
            case "unescape": return GeneralUtils.unescape(v);
            case "escapeJavaScript": return org.apache.commons.lang.StringEscapeUtils.escapeJavaScript(v);
            case "escapeJSON": return GeneralUtils.escapeJSON(v);
            case "escapeSQL": return GeneralUtils.escapeSQL(v);
            case "urlencode": return GeneralUtils.urlEncode(v);
            case "base64": return GeneralUtils.base64Encode(v);
            case "replaceAccents": return replaceAccents(v);
            case "replaceCRLFWithBR": return v.replaceAll("\r?\n", "<br/>");
            case "trunc": return NumberUtils.isDigits(arg) && v.length() > Integer.parseInt(arg) ? v.substring(0, Integer.parseInt(arg)) : v;
            case "append": return v + arg;
            case "prepend": return arg + v;
            case "replaceWith": {
                String[] params = arg.split(",", 2);
                return params.length == 2 ? StringUtils.replace(v, params[0], params[1]) : v;
            }
            case "equals": return String.valueOf(v.equals(arg));
            case "notEquals": return String.valueOf(!v.equals(arg));
            case "add": case "multiply": case "divide": {
                BigDecimal a = GeneralUtils.createBigDecimal(v);
                BigDecimal b = GeneralUtils.createBigDecimal(arg);
                if (a == null || b == null || ("divide".equals(name) && b.signum() == 0)) {
                    return v;
                }
                return ("add".equals(name) ? a.add(b) : "multiply".equals(name) ? a.multiply(b)
                        : a.divide(b, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros()).toPlainString();
            }
            case "formatNumber": return try2ConvertAndFormatToNumber(v, arg, getLocale(userServiceContext, true));
            case "formatDate": return try2ConvertAndFormatToDate(v, arg, userServiceContext, false,
                    userServiceContext == null ? TimeZone.getDefault().getID() : userServiceContext.getUserTimeZoneId());
            case "split": return Arrays.asList(GeneralUtils.splitWithTrim(v, StringUtils.defaultIfEmpty(arg, ",")));
            case "asList": case "asArray": return values;
            case "asLength": return String.valueOf(StringUtils.isBlank(v) ? 0 : values.size());
            case "join": return StringUtils.join(values, StringUtils.defaultIfEmpty(arg, ","));
            case "get": return NumberUtils.isDigits(arg) && Integer.parseInt(arg) < values.size() ? values.get(Integer.parseInt(arg)) : "";
            default: return v;
        }
    }

    /**
     * A date in epoch milliseconds shown with the pattern in the time zone; another value is given
     * back as it is, or as "" when strict.
     */
    public static String try2ConvertAndFormatToDate(String value, String format, UserServiceContext userServiceContext, boolean strict, String timeZoneId) {
        if (!GeneralUtils.isLongNumber(value) || StringUtils.isBlank(format)) {
            return strict ? "" : GeneralUtils.unnullify(value);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, getLocale(userServiceContext, true));
        dateFormat.setTimeZone(StringUtils.isBlank(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
        return dateFormat.format(new Date(Long.parseLong(value.trim())));
    }

    /** The current user's locale (forUser), else the site's. */
    public static Locale getLocale(UserServiceContext userServiceContext, boolean forUser) {
        if (userServiceContext == null || userServiceContext.getLocaleManager() == null) {
            return Locale.getDefault();
        }
        return forUser ? userServiceContext.getLocaleManager().getLocale(AuthenticatedUserThreadLocal.get())
                : userServiceContext.getLocaleManager().getSiteDefaultLocale();
    }

    /** A field path with properties or functions is shown as text (html when a function makes html). */
    public static RegEntryDef transformRegEntryDefIfRequired(UserServiceContext userServiceContext, RegEntryDef def, FieldProperty fieldProperty) {
        if (fieldProperty == null || !fieldProperty.isComplex()) {
            return def;
        }
        return fieldProperty.hasHtmlFunctions() ? def.toHtmlRegEntryDef() : def.toTextRegEntryDef();
    }

    /** Every field name the expression names (functions aside) is a field of the given list. */
    public static boolean hasRefsToLocalOnlyFieldDefs(String expression, List<RegEntryDef> fieldDefs) {
        if (StringUtils.isBlank(expression)) {
            return true;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*(\\s*\\()?").matcher(expression.replaceAll("'[^']*'|\"[^\"]*\"", ""));
        while (m.find()) {
            if (m.group(1) == null && !"true".equalsIgnoreCase(m.group()) && !"false".equalsIgnoreCase(m.group())
                    && RegEntryDef.findDefinition(fieldDefs, extractRoot(m.group())) == null) {
                return false;
            }
        }
        return true;
    }

    /** The definition of a smart field's sub-field ("ref.title": "title" of the referred form). */
    public static RegEntryDef findFieldDef(String fieldName, RegEntryDef def, UserServiceContext userServiceContext) {
        FieldProperty property = FieldProperty.create(fieldName);
        if (def == null || !def.isSmartDef() || !property.hasRemaining() || userServiceContext == null || userServiceContext.getPageManager() == null) {
            return null;
        }
        RegEntryValueReference ref = def.getSmartDefRef();
        com.atlassian.confluence.pages.AbstractPage page = NumberUtils.isDigits(ref.getPageId())
                ? userServiceContext.getPageManager().getAbstractPage(Long.parseLong(ref.getPageId())) : null;
        if (page == null) {
            return null;
        }
        List<RegEntryDef> defs = MacroUtils.findFieldDefs(new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(page.toPageContext()),
                ref.getFormName(), page.getBodyAsString(), userServiceContext, true);
        return RegEntry.findRegEntryDef(extractRoot(property.getRemaining()), defs);
    }

    /** The field of a DB or web-service backed def refers to a row there (it is not a value list). */
    public static boolean determineIfProxy(RegEntryDef def) {
        return def != null && (def.isDbDef() || def.isWsDef()) && !def.hasValues();
    }

    public static RegEntry tryToLoadFromDB(UserServiceContext userServiceContext, RegEntryDef def, String fieldName, String rawValue, boolean proxy) {
        return loadReferenced(def, fieldName, rawValue);
    }

    public static RegEntry tryToLoadFromWS(UserServiceContext userServiceContext, RegEntryDef def, String fieldName, String rawValue, boolean proxy) {
        return loadReferenced(def, fieldName, rawValue);
    }

    /** The id and the label of the value the field's loaded values hold for the raw value. */
    private static RegEntry loadReferenced(RegEntryDef def, String fieldName, String rawValue) {
        if (def == null || StringUtils.isBlank(rawValue)) {
            return null;
        }
        RegEntry entry = RegEntry.createFromKeyValue("id", rawValue);
        entry.addFieldValue(fieldName, rawValue);
        entry.addFieldValue("label", def.tryToGetLabelForValue(rawValue));
        return entry;
    }

    /** What the full-text index keeps for the field of the entry: its export value. */
    public static String extractValueForIndex(List<RegEntryDef> defs, UserServiceContext userServiceContext, RegEntry entry, RegEntryDef def) {
        return def.getValueForExport(lookupFieldValue(entry, def.getName(), def, defs, userServiceContext, false, true));
    }
}
