/*
 * Appends one comment to a comment-type field of a stored form entry and returns that field's
 * read-only HTML. execute reads the request parameters and loads the page that holds the form. It
 * parses the page body for field definitions, rules and form macro parameters. Locked and
 * read-only states add action errors that block both saving and rendering. When the entry exists,
 * no error was added, the field is a comment field and the value is non-blank, execute adds the
 * comment, recalculates formulas and saves the entry. After a SUCCESS return, getReadyHtml gives
 * the rendered HTML or an empty string, never null.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsEventsAwareException;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QuickCommentAction extends BaseAction {

    /**
     * Holds the response for the view; it stays null until execute assigns rendered HTML or an
     * empty string.
     */
    private String readyHtml;
    /**
     * When no service is set, the read-only access mode check in execute is skipped entirely.
     */
    AccessModeCompatService accessModeCompatService;

    public QuickCommentAction() {
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public String getReadyHtml() {

        return readyHtml;
    }

    public String execute() throws Exception {

        // An invalid license returns ERROR before any parameter or page is read, leaving readyHtml
        // null.
        if (!validLicense()) {
            return ERROR;
        }

        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String fieldName = getParameterValue("fieldName");
        String fieldValue = getParameterValue("fieldValue");

        // A missing page throws instead of recording an action error, so the request fails rather
        // than returning SUCCESS.
        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
        }

        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        // All definition, rule and parameter lookups below parse this same stored body, so they
        // reflect the saved page, not any draft.
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, this.getPage(), formName));
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        String enableAuditParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "enableAudit");
        boolean enableAudit = Boolean.parseBoolean(enableAuditParam);
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        String username = AuthenticatedUserThreadLocal.getUsername();
        String errorMessage = "";
        // Locked forms and read-only mode only record errors; hasErrors below then skips both
        // saving and rendering, so the response is an empty string with SUCCESS.
        if (SaveAction.isLocked(formName, macroDefinitions)) {
            String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            addConfiFormsActionError(StringUtils.isNotBlank(lockedMessage) ? lockedMessage : getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked"));
        }
        if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
        }

        Map<String, String> cacheForKeys = new HashMap<String, String>();
        // Null for an unknown entryId, which also ends with an empty readyHtml.
        RegEntry regEntry = storageManager.findById(page, formName, entryId);

        if (regEntry != null && !hasErrors()) {
            // May be null when no definition matches fieldName; the render step turns that case
            // into an empty string.
            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
            if (def instanceof CommentRegEntryDef) {
                // here we actually execute Save.

                if (StringUtils.isNotBlank(fieldValue)) {
                    try {
                        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
                        boolean isDebug = isAdmin && isFormDebugMode(formName, macroDefinitions);
                        boolean anonymousInput = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "anonymousInput"));

                        String commentUser = username;

                        // With anonymous input the comment is stored with an empty user, so its
                        // author is not recorded.
                        if (anonymousInput) {
                            commentUser = "";
                        }

                        // HERE we add value to a comment.
                        SaveAction.addCommentFieldValue(fieldValue, commentUser, def, regEntry);


                        // Formulas are recalculated before saving so that stored formula values
                        // account for the new comment; cacheForKeys is a fresh map for each
                        // request.
                        recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);

                        // Saves the entry with audit, reindex and debug flags taken from the form
                        // macro, and passes the form's rules so they can run on this save.
                        storageManager.save(page, this.getPage(),
                                formName, regEntry, new LinkedHashSet<String>(),
                                enableAudit, username, ifttTs, null,
                                FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                    } catch (ConfiFormsEventsAwareException e) {
                        // A rule or event failure is shown as an HTML block after the field, and
                        // session errors are cleared, so the request still returns SUCCESS.
                        errorMessage = createErrorMessageBlock(e);
                        clearActionErrorsInSession();
                    }
                }

                ((CommentRegEntryDef) def).setInlineCommentsEnabled(false);
            }

            // Renders the value now held by the entry. For comment fields, inline comments were
            // switched off just before this, so the result is plain read-only markup.
            readyHtml = (def == null) ? "" : def.toReadOnlyHtml(regEntry.getFieldValue(fieldName), def.getCss()) + errorMessage;
        }

        // Covers a missing entry, a recorded error and any other path that did not render.
        if (readyHtml == null) {
            readyHtml = "";
        }

        return SUCCESS;
    }

}
