/*
 * Serves the quick-edit popup for one field of a stored form entry and returns a JSON string
 * through getReadyHtml. execute loads the storage page, collects field definitions (with system
 * definitions added) and form macro definitions, and records errors for a locked form, evaluation
 * limits or read-only mode. These errors do not stop rendering here. A requested "edit" mode
 * passes a chain of checks, and any failing check downgrades it to "view": ownership or super
 * rights, edit restrictions, readonlyAfterRegistration, and system, auto or action-button fields.
 * Edit mode produces formId, html and js keys built from the field's own HTML and Velocity
 * templates, while view mode produces only html, after field restrictions are applied.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class QuickEditAction extends BaseAction {

    /**
     * Template path built from the package name with dots turned into slashes, e.g.
     * "com.calnetor.confluence.plugins.confiforms" becomes
     * "com/calnetor/confluence/plugins/confiforms/templates/quick-edit-datefields-initializer.vm".
     */
    static final String DATES_FIELDS_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-datefields-initializer.vm";
    
    /**
     * Rendered by formInitializer into the js part of the edit-mode JSON.
     */
    static final String FORM_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-form-initializer.vm";
    
    /**
     * Rendered into the html part of the edit-mode JSON, right after the field's own HTML inside
     * the same form element.
     */
    static final String TEMPLATE_SAVE_BUTTONS = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-save-buttons.vm";
    
    /**
     * JSON string with at least an "html" key after a "success" return; stays null only when
     * execute returns early or throws.
     */
    private String readyHtml;
    
    AccessModeCompatService accessModeCompatService;
    
    public String getReadyHtml() {
        return readyHtml;
    }

    public void setReadyHtml(String readyHtml) {
        this.readyHtml = readyHtml;
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    /**
     * Returns "error" only for an invalid license and throws when the storage page is missing;
     * otherwise returns "success" with readyHtml set.
     */
    public String execute() throws Exception {
        // Start time for the duration logged in the finally block, which runs on the early "error"
        // return and on exceptions as well.
        long started = System.currentTimeMillis();

        try {
            if (!validLicense()) {
                return "error"; // invalid license
            }    
            String entryId = getParameterValue("entryId");
            String storagePageId = getParameterValue("storagePageId");
            String formName = getParameterValue("registrationFormName");
            String fieldName = getParameterValue("fieldName");
            String mode = getParameterValue("mode");
            
            AbstractPage storagePage = getContentPage(storagePageId);
            if (storagePage == null) {
                 throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
             }
            ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
            String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
            
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));
            
            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
            // System definitions are appended so that system field names can also be resolved by
            // findDefinition and the restriction checks.
            fieldDefs.addAll(MacroUtils.getSystemRegEntryDefs(userServiceContext));

            String username = AuthenticatedUserThreadLocal.getUsername();
            
            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();

            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
            // A blank or missing lockedMessage falls back to the localized default text.
            boolean locked = SaveAction.isLocked(formName, macroDefinitions);
            if (locked) {
                String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
                addConfiFormsActionError(lockedMessage == null || lockedMessage.trim().isEmpty() ? getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked") : lockedMessage);                
            }
            
            if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
                addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. "
                        + "If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
            }
            if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
            }
                   
            // The entry is looked up even when errors were recorded above; those errors do not
            // suppress the rendering that follows.
            RegEntry regEntry = storageManager.findById(storagePage, formName, entryId);
                
            if (regEntry != null) {
                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                
                if (def != null) {
                    // get field value including possible operation calculations for collections
                    String fieldValue = ValueFinder.lookupFieldValue(
                            regEntry, fieldName, def, fieldDefs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true);
                    // Each edit check below can only downgrade "edit" to "view"; any other
                    // requested mode is treated as view.
                    if ("edit".equals(mode)) {
                        if (!isWithSuperRights(storagePage, formName, userServiceContext) && !regEntry.isOwnedBy(username)) {
                            // user can edit, only if he is superuser and/or the owner of the registration entry
                            mode = "view";
                        }
                    }
                    // The restriction check works on a one-element list holding only this field;
                    // the callback resolves context variables in each restriction against this
                    // entry and the current user before it is evaluated.
                    if ("edit".equals(mode)) {
                        // only one field becomes relevant when quick editing
                        List<RegEntryDef> defs = Collections.nCopies(1, def);
                        // filter by edit permissions
                        MacroUtils.applyEditRestrictionsOnFields(defs, userAccessor, username, false, new MacroUtils.OnRestrictionCallback() {
                            
                            @Override
                            public String onRestriction(String restriction) {
                                return ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(),
                                        fieldDefs, false, true, userServiceContext);
                            }
                        });
                        // The emptiness guard means a list left without this field does not by
                        // itself downgrade the mode; only a field reporting read-only does.
                        if (!defs.isEmpty() && defs.iterator().next().isReadOnly()) {
                            mode = "view";
                        }
                    }
                    
                    if ("edit".equals(mode)) {
                        // parseBoolean treats a missing parameter as false, and super rights
                        // bypass this restriction.
                        boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
                        if (!isWithSuperRights(storagePage, formName, userServiceContext) && readonlyAfterRegistration) {
                            mode = "view";
                        }
                    }
                    
                    if ("edit".equals(mode)) {
                        // system reserved and auto fields (except files) are not editable here
                        if (RegEntry.isSystemReserved(fieldName, confiFormsSettingsManager.isStrictFormValidationEnforced())
                                || (def.isAutoField() && !(def instanceof FileRegEntryDef))
                                // no 'action' buttons in Quick Edit
                                || (def instanceof ActionButtonDef)) {
                            mode = "view";
                        }
                    }
                    
                    if ("edit".equals(mode)) {
                        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                        if (!def.isVisible() && (def instanceof HiddenRegEntryDef) && !def.isAutoField()) {
                            // use the regular input text instead of hidden, when in Quick Edit
                            def = def.toTextRegEntryDef();  
                        }
                        // The templates receive a single-element list, so only this field is
                        // initialised on the client.
                        context.put("fieldDefs", Collections.nCopies(1, def));
                        context.put("actionPageId", getPage().getId());
                        context.put("registrationFormName", formName);
                        context.put("pageId", getPage().getId());
                        context.put("storagePageId", storagePageId);
                        context.put("formName", formName);
                        context.put("entryId", entryId);
                        context.put("fieldName", fieldName);
                        context.put("fieldType", def.getType());
                        // formFieldHash combines form name, field name and entry id, so it differs
                        // per entry and field, while hash depends on the form name only.
                        context.put("hash", MacroUtils.hash(formName));
                        context.put("formFieldHash", MacroUtils.hash(formName + fieldName + entryId));
                        context.put("regEntry", regEntry);
                        context.put("username", AuthenticatedUserThreadLocal.getUsername());
                        context.put("isCheckBox", def instanceof CheckboxRegEntryDef);
                        context.put("postfix", ConfiFormFieldRules.getFieldPostfix(def));
                        context.put("initOwnedBy", false);
                        
                        // nextInt(1000) returns 0 to 999, so the id ranges from "cf_qe_0" to
                        // "cf_qe_999"; e.g. 42 gives "cf_qe_42". The same id is used in the form
                        // element and the JSON.
                        String formId = "cf_qe_" + Math.abs((new Random()).nextInt(1000));
                        context.put("formId", formId);
                        
                        // The filter arrives base64-encoded; if decoding or applying it throws,
                        // def keeps its previous value because the assignment never happens.
                        String filter = getParameterValue("filter");
                        if (StringUtils.isNotBlank(filter)) {
                            try {
                                List<RegEntryDef> defs = Collections.nCopies(1, def);
                                filter = MacroUtils.base64Decode(filter);
                                def = ApplyFieldRulesAction.applyFilter(def, userServiceContext, filter, def.getName(), conversionContext,
                                        pageManager, regEntry, defs);
                            } catch (Exception e) {
                                // invalid filters are ignored
                            }
                        }
                        
                        // Called before toHtml below, so the smart multi-row field's HTML is
                        // produced with this setting applied.
                        if (def instanceof SmartMultiRowEntryDef) {
                            ((SmartMultiRowEntryDef) def).renderForm(false);
                        }
                        
                        // The html key wraps the field and save buttons in a form that does not
                        // submit on its own (onsubmit returns false); the js key concatenates the
                        // trimmed field initializer, the form initializer and the date
                        // initializer, the last being empty for non-date fields.
                        readyHtml = new JSONObject()
                                .put("formId", formId)
                                .put("html", 
                                        "<form id=\"" + formId + "\" method=\"post\" class=\"aui\" enctype=\"multipart/form-data\" target=\"_self\" onsubmit=\"return false;\">" +
                                                def.toHtml(fieldValue) +
                                                PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_SAVE_BUTTONS, context) +
                                        "</form>")
                                .put("js", 
                                        PerformanceTrackingVelocityRenderer.getRenderedTemplate(ApplyFieldRulesAction.TEMPLATE_FIELDS_INITIALIZER, context).trim() +
                                        formInitializer(context) +
                                        renderDatesInitializerIfNecessary(def))
                                .toString();
                    } else {
                        // enforce restriction
                        List<RegEntryDef> defs = new ArrayList<>(fieldDefs);
                        // The restrictions run on a modifiable copy of all definitions; if this
                        // field is not found in the list afterwards, nothing is rendered and the
                        // empty-html fallback applies.
                        MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, username, false, (restriction) -> {
                            return ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(),
                                    fieldDefs, false, true, userServiceContext);
                        }, false);
                        if (RegEntry.findRegEntryDef(fieldName, defs) != null) {
                            // display value for row
                            if (StringUtils.isEmpty(fieldValue)) {
                                String defaultValue = tryToFindDefaultText(conversionContext, storagePage, userServiceContext, def);
                                if (StringUtils.isNotBlank(defaultValue)) {
                                    fieldValue = defaultValue;
                                }
                            }
                            // The css argument is null here, unlike the comment-removal action,
                            // which passes the definition's CSS.
                            String value = def.toReadOnlyHtml(fieldValue, null);
                            // A blank rendering is replaced by a non-breaking space entity, so the
                            // html value is never blank in this branch.
                            if (StringUtils.isBlank(value)) {
                                value = "&nbsp;";
                            }
                            // The messages template renders with a fresh default context and is
                            // placed before the field value.
                            if (hasActionErrorsInSession()) {
                                // prepend the rendered session messages
                                value = PerformanceTrackingVelocityRenderer.getRenderedTemplate(ApplyFieldRulesAction.TEMPLATE_MESSAGES,
                                        GeneralUtils.createDefaultVelocityContext()) + value;
                            }
                            readyHtml = new JSONObject()
                                    .put("html", value)
                                    .toString();
                        }
                    }
                }
            }
    
            // Covers a missing entry, an unknown field and a field hidden by restrictions, all of
            // which give {"html":""}.
            if (readyHtml == null) {
                readyHtml = new JSONObject()
                        .put("html", "")
                        .toString();
            }
    
            return "success";

        } finally {
            // Logged in finally, so the duration is recorded even when execute throws.
            ConfiLogger.log("ConfiForms QuickEditAction executed in " + (System.currentTimeMillis() - started) + " ms");
        }
    }
    
    /**
     * Scans the fields declared in the given page's body and returns the empty-value message of
     * the first one whose name-only part equals the definition's name and whose message is not
     * blank; returns an empty string otherwise.
     */
    private String tryToFindDefaultText(ConversionContext conversionContext, AbstractPage page, UserServiceContext userServiceContext,
            RegEntryDef def) throws XhtmlException {
        List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, page.getBodyAsString(), userServiceContext);
        for (ConfiFormField field : fields) {
            if (field.getNameOnly().equals(def.getName()) && StringUtils.isNotBlank(field.getMessageToShowWhenEmpty())) {
                return field.getMessageToShowWhenEmpty();
            }
        }
        return "";
    }
    
    /**
     * Trimmed so the output joins cleanly with the other initializer scripts in the js value.
     */
    private String formInitializer(Map<String, Object> context) {
        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(FORM_INITIALIZER, context).trim();
    }
    
    /**
     * Only date fields get the date initializer, rendered with a value formatter under the key
     * "fsm"; every other type contributes an empty string to the js value.
     */
    private String renderDatesInitializerIfNecessary(RegEntryDef def) {
        if (def instanceof DateRegEntryDef) {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManager()));
            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(DATES_FIELDS_INITIALIZER, context).trim();
        } else {
            return "";
        }
    }

}
