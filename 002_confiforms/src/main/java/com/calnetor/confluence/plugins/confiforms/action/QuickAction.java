/*
 * Applies one-click preset values to a single stored form entry, saves it, and returns an HTML
 * fragment describing the result. execute reads the request parameters and loads the storage page.
 * From that page's body it gathers field definitions, IFTTT rules, form macro settings and field
 * rules. The update runs only when action values are present, the entry and field are found, and
 * the field is not read-only. In that case the presets are resolved, merged into the entry,
 * checked for required values and rules, formulas are recalculated and the entry is saved. Finally
 * readyHtml is built from the field rendering plus errors, session messages are set, and the
 * redirect template is appended.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class QuickAction extends BaseAction {

    /**
     * Classpath location of the redirect Velocity template, built from the ConfiFormMacro package
     * name with every dot replaced by a slash.
     */
    static final String REDIRECT_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/active-redirect.vm";

    /**
     * HTML fragment built by execute and exposed through getReadyHtml; once execute reaches its
     * end it is never null, because the redirect template is always appended.
     */
    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {

        // Headers are set before the license check, so even the ERROR result carries an HTML
        // content type.
        setHeaders();

        if(!validLicense())
            return ERROR;

        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String givenFieldName = getParameterValue("fieldName");
        String actionValues = getParameterValue("actionValues");
        // Scope under which every session error and message in this request is stored.
        String scope = createScope(formName, "");

        // A missing storage page throws instead of returning ERROR.
        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
        }
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page,getPage(),formName));
        // All form configuration below is read from the storage page body, not from the request
        // parameters.
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
        Map<String,UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        String username = AuthenticatedUserThreadLocal.getUsername();
        boolean anonymousInput = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "anonymousInput"));
        String formConfig = MacroUtils.getRegFormBody(macroDefinitions,formName);

        List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formConfig, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
        // Null when the form has no field named fieldName; then nothing is updated and readyHtml
        // holds only errors and the redirect template.
        RegEntryDef regEntryDef = RegEntryDef.findDefinition(fieldDefs, givenFieldName);
        // One key cache is shared by the preset expression calculations and recalculateFormulas
        // for this request.
        Map<String,String> cacheForKeys = new HashMap<>();

        // find ActionValues for ActionButtonRegEntryDef
        if(StringUtils.isNotBlank(actionValues)) {

            // A missing entry skips the update entirely; readyHtml is still rendered from the
            // field definition.
            RegEntry regEntry = storageManager.findById(page, formName, entryId);
            if(regEntry != null && regEntryDef != null) {


                if(regEntryDef.hasEditRestrictions()) {
                    // Restriction expressions are resolved against the stored entry's values and
                    // the current user before the check runs.
                    boolean editRestricted = MacroUtils.isEditRestricted(regEntryDef, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restrictions ->
                        ValueFinder.applyContextDataVars(restrictions,regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false,true, userServiceContext), true);
                    if(editRestricted)
                        // if read-only, then do not save, set it in readOnly mode
                        regEntryDef.setReadOnly(true);
                }

                if(regEntryDef instanceof ActionButtonRegEntryDef) {
                    // For an action button, the configured action values replace the request
                    // value; the request's actionValues only needs to be non-blank to reach this
                    // point.
                    actionValues = ((ActionButtonRegEntryDef) regEntryDef).getActionValues();
                }

                if(!regEntryDef.isReadOnly()) {

                    // Anonymous users get a null currentUser, so a preset of this on a user field
                    // resolves to an empty string.
                    UserFromEntry currentUser = isAnonymousUser() ? null : storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);

                    // Each preset value is first resolved against the stored entry's context
                    // variables, with blank values passed through unchanged. The resolved value is
                    // then handled by case: a value wrapped in parentheses is calculated as an
                    // expression. For the literal this, a user field gets the current username,
                    // while this or @self on a page field gets the current page id. @parent gets
                    // the parent page id. Anything else is converted by the field definition.
                    RegEntry entryFromParams = RegEntry.createFromPreset(actionValues, currentUser, (fieldName, fieldValue) -> {

                        String cachedValue = StringUtils.isBlank(fieldValue) ? fieldValue : ValueFinder.applyContextDataVars(fieldValue, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
                        if(StringUtils.isNotBlank(fieldValue)
                                && fieldValue.startsWith("(") && fieldValue.endsWith(")")) {
                            // here we have an expression (from preset) - add calculated value for it
                            Object value = AbstractConfiFormMacro.calculateExpression(cachedValue, regEntry, "", new ArrayList<>(), Collections.nCopies(1, regEntry), fieldDefs, userServiceContext, cacheForKeys);
                            // BigDecimal results use toPlainString, so a value of 1E+3 is stored
                            // as 1000 rather than in exponent notation.
                            return (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value).toString();
                        } else if("this".equals(fieldValue) && RegEntryDef.findDefinition(fieldDefs,fieldName) instanceof UserRegEntryDef) {
                            // this refers to current user
                            return currentUser == null ? "" : currentUser.getUsername();
                        } else if(("this".equals(fieldValue) || "@self".equals(fieldValue)) && RegEntryDef.findDefinition(fieldDefs,fieldName) instanceof PageRegEntryDef) {
                            // this refers to current page
                            return String.valueOf(conversionContext.getEntity() != null ? conversionContext.getEntity().getId() : "");
                        } else if("@parent".equals(fieldValue)) {
                            // this refers to parent page
                            return String.valueOf(conversionContext.getEntity() instanceof Page && ((Page)conversionContext.getEntity()).getParent() != null ? ((Page)conversionContext.getEntity()).getParent().getIdAsString() : "");
                        } else {

                            // Fallback conversion: the value is shaped like request parameters and
                            // parsed by the field definition itself.
                            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                            // do not convert comments to actual values !
                            if (def != null && !(def instanceof CommentRegEntryDef) && StringUtils.isNotBlank(cachedValue)) {
                                HashMap<String, String[]> hashMap = new HashMap<>();
                                // Multi-value fields other than multi-user select are split on
                                // commas with trimming, e.g. "a, b" becomes ["a","b"]; multi-user
                                // select and single-value fields receive the whole string as one
                                // element.
                                hashMap.put(fieldName,def instanceof MultiValueSupportRegEntryDef && !(def instanceof MultiUserSelectRegEntryDef) ? GeneralUtils.splitWithTrim(cachedValue, ",") : new String[]{cachedValue});
                                return def.getParameterValue(fieldName, hashMap);
                            } else
                                return cachedValue;
                        }
                    });

                    // Merge policy per field: comment fields get the new text appended as a
                    // comment, with a blank author when anonymousInput is set. File fields combine
                    // the old and new values, and a blank new file value leaves existing files
                    // untouched. Every other field is overwritten.
                    regEntry.merge(entryFromParams, (regEntry1, fieldName, fieldValue) -> {

                        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs,fieldName);
                        if(def instanceof CommentRegEntryDef)
                            SaveAction.addCommentFieldValue(fieldValue,anonymousInput ? "" : username, def, regEntry1);
                        else if(def instanceof FileRegEntryDef) {
                            // merge files, do not replace them !
                            if(StringUtils.isNotBlank(fieldValue)) {
                                String oldValue = regEntry.getFieldValue(def.getName());
                                String newValue = ((FileRegEntryDef) def).merge(oldValue, fieldValue);
                                regEntry1.addFieldValue(def.getName(), newValue);
                            }
                        } else
                            regEntry1.addFieldValue(fieldName, fieldValue);
                    });

                    // Value of the clicked field after the merge, used by the required check.
                    String parameterValue = regEntry.getFieldValue(regEntryDef.getName());
                    // validate file not required or not a file field
                    if (regEntryDef.isRequired() && (!regEntryDef.isAutoField() || SaveAction.isFileFieldDef(regEntryDef)) && !MacroUtils.isEditRestricted(regEntryDef, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                        String validationMessage = regEntryDef.getValidationMessage();
                        String errorMessage = StringUtils.isBlank(validationMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsRequired", new Object[]{regEntryDef.getTitle()}) : validationMessage;
                        if(regEntryDef instanceof HiddenRegEntryDef) {
                            String defaultValue = ((HiddenRegEntryDef) regEntryDef).getValue();
                            // A blank hidden field falls back to its configured default before
                            // being checked.
                            if(parameterValue == null || parameterValue.trim().length() == 0)
                                parameterValue = defaultValue;
                        }
                        if (regEntryDef.hasValues()) {
                            String labelForValue = regEntryDef.tryToGetLabelForValue(parameterValue);
                            // For fields with predefined values, an error is raised only if no
                            // label matches and the value is blank or counts as empty for that
                            // field.
                            if (StringUtils.isBlank(labelForValue) && (StringUtils.isBlank(parameterValue) || regEntryDef.isEmptyValue(parameterValue))) {
                                addActionErrorToSession(errorMessage, scope);
                            }
                        } else {
                            // Other fields fail when blank, when a multi-value field reports its
                            // value as empty, or when a file field has no stored value.
                            if(parameterValue == null || parameterValue.trim().length() == 0 ||
                                    (regEntryDef instanceof MultiValueSupportRegEntryDef && regEntryDef.isEmptyValue(parameterValue)) ||
                                    (SaveAction.isFileFieldDef(regEntryDef) && StringUtils.isBlank(parameterValue) && regEntryDef.isEmptyValue(regEntry.getFieldValue(regEntryDef.getName()))))
                                addActionErrorToSession(errorMessage, scope);
                        }
                    }

                    // Field rules run only after the required check passed, so a missing value
                    // yields one error rather than extra rule errors.
                    if (!hasErrors()) {
                        ValidationResult validation = new ValidationResult();
                        applyRules(fieldDefRules, regEntry, page, getPage(), formName, fieldDefs, userServiceContext, false, false, validation);
                        addValidationErrors(scope, validation);
                    }

                    // now if no errors - save data !
                    if (!hasErrors()) {
                        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
                        // Debug mode is enabled only for users with super rights on the form.
                        boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);

                        try {
                            // Formulas are recalculated before saving so computed fields reflect
                            // the merged values.
                            recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
                            IFTTTEvent savedEvent = storageManager.save(page, getPage(), formName, regEntry, username, ifttTs, null,
                                    FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                            // The event returned by save decides any redirect or JavaScript
                            // instructions sent back.
                            handleRedirectsAndJavaScriptInstructions(scope, savedEvent);

                        } catch (Exception e) {
                            // A failed save becomes a scoped session error; execution continues so
                            // readyHtml still shows the field and the message.
                            addActionErrorToSession(e.getMessage(), scope);
                        }
                    }

                }




            }

        }

        // Action buttons return their after-submit message; other fields are rendered read-only
        // with a null value argument.
        readyHtml = regEntryDef == null ? "" :
                (regEntryDef instanceof ActionButtonRegEntryDef ?
                    ((ActionButtonRegEntryDef)regEntryDef).getAfterSubmitMessage() : regEntryDef.toReadOnlyHtml(null, regEntryDef.getCss()));

        if(hasErrors()) {
            // Errors are appended after the base HTML, so they appear below the field rendering.
            String errorMessage = getErrorMessage();
            if(StringUtils.isNotBlank(errorMessage))
                readyHtml = GeneralUtils.unnullify(readyHtml) + errorMessage;
        }

        if(StringUtils.isNotBlank(readyHtml)) {
            if(regEntryDef instanceof ActionButtonRegEntryDef) {
                // Button messages are wrapped in a qa_msg div, passed through xssOWASPSafe and
                // stored as a scoped session message.
                addActionMessageToSession("<div class=\"qa_msg\">" + GeneralUtils.xssOWASPSafe(readyHtml) + "</div>", true, scope);

            }
            else if (hasErrors()) {
                // The message is captured before both error stores are cleared; it is then
                // re-added as one wrapped, scoped error, replacing the individual errors.
                String errorMessage = getErrorMessage();
                clearActionErrorsInSession();
                validationAwareSupport.clearActionErrors();
                if (StringUtils.isNotBlank(errorMessage))
                    addActionErrorToSession("<div class=\"qa_msg\">" + errorMessage + "</div>", scope, false);
            }
        }

        // The redirect template is appended in every path that reaches here, including error
        // paths.
        readyHtml = (readyHtml == null ? "" : readyHtml) + PerformanceTrackingVelocityRenderer.getRenderedTemplate(REDIRECT_TEMPLATE, GeneralUtils.createDefaultVelocityContext());
        return SUCCESS;
    }

    // properly set headers
    protected void setHeaders() {
        // add html content type header
        HttpServletResponse resp = AppActionContext.getResponse();
        // A Content-Type already set elsewhere is kept, and nothing happens when no response is
        // available.
        if(resp != null && !resp.containsHeader("Content-Type"))
            resp.setHeader("Content-Type", "text/html;charset=UTF-8");
    }

}
