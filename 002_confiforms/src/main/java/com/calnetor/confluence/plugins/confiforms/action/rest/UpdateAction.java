/*
 * Bulk-updates form records through REST. execute checks the license, read-only mode and required
 * parameters. It then loads everything the save path needs from the page body: field definitions,
 * form macros, IFTTT rules and field rules. Each record matched by the filter is checked for
 * rights and gets the new values. Its formulas are recalculated, it is validated and rules are
 * applied, and it is saved only if it has no errors. Errors from all records add up as action
 * errors, and any error makes the result ERROR.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Sets field values ("fv", each "field:value") in the records of a form ("f" on the page "pageId")
 * that match the filter "q", and saves each changed record that passes validation and the rules.
 */
public class UpdateAction extends BaseAction {
    /**
     * Optional; when it is not injected, the read-only mode check is skipped.
     */
    private AccessModeCompatService accessModeCompatService;

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    /** "field:value" pairs as parameters, field to its values (split at the first ':'; a pair without one is skipped). */
    public static Map<String, String[]> parseToParameters(String[] fieldAndValues) {
        // The LinkedHashMap keeps the order in which fields first appear, and execute applies
        // fields in that order.
        Map<String, String[]> params = new LinkedHashMap<>();
        // A null array gives an empty map.
        for (String fieldAndValue : fieldAndValues == null ? new String[0] : fieldAndValues) {
            int at = fieldAndValue.indexOf(':');
            // at > 0 skips pairs without ':' and pairs with an empty field name.
            // ["a:1","a:2","b:x:y"] gives a→["1","2"] and b→["x:y"]: only the field name is
            // trimmed, and later colons stay in the value.
            if (at > 0) {
                String field = fieldAndValue.substring(0, at).trim();
                // A repeated field adds its value to that field's array instead of replacing it.
                params.put(field, (String[]) ArrayUtils.add(params.getOrDefault(field, new String[0]), fieldAndValue.substring(at + 1)));
            }
        }
        return params;
    }

    @Override
    public String execute() throws Exception {
        String formName = getParameterValue("f");
        AbstractPage page = getContentPage(getParameterValue("pageId"));
        // This is read raw so that multi-valued "fv" survives; only a String[] is accepted below.
        Object fv = getParameters().get("fv");
        if (!validLicense()) {
            return ERROR;
        }
        // Read-only mode blocks updates unless the settings allow bypassing it; without a settings
        // manager there is no bypass.
        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && (confiFormsSettingsManager == null || !confiFormsSettingsManager.isBypassReadOnlyMode())) {
            addActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
            return ERROR;
        }
        if (page == null || StringUtils.isBlank(formName) || !(fv instanceof String[])) {
            addActionError("Form, page or field values ('fv') are missing");
            return ERROR;
        }
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String body = page.getBodyAsString();
        List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, body, userServiceContext, false);
        // This runs before defs is used for filtering, field lookup and validation below.
        ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
        Map<String, UserMacroConfig> userMacros = userServiceContext.getUserMacroLibraryMacros();
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacros, userServiceContext);
        List<IFTTTRule> iftttRules = MacroUtils.findIFTTTs(conversionContext, formName, body, xhtmlUtils, userMacros, userServiceContext);
        List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, body, xhtmlUtils, false, defs, true, userMacros, userServiceContext);
        // A parameter that is absent gives null, which parseBoolean treats as false.
        boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        // Admins skip the ownership and read-only-after-registration checks in the loop.
        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
        String username = AuthenticatedUserThreadLocal.getUsername();
        Map<String, String[]> params = parseToParameters((String[]) fv);

        // The filter built from "q" picks which records change; each returned record is handled on
        // its own.
        String filter = GeneralUtils.prepareFilter(getParameterValue("q"), defs, page.getId(), userServiceContext, null);
        for (RegEntry entry : storageManager.filter(page, formName, defs, filter, userServiceContext)) {
            // A non-admin may change only records they own, and none once the form is read-only
            // after registration. A refusal is recorded and the loop moves on to the next record.
            if (!isAdmin && (!entry.isOwnedBy(username) || readonlyAfterRegistration)) {
                addActionError("You are not allowed to change the record " + entry.getId());
                continue;
            }
            // The state before the changes is taken first and passed to save, together with the
            // IFTTT rules.
            RegEntry previousState = entry.createCopy();
            for (String fieldName : params.keySet()) {
                RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                // A bad field only adds an error; the other fields are still set, and the record
                // may still be saved, but the action then returns ERROR.
                if (def == null || def.isReadOnly() || MacroUtils.isEditRestricted(def, permissionManager, userAccessor, username)) {
                    addActionError("Field '" + fieldName + "' is unknown or cannot be changed");
                } else {
                    // The submitted value is resolved against this record and the current user
                    // before it is stored.
                    entry.addFieldValue(fieldName, ValueFinder.applyContextDataVars(def.getParameterValue(fieldName, params), entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext, true));
                }
            }
            // Formulas are recalculated after every field is set, so computed fields reflect all
            // the new values.
            recalculateFormulas(userServiceContext, defs, new HashMap<>(), entry);
            ValidationResult validation = validateEntry(entry, defs, (key, args) -> getText(key, args));
            // Field rules add their findings to the same validation result, so a rule failure also
            // blocks the save.
            applyRules(fieldRules, entry, page, page, formName, defs, userServiceContext, false, false, validation);
            validation.getErrors().forEach(this::addActionError);
            if (!validation.hasErrors()) {
                storageManager.save(page, page, formName, entry, username, iftttRules, previousState,
                        FormExecutionContext.create(disableReindex, false, isBypassAttachmentCreatePermission(formName, macroDefinitions)), defs);
            }
        }
        // ERROR if any error was recorded for any record, even when other records were saved.
        return hasActionErrors() ? ERROR : SUCCESS;
    }
}
