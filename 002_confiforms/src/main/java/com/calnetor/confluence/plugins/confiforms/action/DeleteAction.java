/*
 * Handles a request to delete one form entry and reports the outcome as a JSON string exposed
 * through getStatusHtml. execute reads the request parameters, loads the storage page and parses
 * its body for field definitions, IFTTT rules and confiform macro parameters. It then refuses, in
 * this order, when the form is locked, when Confluence is read-only without a bypass, or when the
 * caller is neither an admin nor the entry's owner. Delete-time validation rules can block removal
 * by putting a field name into the status. Otherwise the storage manager removes the entry, and
 * the events it returns supply the final state, the JavaScript snippets and a redirect.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * DeleteAttachmentAction extends this class: it reuses the status field, the state constants and
 * setHeaders, but replaces execute.
 */
public class DeleteAction extends BaseAction {

    /**
     * Text returned to the caller: a serialized JSON object in this class, and a plain message in
     * the attachment subclass.
     */
    private String status;

    /**
     * These values are written under the JSON key "status". When delete validation fails, the same
     * key holds the failing rule's field name instead.
     */
    protected static final String STATE_DELETED = "DELETED";
    protected static final String STATE_NOT_FOUND = "NOT FOUND";
    protected static final String STATE_LOCKED = "FORM IS LOCKED";
    protected static final String READ_ONLY = "CONFLUENCE IS READ-ONLY";

    /**
     * Injected through the setter. While it is null, the read-only check below is skipped.
     */
    AccessModeCompatService accessModeCompatService;

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }
     
    /*--------------------------------------------------------------------+
    |                                                                     |
    |                               Status                                |
    |                                                                     |
    +--------------------------------------------------------------------*/

    @HtmlSafe
    public String getStatusHtml() {
        // Marked @HtmlSafe, so the Velocity renderer emits the status as written, without HTML
        // escaping.
        return status;
    }

    /**
     * Package-private so that the subclass in this package can store a plain-text status.
     */
    @ParameterSafe
    void setStatus(String status) {
        this.status = status;
    }


    /*--------------------------------------------------------------------+
    |                                                                     |
    |                               Workflow                              |
    |                                                                     |
    +--------------------------------------------------------------------*/  
    
    /**
     * Deletion of a form entry. Checks before deleting include: (a) form lock state; (b) Confluence read-only mode;
     * (c) if entry is owned by the user (admins can delete any entry); (d) validation rules that apply on delete.
     *  
     * @return result of the action, the deletion status is exposed via {@link #getStatusHtml()}
     * @throws Exception unexpected exceptions
     */
    public String execute() throws Exception {
    	
        // Logs every invocation with the dumped request parameters and the username before any
        // check runs.
        ConfiLogger.log("Executing 'delete.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + 
        		" by user = " + AuthenticatedUserThreadLocal.getUsername());

        // Validate license
        if (!validLicense()) {
            // An invalid license returns ERROR before any status is set, so the caller receives no
            // JSON.
            return ERROR;
        }

        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        // The short parameter "f" is used only when registrationFormName is blank. For example,
        // f=orders with no registrationFormName makes formName "orders".
        if (StringUtils.isBlank(formName) && hasParameterValue("f")) {
            formName = getParameterValue("f");
        }
        // Any value other than a case-insensitive "true" yields false, so IFTTT rules are loaded
        // by default.
        boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue("skipIFTTTExecute"));

        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            // A missing storage page propagates as an exception rather than as a JSON status.
            throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
        }

        // Read the storage page body
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());        
        // The stored body is parsed several times below, for field definitions, rules and the
        // macro parameters of the named form.
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
        
        UserServiceContext userServiceContext = createUserServiceContext(
                ConfiFormsPage.create(page, getPage(), formName));
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(
                conversionContext, formName, pageBody, userServiceContext, false);

        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        // With skipIFTTTExecute set, an empty rule list is handed to the remove call instead of
        // the page's rules.
        List<IFTTTRule> ifttRules = skipIFTTTExecute ? 
                Collections.<IFTTTRule>emptyList() :
                MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        // Admin rights replace the ownership check further down and are required before debug mode
        // can be enabled.
        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
                "confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        // Both flags come from the confiform macro named formName. A missing parameter parses as
        // false.
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));
        String username = AuthenticatedUserThreadLocal.getUsername();
        
        JSONObject json = new JSONObject();
        
        // Don't delete if the form is locked for admin and non-admin
        boolean locked = SaveAction.isLocked(formName, macroDefinitions); 
        // The lock is checked before read-only mode and ownership, and it applies to admins as
        // well.
        if (locked) {
            // Check if locked explanation is provided
            String lockedExplanation = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            // A lockedMessage parameter that is not blank replaces the default localized text. A
            // value of only whitespace counts as absent.
            String status = lockedExplanation != null && !lockedExplanation.trim().isEmpty() ? lockedExplanation :
                    getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked");
            addActionError(status, new Object[]{""});
            json.put("status", STATE_LOCKED);
            setStatus(json.toString());
            setHeaders();
            // Blocked outcomes still return SUCCESS; the caller tells them apart by the JSON
            // status value.
            return SUCCESS;
        }
                
        // It is in Confluence in a read-only mode
        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && 
        		!confiFormsSettingsManager.isBypassReadOnlyMode()) {
            json.put("status", READ_ONLY);
            setStatus(json.toString());
            setHeaders();
            return SUCCESS;
        }

        // Don't delete if user is not an admin or not owner of an entry
        if (isAdmin || storageManager.isOwnEntry(page, formName, RegEntry.createRegEntryWithId(entryId), AuthenticatedUserThreadLocal.getUsername())) {

            /*--------------------------------------------------------------------+
            |                                                                     |
            |                        Validation Rule Check                        |
            |                                                                     |
            +--------------------------------------------------------------------*/
            
            // Validation for delete
            List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(
                    conversionContext, formName, pageBody, xhtmlUtils, 
                    false, fieldDefs, true,
                    userMacroLibraryMacros, userServiceContext);
            
            // Check for validation rules
            for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
                // Only rules marked validate-on-delete are checked. The entry is looked up again
                // for each such rule, and if the entry is missing the rule is skipped.
                if (fieldDefRule.isValidateOnDelete()) {
                    // Find record being deleted
                    RegEntry regEntry = storageManager.findById(page, formName, entryId);
                    if (regEntry == null) {
                        continue;
                    }
                    if (!StringUtils.isBlank(fieldDefRule.getCondition())) {
                        // The third argument is the inverse of the caseSensitiveSearch macro flag.
                        FilterMatcher filterMatcher = new FilterMatcher(
                                fieldDefs, userServiceContext, !caseSensitiveSearch);
                        // The condition's context variables are first resolved against this entry
                        // and the current user. The condition is then run against a one-element
                        // list holding only this entry, so a non-empty result means the rule
                        // applies to it.
                        boolean matches = filterMatcher.matches(
                                new ArrayList<RegEntry>(Collections.nCopies(1, regEntry)),
                                ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), 
                                fieldDefs, getPage().getId(), userServiceContext, regEntry), 
                                regEntry, getUser(), fieldDefs,
                                false, 
                                true, userServiceContext)).size() > 0; // check if there are any records satisfying the criteria
                        
                        if (!matches) {
                            // Rule condition does not apply to this record
                            continue;
                        }
                    }

                    // The rule value is a case-insensitive regular expression that the whole field
                    // value must match, with the literal "[unique]" removed. For example,
                    // "[0-9]+[unique]" becomes "[0-9]+", so "12" passes and "12a" fails. A blank
                    // expression always fails.
                    String validationRuleExpression = fieldDefRule.getValue();
                    String fieldName = fieldDefRule.getActionFieldName();
                    String fieldValue = regEntry.getFieldValue(fieldName);
                    // A field absent from the entry is validated as the empty string.
                    if (fieldValue == null) {
                        fieldValue = "";
                    }
                    
                    // Validate field value
                    if (StringUtils.isBlank(validationRuleExpression) || !Pattern.compile(
                            validationRuleExpression.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(fieldValue).matches()) {
                        // Failed to pass validation
                        json.put("status", fieldDefRule.getFieldName());
                    }
                }
            }
            
            /*--------------------------------------------------------------------+
            |                                                                     |
            |                        Delete an entry by ID                        |
            |                                                                     |
            +--------------------------------------------------------------------*/
            // Check if debug parameter is set
            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);            
            // This flag and the debug flag, which is limited to admins, both reach the storage
            // layer through the execution context.
            boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
            
            // Find record to delete and delete it
            if (!json.has("status")) {
                // Reached only when no delete rule wrote a status. Otherwise the last failing
                // rule's field name stays as the status and nothing is removed.
                List<IFTTTEvent> events = storageManager.remove(page, getPage(), formName, entryId, fieldDefs, username, ifttRules, 
                        FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission));
                // The state is DELETED only when the first returned event is a deletion. An empty
                // list, or any other first event, reports NOT FOUND.
                if (!events.isEmpty() && events.iterator().next().isDeletion()) {        
                    json.put("status", STATE_DELETED);
                } else {
                    // Was not found
                    json.put("status", STATE_NOT_FOUND);
                }
                // Scripts from all events are concatenated in event order into one string for the
                // client to run.
                StringBuilder js = new StringBuilder();
                for (IFTTTEvent event : events) {
                    // Extract all the events
                    List<Object> eventContext = event.getEventContext();
                    for (Object obj : eventContext) {
                        // Append JS codes
                        if (obj instanceof JavaScriptSnippet) {
                            js.append(((JavaScriptSnippet) obj).getScript());
                        }
                        
                        if (obj instanceof RedirectInstruction) {
                            RedirectInstruction redirectInstruction = (RedirectInstruction) obj;
                            // Each put replaces the activeRedirect key, so when several
                            // instructions are returned only the last one seen is kept.
                            BaseAction.RedirectPoint redirectPoint = RedirectPoint.create(redirectInstruction, false);
                            // Validate against an outbound whitelist
                            if (outboundWhitelist != null && confiFormsSettingsManager.isWhitelistEnforced()) {                    
                                // With enforcement on, a redirect outside the outbound whitelist
                                // aborts the action with an exception instead of a status.
                                if (!outboundWhitelist.isAllowed(new URI(redirectPoint.getLocation()))) {
                                    // Don't allow this redirect
                                    throw new IllegalArgumentException("Redirect to '" + redirectPoint.getLocation() + "' is not whitelisted and is not allowed");
                                }
                                json.put("activeRedirect", redirectPoint.toJSON());
                            } else {
                                // Without a whitelist or without enforcement, the redirect goes
                                // into the response without the whitelist check.
                                json.put("activeRedirect", redirectPoint.toJSON());
                            }
                        }
                    }                
                }
                // Once removal was attempted, the js key is present even when no script was
                // collected.
                json.put("js", js.toString()); // JS events to immediately execute on 'Delete'
            }
        }
        // When the caller is neither admin nor owner, nothing was added, so the status is the
        // empty object {}.
        setStatus(json.toString());

        setHeaders();

        return SUCCESS;
    }
    
    /**
     * Sets plain-text, inline headers on the current response. It does nothing when no response is
     * bound to the action context.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "text/plain");
            response.setHeader("Content-Disposition", "inline");
        }
    }
    
    /**
     * Current user from the thread-local, used when resolving context variables in rule
     * conditions.
     */
    private ConfluenceUser getUser() {
        return AuthenticatedUserThreadLocal.get();
    }
    
}
