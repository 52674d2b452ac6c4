/*
 * Gives every form action the host services (injected through setters), request parameter helpers,
 * permission and licence checks, and the field-rule engine that validates entries and sets their
 * values. Messages, errors, scripts and redirects are kept in the HTTP session under prefixed
 * keys: errors and messages are grouped per scope, built by createScope as formName + "_" +
 * suffix, so that the next page can show them. ConfiFormMacro reads the SESSION_JS keys with the
 * same "formName_" prefix, writes the scripts into the form view and removes them from the
 * session. handleRedirectsAndJavaScriptInstructions stores the redirect, getActiveRedirect reads
 * it, and removeActiveRedirect takes it out while leaving this action able to show it.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts2.ValidationAwareSupport;
import org.json.JSONObject;

/** Base of the forms' actions: host services, request helpers, permissions, licence, session messages and the field rules. */
public class BaseAction extends AbstractPageAwareAction {
    /** The session attribute that keeps the errors to show on the next page, per scope. */
    static final String SESSION_ERRORS = "confiforms.action.errors.";
    /**
     * Messages are stored by keep() under this prefix plus the scope, as a list that grows with
     * each call.
     */
    static final String SESSION_MESSAGES = "confiforms.action.messages.";
    /**
     * A single key with no scope suffix; clearActionWarningsInSession removes it (and any key that
     * starts with it).
     */
    static final String SESSION_WARNINGS = "confiforms.action.warnings";
    /**
     * Holds one RedirectPoint; a later redirect instruction overwrites an earlier one.
     */
    static final String SESSION_REDIRECT = "confiforms.action.redirect";
    /**
     * Public because ConfiFormMacro matches session keys on this prefix + formName + "_", which is
     * the form part of a scope made by createScope; each key holds a list of script strings.
     */
    public static final String SESSION_JS = "confiforms.action.js.";
    /** The records an evaluation licence may hold in one form before saving stops. */
    static final int EVALUATION_RECORDS_LIMIT = 1000;

    /**
     * The services below are set through the setters that follow; none is set by the constructor,
     * so any of them may be null until injection.
     */
    protected StorageManager storageManager;
    protected XhtmlContent xhtmlUtils;
    protected AttachmentManager attachmentManager;
    protected FormatSettingsManager formatSettingsManager;
    protected ConfiFormsSettingsManager confiFormsSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected TimeZoneManager timeZoneManager;
    protected UserMacroLibraryManager userMacroLibraryManager;
    protected OutboundWhitelist outboundWhitelist;
    protected PluginLicenseManager licenseManager;
    protected LicenseService licenseService;
    protected ConfiContentPropertyManager confiContentPropertyManager;
    protected ClusterLockService clusterLockService;
    protected TransactionTemplate transactionTemplate;
    protected FileUploadManager fileUploadManager;
    /** The errors, messages and field errors of this action (the action's own lists are kept here). */
    protected final ValidationAwareSupport validationAwareSupport = new ValidationAwareSupport();
    /**
     * The redirect that removeActiveRedirect took out of the session; getActiveRedirect falls back
     * to it so that this action's result can still show it.
     */
    private RedirectPoint removedRedirect;

    /**
     * setXhtmlUtils and setXhtmlContent fill the same field, so the XhtmlContent service is wired
     * under either property name.
     */
    public void setStorageManager(StorageManager storageManager) { this.storageManager = storageManager; }
    public void setXhtmlUtils(XhtmlContent xhtmlUtils) { this.xhtmlUtils = xhtmlUtils; }
    public void setXhtmlContent(XhtmlContent xhtmlUtils) { this.xhtmlUtils = xhtmlUtils; }
    public void setAttachmentManager(AttachmentManager attachmentManager) { this.attachmentManager = attachmentManager; }
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) { this.formatSettingsManager = formatSettingsManager; }
    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) { this.confiFormsSettingsManager = confiFormsSettingsManager; }
    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) { this.jiraConnectionManager = jiraConnectionManager; }
    public void setTimeZoneManager(TimeZoneManager timeZoneManager) { this.timeZoneManager = timeZoneManager; }
    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) { this.userMacroLibraryManager = userMacroLibraryManager; }
    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) { this.outboundWhitelist = outboundWhitelist; }
    public void setLicenseManager(PluginLicenseManager licenseManager) { this.licenseManager = licenseManager; }
    public void setLicenseService(LicenseService licenseService) { this.licenseService = licenseService; }
    public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager) { this.confiContentPropertyManager = confiContentPropertyManager; }
    public void setClusterLockService(ClusterLockService clusterLockService) { this.clusterLockService = clusterLockService; }
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) { this.transactionTemplate = transactionTemplate; }
    public void setFileUploadManager(FileUploadManager fileUploadManager) { this.fileUploadManager = fileUploadManager; }

    // The action's errors and messages live in validationAwareSupport, so subclasses can read and clear them there.
    @Override public void addActionError(String anErrorMessage) { validationAwareSupport.addActionError(anErrorMessage); }
    @Override public void addActionMessage(String aMessage) { validationAwareSupport.addActionMessage(aMessage); }
    @Override public void addFieldError(String fieldName, String errorMessage) { validationAwareSupport.addFieldError(fieldName, errorMessage); }
    @Override public java.util.Collection<String> getActionErrors() { return validationAwareSupport.getActionErrors(); }
    @Override public java.util.Collection<String> getActionMessages() { return validationAwareSupport.getActionMessages(); }
    @Override public Map<String, List<String>> getFieldErrors() { return validationAwareSupport.getFieldErrors(); }
    @Override public boolean hasActionErrors() { return validationAwareSupport.hasActionErrors(); }
    @Override public boolean hasFieldErrors() { return validationAwareSupport.hasFieldErrors(); }
    @Override public boolean hasErrors() { return validationAwareSupport.hasErrors(); }
    @Override public void clearActionErrors() { validationAwareSupport.clearActionErrors(); }
    @Override public void clearErrors() { validationAwareSupport.clearErrors(); }


    /*--------------------------- request ---------------------------*/

    /** The request this action works on (null outside a request). */
    protected HttpServletRequest getCurrentRequest() {
        // Delegates to GeneralUtils, so actions and the static helpers below, such as
        // storeActionErrorsInSession, see the same request.
        return GeneralUtils.getRequest();
    }

    /** The request parameters (name to String[]). */
    public Map getParameters() {
        HttpServletRequest request = getCurrentRequest();
        // With no request an empty map is returned, so the parameter lookups below give null
        // instead of failing.
        return request == null ? new HashMap<>() : request.getParameterMap();
    }

    /** The first value of the parameter, or null. */
    public String getParameterValue(String name) {
        Object value = getParameters().get(name);
        if (value instanceof String[]) {
            // Servlet parameters come as String[]; an empty array counts as no value, and for a
            // repeated parameter only the first value is used.
            return ((String[]) value).length == 0 ? null : ((String[]) value)[0];
        }
        return value == null ? null : value.toString();
    }

    public boolean hasParameterValue(String name) {
        // A parameter that is present but empty counts as absent.
        return StringUtils.isNotEmpty(getParameterValue(name));
    }

    /** The page of the id (null for no number or no page). */
    public AbstractPage getContentPage(String pageId) {
        // The id is trimmed first, so " 12 " loads page 12; "", "12a" or "-1" give null without a
        // lookup, and a digit string beyond the long range makes Long.parseLong throw.
        return NumberUtils.isDigits(StringUtils.trimToEmpty(pageId)) && pageManager != null ? pageManager.getAbstractPage(Long.parseLong(pageId.trim())) : null;
    }

    protected UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        // Bundles the services this action holds with the given form page, so rules, filters and
        // formulas can reach them through a single object.
        return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, getLocaleManager(),
                timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
    }

    /*--------------------------- permissions and licence ---------------------------*/

    /** A Confluence administrator or an editor of the form's page. */
    protected boolean isWithSuperRights(AbstractPage page, String formName, UserServiceContext userServiceContext) {
        // With no service context an empty map stands in for the user macro library macros.
        return MacroUtils.isWithSuperRights(page, formName, xhtmlUtils, null, userAccessor, AuthenticatedUserThreadLocal.getUsername(),
                userServiceContext == null ? Collections.emptyMap() : userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    /** An administrator of the space of the form's page. */
    protected boolean isSpaceAdmin(AbstractPage page, String formName, UserServiceContext userServiceContext) {
        // Requires a page, the permission manager and a logged-in user; otherwise the answer is
        // false without any permission check.
        return page != null && permissionManager != null && AuthenticatedUserThreadLocal.get() != null
                && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, page.getSpace());
    }

    /** The form's macro turns its debug mode on. */
    protected boolean isFormDebugMode(String formName, List<MacroDefinition> macroDefinitions) {
        return GeneralUtils.isFormDebugMode(formName, macroDefinitions);
    }

    public boolean isAnonymousUser() {
        return AuthenticatedUserThreadLocal.isAnonymousUser();
    }

    /** Attachments may be made without the page's permission: set for the app, or on the form. */
    public static boolean isBypassAttachmentCreatePermission(ConfiFormsSettingsManager settingsManager, String formName, List<MacroDefinition> macroDefinitions) {
        // && binds tighter than ||, so either the app-wide setting or the form macro's
        // "bypassAttachmentCreatePermission" parameter is enough; Boolean.parseBoolean gives false
        // for null or any text other than "true" in any case.
        return settingsManager != null && settingsManager.isBypassAttachmentCreatePermission()
                || Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "bypassAttachmentCreatePermission"));
    }

    protected boolean isBypassAttachmentCreatePermission(String formName, List<MacroDefinition> macroDefinitions) {
        return isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);
    }

    /** No licence error; else the licence message is kept as an action error. */
    public boolean validLicense() {
        // The licence is checked on every call; the result is not cached.
        LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, licenseService, confiContentPropertyManager);
        if (result.hasLicenseError()) {
            // The licence message becomes an action error here, so callers only need to stop when
            // the answer is false.
            addActionError(result.getMessage());
        }
        return !result.hasLicenseError();
    }

    public boolean isEvaluationLicense() {
        // getLicense is read twice: first to see whether a licence is defined, then to take it; no
        // licence manager or no licence means not an evaluation.
        PluginLicense license = licenseManager == null || !licenseManager.getLicense().isDefined() ? null : licenseManager.getLicense().get();
        return license != null && license.getLicenseType() == LicenseType.EVALUATION;
    }

    /** The form of this request (storagePageId, registrationFormName) holds more records than an evaluation may. */
    protected boolean totalRecordsProcessedExceedsLimits(StorageManager storageManager) {
        // The form is found from the request's storagePageId and registrationFormName parameters,
        // not from this action's page.
        AbstractPage page = getContentPage(getParameterValue("storagePageId"));
        // The test is strictly greater than: 1000 records is still within the limit and 1001
        // exceeds it; no page or no storage manager means no excess.
        return page != null && storageManager != null
                && storageManager.findAll(page, getParameterValue("registrationFormName")).getEntries().size() > EVALUATION_RECORDS_LIMIT;
    }

    /** No restrictions, or the user is named in them or is in a group they name. */
    public static boolean hasAccessToConfig(String[] restrictions, UserAccessor userAccessor, String username) {
        // No restrictions, or a single blank one (as a blank setting splits to {""}), leaves
        // access open to everyone, anonymous users included.
        if (restrictions == null || restrictions.length == 0 || restrictions.length == 1 && StringUtils.isBlank(restrictions[0])) {
            return true;
        }
        // Once restrictions exist, an anonymous user or a missing user accessor is denied.
        if (username == null || userAccessor == null) {
            return false;
        }
        for (String restriction : restrictions) {
            // Each entry is trimmed and checked both as a user name and as a group name; for
            // example {"admins", " jdoe"} admits user jdoe and any member of group admins.
            String name = StringUtils.trimToEmpty(restriction);
            if (name.equals(username) || userAccessor.hasMembership(name, username)) {
                return true;
            }
        }
        return false;
    }

    /*--------------------------- session messages ---------------------------*/

    /** The session scope of a form (and an entry or field within it). */
    protected String createScope(String formName, String suffix) {
        // Null parts become "", so for example ("Orders", null) gives "Orders_", and ("Orders",
        // "42") gives "Orders_42".
        return GeneralUtils.unnullify(formName) + "_" + GeneralUtils.unnullify(suffix);
    }

    public void addConfiFormsActionError(String message) {
        addActionError(message);
    }

    protected void addActionErrorToSession(String message, String scope) {
        // The one-argument form always records the error on this action too.
        addActionErrorToSession(message, scope, true);
    }

    /** Keeps the error for the next page; toAction also makes it an error of this action. */
    protected void addActionErrorToSession(String message, String scope, boolean toAction) {
        if (toAction) {
            addActionError(message);
        }
        // The list is wrapped in a new ArrayList because storeActionErrorsInSession appends to it
        // when the key is new, and Collections.singletonList cannot grow.
        storeActionErrorsInSession(new ArrayList<>(Collections.singletonList(message)), scope);
    }

    /** Keeps the message for the next page; toAction also makes it a message of this action. */
    protected void addActionMessageToSession(String message, boolean toAction, String scope) {
        if (toAction) {
            addActionMessage(message);
        }
        // The message is appended to the scope's list, so repeated calls keep every message in
        // order.
        keep(SESSION_MESSAGES + GeneralUtils.unnullify(scope), message);
    }

    /** The warnings kept in the session. */
    @SuppressWarnings("unchecked")
    public List<String> getWarnings() {
        HttpSession session = getCurrentRequest() == null ? null : getCurrentRequest().getSession(false);
        Object kept = session == null ? null : session.getAttribute(SESSION_WARNINGS);
        // The session's own list is returned when one is stored; without a session or a list, a
        // new empty list is returned.
        return kept instanceof List ? (List<String>) kept : new ArrayList<>();
    }

    protected void clearActionErrorsInSession() {
        // Removes the errors of every scope, since the prefix matches all of the per-scope keys.
        clearSession(SESSION_ERRORS);
    }

    protected void clearActionWarningsInSession() {
        clearSession(SESSION_WARNINGS);
    }

    public boolean hasActionErrorsInSession() {
        // getSession(false) avoids creating a session just to answer no.
        HttpSession session = getCurrentRequest() == null ? null : getCurrentRequest().getSession(false);
        if (session != null) {
            for (String name : Collections.list(session.getAttributeNames())) {
                // An error key holding an empty list does not count as an error.
                if (name.startsWith(SESSION_ERRORS) && session.getAttribute(name) instanceof List && !((List<?>) session.getAttribute(name)).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** This action's errors, one per line, or "". */
    public String getErrorMessage() {
        return StringUtils.join(getActionErrors(), "<br/>");
    }

    /** An error box for the exception. */
    protected String createErrorMessageBlock(Exception e) {
        // The message is XML-escaped before being put into the HTML; an exception without a
        // message gives an empty paragraph.
        return "<div class=\"aui-message aui-message-error error\"><p>" + GeneralUtils.escapeXml(GeneralUtils.unnullify(e.getMessage())) + "</p></div>";
    }

    /** Keeps the errors in the user's session under the scope, after those already kept (no request: nothing kept). */
    @SuppressWarnings("unchecked")
    public static void storeActionErrorsInSession(List<String> errors, String scope) {
        // Static, so code without an action instance can keep errors; it finds the request through
        // GeneralUtils.
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request == null || errors == null || errors.isEmpty()) {
            return;
        }
        // A session is created when none exists, since the errors must survive to the next page.
        HttpSession session = request.getSession(true);
        String key = SESSION_ERRORS + GeneralUtils.unnullify(scope);
        // The list already stored under the key is extended rather than replaced, so errors from
        // several calls in one request pile up.
        List<String> kept = session.getAttribute(key) instanceof List ? (List<String>) session.getAttribute(key) : new ArrayList<>();
        kept.addAll(errors);
        session.setAttribute(key, kept);
    }

    @SuppressWarnings("unchecked")
    private void keep(String key, Object value) {
        // With no request there is no session, so the value is dropped.
        if (getCurrentRequest() == null) {
            return;
        }
        HttpSession session = getCurrentRequest().getSession(true);
        // Appends to an existing list or starts a new one; a non-list value under the key is
        // replaced.
        List<Object> kept = session.getAttribute(key) instanceof List ? (List<Object>) session.getAttribute(key) : new ArrayList<>();
        kept.add(value);
        session.setAttribute(key, kept);
    }

    private void clearSession(String prefix) {
        HttpSession session = getCurrentRequest() == null ? null : getCurrentRequest().getSession(false);
        if (session != null) {
            // Collections.list copies the attribute names into a list first, so removing
            // attributes inside the loop does not disturb the iteration.
            for (String name : Collections.list(session.getAttributeNames())) {
                if (name.startsWith(prefix)) {
                    session.removeAttribute(name);
                }
            }
        }
    }

    /*--------------------------- redirects ---------------------------*/

    /** Keeps the event's scripts and (last) redirect of its rules in the session for the next page. */
    protected void handleRedirectsAndJavaScriptInstructions(String scope, IFTTTEvent event) {
        // An event with no context has no instructions, so nothing is kept.
        if (event == null || event.getEventContext() == null) {
            return;
        }
        // Instructions are handled in the order of the event context; for example two redirects
        // leave only the second one in the session.
        for (Object instruction : event.getEventContext()) {
            if (instruction instanceof JavaScriptSnippet) {
                // Each script is appended under the scope's key; ConfiFormMacro writes them into
                // the next view of the form and then removes them.
                keep(SESSION_JS + GeneralUtils.unnullify(scope), ((JavaScriptSnippet) instruction).getScript());
            } else if (instruction instanceof RedirectInstruction && getCurrentRequest() != null) {
                // Redirects are always created for the same window here.
                RedirectPoint point = RedirectPoint.create((RedirectInstruction) instruction, false);
                // The whitelist is checked only when both services are present and enforcement is
                // on; URI.create throws IllegalArgumentException for a location that is not a
                // valid URI.
                if (outboundWhitelist != null && confiFormsSettingsManager != null && confiFormsSettingsManager.isWhitelistEnforced()
                        && !outboundWhitelist.isAllowed(java.net.URI.create(point.getLocation()))) {
                    // The throw stops the loop, so later instructions of the event are not handled
                    // and the rejected redirect is never stored.
                    throw new IllegalArgumentException("Redirect to '" + point.getLocation() + "' is not whitelisted and is not allowed");
                }
                // A session is created if needed, and any redirect already stored is overwritten.
                getCurrentRequest().getSession(true).setAttribute(SESSION_REDIRECT, point);
            }
        }
    }

    public boolean hasToRedirectToCustomUrl() {
        return getActiveRedirect() != null;
    }

    /** The redirect kept for the next page (or the one this action took out of the session), or null. */
    public RedirectPoint getActiveRedirect() {
        HttpSession session = getCurrentRequest() == null ? null : getCurrentRequest().getSession(false);
        // The session's redirect comes first; once removeActiveRedirect has run, the copy it kept
        // is returned instead.
        return session != null && session.getAttribute(SESSION_REDIRECT) instanceof RedirectPoint ? (RedirectPoint) session.getAttribute(SESSION_REDIRECT) : removedRedirect;
    }

    /** Takes the redirect out of the session; this action's result still shows it (active-redirect.vm). */
    protected void removeActiveRedirect() {
        HttpSession session = getCurrentRequest() == null ? null : getCurrentRequest().getSession(false);
        if (session != null) {
            // The redirect is saved before it is removed, so getActiveRedirect keeps returning it
            // for the rest of this action.
            removedRedirect = getActiveRedirect();
            session.removeAttribute(SESSION_REDIRECT);
        }
    }

    /** Where to go after the action, and whether in a new window. */
    public static class RedirectPoint implements java.io.Serializable {
        /**
         * Stored as a session attribute, which is why the class implements Serializable.
         */
        private final String location;
        private final boolean newWindow;

        private RedirectPoint(String location, boolean newWindow) {
            this.location = location;
            this.newWindow = newWindow;
        }

        public static RedirectPoint create(RedirectInstruction instruction, boolean newWindow) {
            return new RedirectPoint(instruction.getLocation(), newWindow);
        }

        public String getLocation() {
            return location;
        }

        public boolean isNewWindow() {
            return newWindow;
        }

        public JSONObject toJSON() {
            // Puts the location and the newWindow flag into a JSON object with those two keys.
            return new JSONObject().put("location", location).put("newWindow", newWindow);
        }
    }

    /*--------------------------- formulas, rules and validation ---------------------------*/

    /** Calculates the entry's calculated fields again, in field order. */
    protected void recalculateFormulas(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, Map<String, String> cacheForKeys, RegEntry entry) {
        // Fields are handled in list order and each result is written to the entry at once, so a
        // calculated field can use the value of one calculated earlier in the list.
        for (RegEntryDef def : fieldDefs) {
            if (def instanceof CalculatedRegEntryDef) {
                Object value = AbstractConfiFormMacro.calculateExpression(((CalculatedRegEntryDef) def).getExpression(), entry, "", new ArrayList<>(),
                        Collections.singletonList(entry), fieldDefs, userServiceContext, cacheForKeys);
                // BigDecimal is written with toPlainString, so 1E+3 is stored as "1000"; any other
                // result goes through String.valueOf, which turns null into "null".
                entry.addFieldValue(def.getName(), value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
            }
        }
    }

    /** Keeps only the first entry of each value of the field (all entries when no field). */
    protected void distinctBy(List<RegEntry> entries, String fieldName, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        // A blank field name leaves the list unchanged.
        if (StringUtils.isBlank(fieldName)) {
            return;
        }
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName.trim());
        Set<String> seen = new HashSet<>();
        // seen.add returns false for a value already seen, so removeIf drops every later
        // duplicate; for values a, b, a, null, null the list keeps the first a, b and the first
        // null, since null becomes "". Without a definition the raw value is compared, otherwise
        // the value as the definition gives it.
        entries.removeIf(entry -> !seen.add(GeneralUtils.unnullify(def == null ? entry.getFieldValue(fieldName.trim()) : entry.getFieldValue(fieldName.trim(), def))));
    }

    /** The validation errors become this action's errors and are kept in the session under the scope. */
    protected void addValidationErrors(String scope, ValidationResult validation) {
        for (String error : validation.getErrors()) {
            // Each error is both added to this action and appended to the scope's session list.
            addActionErrorToSession(error, scope);
        }
    }

    /** Gives the text for a key and its arguments. */
    public interface TextProvider {
        String getText(String key, Object[] args);
    }

    /** The errors found while checking an entry. */
    public static class ValidationResult {
        /**
         * Errors are kept in the order they were found; nothing removes duplicates.
         */
        private final List<String> errors = new ArrayList<>();

        public List<String> getErrors() {
            return errors;
        }

        public void addError(String error) {
            errors.add(error);
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }

    /** A required field without a value is an error ("fieldIsRequired", or the field's own message). */
    public static ValidationResult validateEntry(RegEntry entry, List<RegEntryDef> defs, TextProvider textProvider) {
        ValidationResult result = new ValidationResult();
        for (RegEntryDef def : defs) {
            String value = entry.getFieldValue(def.getName());
            // Auto fields are skipped, and a value counts as missing when it is blank or when the
            // definition calls it empty; for example a required field holding only spaces is
            // reported.
            if (def.isRequired() && !def.isAutoField() && (StringUtils.isBlank(value) || def.isEmptyValue(value))) {
                // A blank validation message on the definition falls back to the generic text,
                // with the field's title as its argument.
                result.addError(StringUtils.isBlank(def.getValidationMessage())
                        ? textProvider.getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsRequired", new Object[]{def.getTitle()}) : def.getValidationMessage());
            }
        }
        return result;
    }

    /**
     * Runs the field rules whose condition the entry meets: value rules set, reset or calculate the
     * target fields' values (inEditor: rules only for the user's actions are skipped); validation rules
     * test the target field's value against their pattern and add their message (or the field name) as an
     * error; on delete only the rules flagged for delete run.
     */
    public static void applyRules(List<ConfiFormFieldRules> rules, RegEntry entry, ContentEntityObject storagePage, ContentEntityObject page, String formName,
                                  List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean onDelete, boolean inEditor, ValidationResult validation) {
        // The cache is shared by every expression rule in this call, so keys looked up by one rule
        // are reused by the next.
        Map<String, String> cacheForKeys = new HashMap<>();
        for (ConfiFormFieldRules rule : rules) {
            // A rule runs only when its delete flag equals onDelete, so on save the delete rules
            // are skipped, and on delete only they run; in the editor, user-action-only rules are
            // skipped, and a rule without target fields never runs.
            if (onDelete != rule.isValidateOnDelete() || inEditor && rule.isOnUserActionOnly() || !rule.isWithActionFieldName()) {
                continue;
            }
            if (StringUtils.isNotBlank(rule.getCondition())) {
                // The condition gets the page id (0 with no page) and the entry in its
                // preparation, then has its context variables resolved before matching.
                String filter = ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(rule.getCondition(), defs, page == null ? 0 : page.getId(), userServiceContext, entry),
                        entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
                // The entry is matched as a one-element list; an empty result means the condition
                // does not hold and the rule is skipped.
                if (new FilterMatcher(defs, userServiceContext).matches(new ArrayList<>(Collections.singletonList(entry)), filter).isEmpty()) {
                    continue;
                }
            }
            // A rule may target several fields, given as a comma-separated list; each name is
            // trimmed, and each target is handled on its own.
            for (String target : GeneralUtils.splitWithTrim(rule.getActionFieldName(), ",")) {
                // A missing value is taken as "", so patterns and the if-empty test see a string,
                // never null.
                String value = GeneralUtils.unnullify(entry.getFieldValue(target));
                // Branches are tested in order, so a validation or delete rule never sets a value,
                // and a reset rule wins over set-value flags.
                if (rule.isValidationRule() || rule.isValidateOnDelete()) {
                    // "[unique]" is stripped from the pattern, and the whole value must match,
                    // ignoring case: pattern "\d{3}" fails "12" and "1234" and passes "123"; a
                    // blank pattern always adds the error.
                    if (StringUtils.isBlank(rule.getValue()) || !Pattern.compile(rule.getValue().replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(value).matches()) {
                        // The error is the rule's second value when one is set, otherwise its
                        // field name.
                        validation.addError(StringUtils.isNotBlank(rule.getValue2()) ? rule.getValue2() : rule.getFieldName());
                    }
                } else if (rule.isResetValue()) {
                    entry.addFieldValue(target, "");
                } else if (rule.isSetValue() || rule.isSetValueIfEmpty() && StringUtils.isBlank(value)) {
                    // Context variables in the rule's value are resolved against the entry as it
                    // stands, so earlier rules' changes to the entry are visible.
                    entry.addFieldValue(target, ValueFinder.applyContextDataVars(GeneralUtils.unnullify(rule.getValue()), entry, AuthenticatedUserThreadLocal.get(), defs, false, false, userServiceContext));
                } else if (rule.isSetExpression()) {
                    // Evaluated against the current entry alone, with the shared cache.
                    Object result = AbstractConfiFormMacro.calculateExpression(rule.getValue(), entry, "", new ArrayList<>(), Collections.singletonList(entry), defs, userServiceContext, cacheForKeys);
                    entry.addFieldValue(target, result instanceof BigDecimal ? ((BigDecimal) result).toPlainString() : String.valueOf(result));
                }
            }
        }
    }
}
