/*
 * Holds the host services the forms' macros need, each set through its own setter, and bundles
 * them into a UserServiceContext per page. Its static helpers serve formulas and views.
 * generateEntryKey builds an entry's key from its key fields. calculateExpression uses those keys
 * to pick entries of a dataset, substitutes their field values into a formula and sums the
 * results. getFilter, applyFilter and isWithViewRights resolve filters and check access. The
 * cacheForKeys map passed through these calls is filled by generateEntryKey and read back on later
 * calls for the same entry and key fields.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.Expression;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the forms' macros: the host services (set by name), the user service context made from
 * them, the error view, and the formula helpers (entry keys, expressions) the core shares.
 */
public abstract class AbstractConfiFormMacro {
    /**
     * Template path built from the package of ConfiFormMacro, which is named without an import and
     * so sits in this package. The dots become slashes, giving
     * com/calnetor/confluence/plugins/confiforms/templates/error.vm.
     */
    public static final String ERROR_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/error.vm";

    /**
     * Set only through the setters below, and null until then. createUserServiceContext passes
     * them on as they are, so the setters must run before it is called.
     */
    protected PermissionManager permissionManager;
    protected UserAccessor userAccessor;
    protected PageManager pageManager;
    protected ConfiFormsSettingsManager confiFormsSettingsManager;
    protected StorageManager storageManager;
    protected XhtmlContent xhtmlUtils;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected LocaleManager localeManager;
    protected TimeZoneManager timeZoneManager;
    protected I18NBeanFactory i18NBeanFactory;
    protected AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }
    public void setUserAccessor(UserAccessor userAccessor) { this.userAccessor = userAccessor; }
    public void setPageManager(PageManager pageManager) { this.pageManager = pageManager; }
    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) { this.confiFormsSettingsManager = confiFormsSettingsManager; }
    public void setStorageManager(StorageManager storageManager) { this.storageManager = storageManager; }
    public void setXhtmlContent(XhtmlContent xhtmlUtils) { this.xhtmlUtils = xhtmlUtils; }
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) { this.formatSettingsManager = formatSettingsManager; }
    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) { this.jiraConnectionManager = jiraConnectionManager; }
    public void setLocaleManager(LocaleManager localeManager) { this.localeManager = localeManager; }
    public void setTimeZoneManager(TimeZoneManager timeZoneManager) { this.timeZoneManager = timeZoneManager; }
    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) { this.i18NBeanFactory = i18NBeanFactory; }
    public void setAttachmentManager(AttachmentManager attachmentManager) { this.attachmentManager = attachmentManager; }
    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) { this.userMacroLibraryManager = userMacroLibraryManager; }

    protected UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager,
                localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
    }

    /** The error view with the message of the exception (a plain error box when the view cannot be made). */
    protected Streamable renderError(Map<String, Object> velocityContext, MacroExecutionException e, UserServiceContext userServiceContext) {
        // The error is logged before rendering, so the cause is kept even when the template fails.
        ConfiLogger.log("ConfiForms error, " + e.getMessage(), e);
        // The message is escaped before it reaches the template; the fallback box below escapes it
        // the same way.
        velocityContext.put("errorInPreviewHtml", GeneralUtils.xssSafe(e.getMessage()));
        try {
            return Streamables.from(PerformanceTrackingVelocityRenderer.getRenderedTemplate(ERROR_TEMPLATE, velocityContext));
        } catch (Exception renderFailure) {
            return Streamables.from("<div class=\"aui-message aui-message-error\"><p>" + GeneralUtils.xssSafe(e.getMessage()) + "</p></div>");
        }
    }

    /**
     * The key of the entry for the key fields: their values joined by "|" ("" without key
     * fields), kept in the cache by entry.
     */
    public static String generateEntryKey(Collection<ConfiFormField> keys, RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
        // A null entry also gives "", before any cache lookup.
        if (keys == null || keys.isEmpty() || entry == null) {
            return "";
        }
        // The cache key pairs the entry's temporary or stored id with the key fields' text form,
        // so the same entry keyed by different fields gets separate slots. A null cacheForKeys
        // turns caching off.
        String cacheKey = entry.getTempIdOrId() + "#" + keys;
        if (cacheForKeys != null && cacheForKeys.containsKey(cacheKey)) {
            return cacheForKeys.get(cacheKey);
        }
        List<String> values = new ArrayList<>();
        for (ConfiFormField key : keys) {
            RegEntryDef def = RegEntry.findRegEntryDef(key.getName(), defs);
            values.add(ValueFinder.lookupFieldValue(entry, key.getName(), def, defs, userServiceContext, false, true));
        }
        // For example, key field values "A" and "B" give "A|B". StringUtils.join writes a null
        // value as empty, so a null second value gives "A|".
        String generated = StringUtils.join(values, "|");
        if (cacheForKeys != null) {
            cacheForKeys.put(cacheKey, generated);
        }
        return generated;
    }

    public static Object calculateExpression(String expression, RegEntry entry, String key, Collection<ConfiFormField> keys, List<RegEntry> entries,
                                             List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
        // Non-failing form: a formula that does not evaluate gives its prepared text instead of
        // throwing.
        return calculateExpression(expression, entry, key, keys, entries, false, defs, userServiceContext, cacheForKeys);
    }

    /**
     * The formula on the entries of the dataset that have the entry's key (all when the key is
     * blank): "[entry.field]" and the bare names of the form's fields take each entry's values, and
     * the numeric results are added up. A formula that is no arithmetic gives its text, unless
     * failOnError.
     */
    public static Object calculateExpression(String expression, RegEntry entry, String key, Collection<ConfiFormField> keys, List<RegEntry> entries,
                                             boolean failOnError, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        // A copy is sorted so the caller's defs keep their order. The longest names come first (a
        // null name counts as length 0), so below a longer name is replaced before a shorter one
        // that could occur inside it.
        List<RegEntryDef> fieldDefs = defs == null ? new ArrayList<>() : new ArrayList<>(defs);
        fieldDefs.sort(Comparator.comparingInt((RegEntryDef d) -> d.getName() == null ? 0 : d.getName().length()).reversed());
        BigDecimal sum = null;
        String text = null;
        // Without entries only the given entry is evaluated. If that entry is null too, no row
        // runs and the result is null.
        for (RegEntry row : entries == null || entries.isEmpty() ? java.util.Collections.singletonList(entry) : entries) {
            // With a non-blank key, rows whose generated key differs are skipped. Keys go through
            // cacheForKeys, so each row is keyed once per set of key fields.
            if (row == null || StringUtils.isNotBlank(key) && !key.equals(generateEntryKey(keys, row, defs, userServiceContext, cacheForKeys))) {
                continue;
            }
            RegEntry withContext = ValueFinder.createCopyWithContext(row, userServiceContext);
            // Context references are resolved before bare names, against what
            // createCopyWithContext returned rather than the row itself.
            String prepared = ValueFinder.applyContextDataVars(expression, withContext, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
            for (RegEntryDef def : fieldDefs) {
                // Formula fields and nameless defs stay in the text as written.
                if (StringUtils.isNotBlank(def.getName()) && !def.isFormula()) {
                    String value = ValueFinder.lookupFieldValue(withContext, def.getName(), def, fieldDefs, userServiceContext, false, true);
                    // The lookarounds replace a name only as a whole token: not after a word
                    // character, dot or quote, and not before a word character or "(". So
                    // "entry.qty", "'qty'", "qty2" and "qty(" are left alone. A value that is not
                    // a number becomes 0. With qty 2 and price 3.5, "qty*price" becomes "2*3.5".
                    prepared = prepared.replaceAll("(?<![\\w.'\"])" + java.util.regex.Pattern.quote(def.getName()) + "(?![\\w(])",
                            java.util.regex.Matcher.quoteReplacement(GeneralUtils.isNumber(value) ? value : "0"));
                }
            }
            try {
                // Each row's result is added to the running sum. "qty*10" over rows with qty 2 and
                // 3 gives 20 + 30 = 50.
                BigDecimal value = new Expression(prepared, userServiceContext).eval();
                sum = sum == null ? value : sum.add(value);
            } catch (IllegalArgumentException e) {
                if (failOnError) {
                    throw e;
                }
                text = prepared;
            }
        }
        // One row that evaluates is enough to return a number; the text is returned only when no
        // row did.
        return sum != null ? sum : text;
    }

    /** The user may see the form's data: an admin of the form, or a viewer of the form's storage page. */
    public static boolean isWithViewRights(ConfiFormsPage confiFormsPage, String formName, PermissionManager permissionManager, UserMacroLibraryManager userMacroLibraryManager,
                                           XhtmlContent xhtmlUtils, UserServiceContext userServiceContext, ConfiFormsSettingsManager confiFormsSettingsManager) {
        // Without a page the result is false.
        com.atlassian.confluence.core.ContentEntityObject page = confiFormsPage == null ? null : confiFormsPage.getOriginalCEO();
        // Super rights are checked first. The view permission is checked for this thread's
        // authenticated user, and only when permissionManager has been set.
        return page != null && (com.calnetor.confluence.plugins.confiforms.util.MacroUtils.isWithSuperRights(page, formName, userServiceContext)
                || permissionManager != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), com.atlassian.confluence.security.Permission.VIEW, page));
    }

    /** A view's filter with the "[entry.x]" references of the given entry (when one is given) resolved; "" for none. */
    public static String getFilter(String filter, String formName, com.atlassian.confluence.content.render.xhtml.ConversionContext conversionContext, RegEntry entry, UserServiceContext userServiceContext) {
        // Without an entry the filter is only trimmed.
        return StringUtils.isBlank(filter) ? "" : entry == null ? filter.trim()
                : ValueFinder.applyContextDataVars(filter.trim(), entry, AuthenticatedUserThreadLocal.get(), null, false, true, userServiceContext);
    }

    /** The entries the filter matches (all of them for a blank filter), the filter's context references resolved first. */
    public static List<RegEntry> applyFilter(List<RegEntry> entries, String filter, List<RegEntryDef> defs, Long pageId, boolean caseSensitive, UserServiceContext userServiceContext) {
        if (StringUtils.isBlank(filter)) {
            // The same list object is returned, not a copy.
            return entries;
        }
        // A null page id is passed on as 0.
        String prepared = GeneralUtils.prepareFilter(filter, defs, pageId == null ? 0 : pageId, userServiceContext, null);
        // The matcher gets the inverse of caseSensitive as its third argument.
        return new com.calnetor.confluence.plugins.confiforms.util.FilterMatcher(defs, userServiceContext, !caseSensitive).matches(entries, prepared);
    }
}
