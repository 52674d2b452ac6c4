/*
 * Handles one submission of a form. It resolves the storage page and reads the form's field
 * definitions, field rules and IFTTT rules from that page's body. Blocking conditions (lock,
 * read-only mode, evaluation limits, record ownership) are gathered as session errors before any
 * value is touched. Values are then copied from the request into a new or stored entry field by
 * field, formulas are recalculated, and the entry is validated and its field rules applied. Only
 * with no errors and no validate-only flag is the entry saved, under a cluster-wide lock named
 * after page and form. Every exit goes through done, which turns the errors, the fields in error
 * and the entry id into the JSON in readyHtml.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsEventsAwareException;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Saves (or only validates) a form post: the values of the form's fields come from the request
 * parameters ("registrationFormName", "storagePageId", "entryId"), uploaded files become
 * attachments of the storage page, comments are appended; the entry is then checked against the
 * required fields and the field rules and stored under the form's cluster lock (unless setNoLock).
 * The answer is a JSON summary in readyHtml.
 */
public class SaveAction extends BaseAction {
    protected String readyHtml = "";
    /**
     * The event returned by the storage save, later used for redirects and script instructions;
     * null if the save never ran.
     */
    protected IFTTTEvent savedEvent;
    /**
     * Names of the fields this request set a value for.
     */
    protected List<String> fields = new ArrayList<>();
    /**
     * Fields reported in the JSON as invalid or required but empty; the required-field loop never
     * adds a name twice.
     */
    protected List<String> fieldsWithError = new ArrayList<>();
    protected boolean reportFieldErrors;
    protected AccessModeCompatService accessModeCompatService;
    /**
     * The entry being saved; stays null when a stored record was not found or may not be changed,
     * and done then reports an empty id.
     */
    private RegEntry regEntry;
    private AbstractPage page;
    /**
     * Set by setNoLock; skips both the form's "locked" check and the cluster lock around the save.
     */
    private boolean noLock;
    /**
     * When set, no redirects or script instructions follow a successful save.
     */
    private boolean apiCall;
    private boolean skipIFTTTExecute;
    /**
     * Keeps the stored values of fields the request leaves out, as inline edits and already saved
     * entries do.
     */
    private boolean lookupExistingValues;

    /** The fields of a comma-separated list of field names ("" gives none). */
    public static Collection<ConfiFormField> asConfiFormFields(String fieldNames) {
        return ConfiFormField.toFields(GeneralUtils.splitWithTrim(GeneralUtils.unnullify(fieldNames), ","));
    }

    /** A form is locked when its "locked" parameter is true. */
    public static boolean isLocked(String formName, List<MacroDefinition> macroDefinitions) {
        // Boolean.parseBoolean gives false for null, so a form without the parameter is never
        // locked.
        return Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "locked"));
    }

    public static boolean isFileFieldDef(RegEntryDef def) {
        return def != null && def.isFile();
    }

    /** Removes this version of the attachment from the page, in a transaction; its other versions stay. */
    public static void attemptToDeleteAttachment(AttachmentManager attachmentManager, TransactionTemplate transactionTemplate, Attachment attachment) {
        // A null attachment is skipped without starting a transaction.
        if (attachment != null) {
            transactionTemplate.execute(() -> {
                attachmentManager.removeAttachmentVersionFromServer(attachment);
                return null;
            });
        }
    }

    /** Appends a comment (with the time and its author) to the comment field's value. */
    public static void addCommentFieldValue(String fieldValue, String user, RegEntryDef def, RegEntry regEntry) {
        // The values are packed as a request-like map keyed by the field name plus metadata
        // suffixes, so the field definition reads the comment, its time in milliseconds and its
        // author the same way it reads posted parameters.
        Map<String, String[]> params = new HashMap<>();
        params.put(def.getName(), new String[]{fieldValue});
        params.put(def.getName() + CommentRegEntryDef.METADATA_TIMESTAMP, new String[]{String.valueOf(System.currentTimeMillis())});
        params.put(def.getName() + CommentRegEntryDef.METADATA_USER, new String[]{GeneralUtils.unnullify(user)});
        // The new comment is merged into the stored value rather than replacing it; def must be a
        // MultiValueSupportRegEntryDef or the cast fails.
        regEntry.addFieldValue(def.getName(), ((MultiValueSupportRegEntryDef) def).merge(regEntry.getFieldValue(def.getName()), def.getParameterValue(def.getName(), params)));
    }

    /** Removes the comments with that hash from the comment field's value. */
    public static void removeComment(String commentHash, RegEntryDef def, RegEntry regEntry) {
        // def must be a CommentRegEntryDef for the cast to succeed.
        regEntry.addFieldValue(def.getName(), ((CommentRegEntryDef) def).remove(regEntry.getFieldValue(def.getName()), commentHash));
    }

    public void setPage(AbstractPage page) { this.page = page; }
    /**
     * A page given with setPage wins over the page of the action's own context.
     */
    @Override public AbstractPage getPage() { return page != null ? page : super.getPage(); }
    public void setAPICall(boolean apiCall) { this.apiCall = apiCall; }
    public void setSkipIFTTTExecute(boolean skipIFTTTExecute) { this.skipIFTTTExecute = skipIFTTTExecute; }
    public void setLookupExistingValues(boolean lookupExistingValues) { this.lookupExistingValues = lookupExistingValues; }
    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) { this.accessModeCompatService = accessModeCompatService; }
    public void setNoLock() { this.noLock = true; }
    public String getReadyHtml() { return readyHtml; }
    public RegEntry getRegEntry() { return regEntry; }

    public HttpRequestHelper getHttpRequestHelper() {
        // A new helper is built over the current request on each call.
        return new HttpRequestHelper(getCurrentRequest());
    }

    /** Validate only when asked by the "validateOnly" parameter. */
    protected boolean getValidateOnly() {
        return Boolean.parseBoolean(getParameterValue("validateOnly"));
    }

    /** JSON headers (forced: replacing a Content-Type already set). */
    protected void setHeaders(boolean force) {
        HttpServletResponse response = AppActionContext.getResponse();
        // Unforced, an existing Content-Type is kept; done uses this mode, so a type set earlier
        // in the request is not overwritten.
        if (response != null && (force || !response.containsHeader("Content-Type"))) {
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            response.setHeader("Content-Disposition", "inline");
        }
    }

    @Override
    public String execute() throws Exception {
        String formName = getParameterValue("registrationFormName");
        String entryId = getParameterValue("entryId");
        AbstractPage storagePage = getContentPage(getParameterValue("storagePageId"));
        // Without a usable storagePageId the entry is stored on the action's own page.
        storagePage = storagePage == null ? getPage() : storagePage;
        // Errors recorded below are kept in the session under this scope built from the form and
        // entry.
        String scope = createScope(formName, entryId);
        // The license is checked before any page lookup, so an invalid license returns ERROR
        // without reading the form.
        if (!validLicense()) {
            return done(ERROR);
        }
        if (storagePage == null || StringUtils.isBlank(formName)) {
            addActionErrorToSession("Form '" + GeneralUtils.unnullify(formName) + "' or its page could not be found", scope);
            return done(ERROR);
        }
        // The page the form is shown on, when different, is passed to the rules and the save next
        // to the storage page.
        AbstractPage currentPage = getPage() == null ? storagePage : getPage();
        ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
        String body = storagePage.getBodyAsString();
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, currentPage, formName));
        List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, body, userServiceContext, false);
        Map<String, UserMacroConfig> userMacros = userServiceContext.getUserMacroLibraryMacros();
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacros, userServiceContext);
        // With skipIFTTTExecute the save receives an empty rule list, so no IFTTT actions run for
        // it.
        List<IFTTTRule> iftttRules = skipIFTTTExecute ? Collections.<IFTTTRule>emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, body, xhtmlUtils, userMacros, userServiceContext);
        List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, body, xhtmlUtils, false, defs, true, userMacros, userServiceContext);
        String username = AuthenticatedUserThreadLocal.getUsername();
        // Admin rights decide below whether other users' or read-only records may be changed and
        // whether debug mode applies.
        boolean isAdmin = isWithSuperRights(storagePage, formName, userServiceContext);
        boolean validateOnly = getValidateOnly();

        // This check and the next two only add errors and do not return; they are all reported
        // together by the check after the entry lookup.
        if (!noLock && isLocked(formName, macroDefinitions)) {
            String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            addActionErrorToSession(StringUtils.isBlank(lockedMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked", new Object[0]) : lockedMessage, scope);
        }
        // Read-only mode blocks only real saves: validate-only requests still run, and so does
        // every request when the settings allow bypassing read-only mode.
        if (!validateOnly && accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            addActionErrorToSession("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ", scope);
        }
        if (!validateOnly && isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
            addActionErrorToSession("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. "
                    + "If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!", scope);
        }

        RegEntry previousState = null;
        // With an entryId the stored record is edited in place, and a copy of it is kept as
        // previousState for the save; without one a new entry is started.
        if (StringUtils.isNotBlank(entryId)) {
            RegEntry stored = storageManager.findById(storagePage, formName, entryId);
            boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
            if (stored == null) {
                addActionErrorToSession("Record by given id could not be found in the form's dataset", scope);
            } else if (!isAdmin && (!stored.isOwnedBy(username) || readonlyAfterRegistration)) {
                addActionErrorToSession("You are not allowed to change this record", scope);
            } else {
                previousState = stored.createCopy();
                regEntry = stored;
            }
        } else {
            regEntry = new RegEntry();
        }
        // regEntry is null here only if the stored record was rejected, which has already added an
        // error.
        if (hasErrors() || regEntry == null) {
            return done(ERROR);
        }

        Map parameters = getParameters();
        // When keepMissing is false (a new entry outside inline edit and lookup), every
        // non-formula field absent from the request is set to "", so an unposted "email" becomes
        // empty; when true, only posted fields change.
        boolean keepMissing = lookupExistingValues || Boolean.parseBoolean(getParameterValue("inlineEdit")) || regEntry.isSaved();
        for (RegEntryDef def : defs) {
            String name = def.getName();
            // Read-only and edit-restricted fields are left untouched, not even cleared.
            if (def.isReadOnly() || MacroUtils.isEditRestricted(def, permissionManager, userAccessor, username)) {
                continue;
            }
            if (def.isFile()) {
                // Uploaded files take precedence; a posted value for a file field is used only
                // when nothing was uploaded, and with neither the field keeps its value.
                String value = storeUploadedFiles(def, storagePage, validateOnly);
                if (value == null && parameters.containsKey(name)) {
                    value = def.getParameterValue(name, parameters);
                }
                if (value != null) {
                    regEntry.addFieldValue(name, value);
                    fields.add(name);
                }
            } else if (def instanceof CommentRegEntryDef) {
                String comment = getParameterValue(name);
                if (StringUtils.isNotBlank(comment)) {
                    // Comments are appended only when non-blank; with anonymousInput the author is
                    // stored as "".
                    addCommentFieldValue(comment, Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "anonymousInput")) ? "" : username, def, regEntry);
                    fields.add(name);
                }
            } else if (parameters.containsKey(name) || !keepMissing && !def.isFormula()) {
                String value = GeneralUtils.unnullify(def.getParameterValue(name, parameters));
                // Empty values skip this check and are left to the required-field loop; an invalid
                // value is still put on the entry, but the errors stop the save.
                if (StringUtils.isNotEmpty(value) && !def.isValid(value)) {
                    fieldsWithError.add(name);
                    validationAwareSupport.addFieldError(name, StringUtils.isBlank(def.getValidationMessage()) ? def.getTitle() : def.getValidationMessage());
                    addActionErrorToSession(StringUtils.isBlank(def.getValidationMessage())
                            ? getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsInvalid", new Object[]{def.getTitle()}) : def.getValidationMessage(), scope);
                }
                regEntry.addFieldValue(name, value);
                fields.add(name);
            }
        }

        // Formulas are recalculated after all inputs are set, so they see the posted values, and
        // before validation and rules read the entry.
        recalculateFormulas(userServiceContext, defs, new HashMap<>(), regEntry);
        ValidationResult validation = validateEntry(regEntry, defs, (key, args) -> getText(key, args));
        applyRules(fieldRules, regEntry, storagePage, currentPage, formName, defs, userServiceContext, false, false, validation);
        for (RegEntryDef def : defs) {
            // Required fields that are not auto fields and are still empty after formulas and
            // rules are listed once each; this loop adds no action error itself.
            if (def.isRequired() && !def.isAutoField() && def.isEmptyValue(GeneralUtils.unnullify(regEntry.getFieldValue(def.getName()))) && !fieldsWithError.contains(def.getName())) {
                fieldsWithError.add(def.getName());
            }
        }
        addValidationErrors(scope, validation);
        // Validate-only ends here with SUCCESS when nothing failed, having stored neither the
        // entry nor any uploaded file.
        if (hasErrors() || validateOnly) {
            return done(hasErrors() ? ERROR : SUCCESS);
        }

        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean isDebug = isAdmin && isFormDebugMode(formName, macroDefinitions);
        // One lock per storage page and form, e.g. "confiforms.save.123.orders", so concurrent
        // saves of the same form on the same page run one at a time. There is no lock with
        // setNoLock or without a cluster lock service.
        Lock lock = noLock || clusterLockService == null ? null : clusterLockService.getLockForName("confiforms.save." + storagePage.getId() + "." + formName);
        if (lock != null) {
            lock.lock();
        }
        try {
            boolean enableAudit = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "enableAudit"));
            savedEvent = storageManager.save(storagePage, currentPage, formName, regEntry, new LinkedHashSet<>(), enableAudit, username, iftttRules, previousState,
                    FormExecutionContext.create(disableReindex, isDebug, isBypassAttachmentCreatePermission(formName, macroDefinitions)), defs);
        } catch (ConfiFormsEventsAwareException e) {
            // An events-aware failure becomes a session error and ERROR; any other exception
            // propagates after the finally block releases the lock.
            addActionErrorToSession(e.getMessage(), scope);
            return done(ERROR);
        } finally {
            // The lock is released on every path out of the save, including exceptions.
            if (lock != null) {
                lock.unlock();
            }
        }
        if (!apiCall) {
            handleRedirectsAndJavaScriptInstructions(scope, savedEvent);
        }
        return done(SUCCESS);
    }

    /** The JSON summary of this run becomes readyHtml, and JSON headers are set. */
    private String done(String result) {
        // A new entry with an empty required field gives
        // {"errors":[...],"fieldsWithError":["email"],"id":""}; the id is "" whenever there is no
        // entry or it has no id yet.
        readyHtml = new JSONObject().put("errors", validationAwareSupport.getActionErrors()).put("fieldsWithError", fieldsWithError)
                .put("id", regEntry == null || regEntry.getId() == null ? "" : regEntry.getId()).toString();
        setHeaders(false);
        return result;
    }

    /**
     * Stores each file uploaded for the field as an attachment of the storage page (validate-only:
     * nothing stored) and gives the field's value for them, or null when none was uploaded.
     */
    private String storeUploadedFiles(RegEntryDef def, AbstractPage storagePage, boolean validateOnly) throws Exception {
        // No request, a non-multipart request, no files for the field, or validate-only all give
        // null, which lets the caller fall back to a posted value.
        HttpRequestHelper helper = getCurrentRequest() == null ? null : getHttpRequestHelper();
        File[] files = helper == null || !helper.isMultiPart() ? null : helper.getFiles(def.getName());
        if (files == null || files.length == 0 || validateOnly) {
            return null;
        }
        String[] names = helper.getFileNames(def.getName());
        String[] types = helper.getContentTypes(def.getName());
        String value = null;
        for (int i = 0; i < files.length; i++) {
            // Names and content types are matched to files by index; a missing name falls back to
            // the stored file's own name and a missing type to application/octet-stream.
            String fileName = names != null && names.length > i ? names[i] : files[i].getName();
            String contentType = types != null && types.length > i ? types[i] : "application/octet-stream";
            try (InputStream in = new FileInputStream(files[i])) {
                fileUploadManager.storeResource(new InputStreamAttachmentResource(in, fileName, contentType, files[i].length(), "Uploaded via form " + def.getName()), storagePage);
            }
            // The stream is already closed when the attachment is looked up by the same file name
            // to read its id and version.
            Attachment attachment = attachmentManager.getAttachment(storagePage, fileName);
            Map<String, String[]> params = new HashMap<>();
            params.put(def.getName(), new String[]{fileName});
            params.put(def.getName() + FileRegEntryDef.METADATA_CT, new String[]{contentType});
            params.put(def.getName() + FileRegEntryDef.METADATA_ATTACH_ID, new String[]{String.valueOf(attachment.getId())});
            params.put(def.getName() + FileRegEntryDef.METADATA_VERSION, new String[]{String.valueOf(attachment.getVersion())});
            // Each file's name, content type, attachment id and version are merged into one value
            // that starts as null and accumulates across the loop.
            value = ((MultiValueSupportRegEntryDef) def).merge(value, def.getParameterValue(def.getName(), params));
        }
        return value;
    }
}
