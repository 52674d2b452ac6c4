package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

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
                if (name.startsWith(n)) {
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
            context.put("_useragent", String.valueOf(request.getHeader("User-Agent")));
        }
        boolean hasPage = userServiceContext != null && userServiceContext.getConfiFormsPage() != null
                && userServiceContext.getConfiFormsPage().getCurrentEntityObject() != null;
        context.put("_page", hasPage ? userServiceContext.getConfiFormsPage().getCurrentEntityObject().getIdAsString() : "0");
        return context;
    }
}
