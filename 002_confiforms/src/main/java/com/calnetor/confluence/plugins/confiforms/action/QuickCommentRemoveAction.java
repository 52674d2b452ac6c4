/*
 * Removes one comment from a comment-type field of a stored form entry and returns that field
 * re-rendered as read-only HTML. execute reads the request parameters and loads the storage page.
 * From that page's body it gathers field definitions, IFTTT rules and form macro definitions. It
 * then records errors for a locked form, an exhausted evaluation license or read-only mode. Only
 * when no error was recorded does it look up the entry, remove the comment by hash, recalculate
 * formulas and save through storageManager. After a "success" return, the caller reads the result
 * through getReadyHtml, which is then never null.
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
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QuickCommentRemoveAction extends BaseAction {
	
	/**
	 * HTML fragment built by execute; it stays null until execute reaches its end and is then
	 * replaced by an empty string if nothing was rendered.
	 */
	private String readyHtml;
	
	/**
	 * Injected through the setter; when it is null the read-only access mode check in execute is
	 * skipped entirely.
	 */
	AccessModeCompatService accessModeCompatService;
    
public String getReadyHtml() {
		return readyHtml;
	}
	
	public void setAccessModeCompatService(
			AccessModeCompatService accessModeCompatService) {
		this.accessModeCompatService = accessModeCompatService;
	}
	
	/**
	 * Returns "error" only for an invalid license and throws when the storage page is missing;
	 * every other path returns "success", with any problems recorded as action errors and
	 * readyHtml possibly empty.
	 */
	public String execute() throws Exception {
		if (!validLicense()) {
			return "error"; // invalid license
		}	
		String entryId = getParameterValue("entryId");
		String storagePageId = getParameterValue("storagePageId");
		String formName = getParameterValue("registrationFormName");
		String fieldName = getParameterValue("fieldName");
		String commentHash = getParameterValue("commentHash");
		
		AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
        }
		// The context is built from the storage page, so field definitions, rules and form
		// parameters all come from the storage page's body, not from the page the action is
		// invoked on (getPage()).
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
		
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
		Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<IFTTTRule> iftttRules = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, 
                conversionContext, userMacroLibraryMacros, userServiceContext);
        // parseBoolean gives false for a missing (null) parameter or any value other than "true"
        // in any letter case, so reindexing stays on by default.
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);

		String username = AuthenticatedUserThreadLocal.getUsername();
		
		String errorMessage = ""; 
		
		// A blank or missing lockedMessage falls back to the localized default text; either way it
		// is recorded as an action error, which blocks the removal below.
		boolean locked = SaveAction.isLocked(formName, macroDefinitions);
		if (locked) {
		    String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            errorMessage = lockedMessage == null || lockedMessage.trim().isEmpty() ? getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked") : lockedMessage;
	        addConfiFormsActionError(errorMessage);
		}
        if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
            addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. "
                    + "If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
        }
		if (accessModeCompatService != null && accessModeCompatService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
			addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
		}
		
		// The three checks above only add errors; when any of them fired, nothing is looked up,
		// removed or saved, and readyHtml ends up as an empty string.
		if (!hasErrors()) { 
			RegEntry regEntry = storageManager.findById(page, formName, entryId);
				
			if (regEntry != null) {
				RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
				Map<String, String> cacheForKeys = new HashMap<>();
			
				if (def instanceof CommentRegEntryDef) {
					// A blank hash skips the removal and save, but the field is still rendered in
					// read-only form below.
					if (StringUtils.isNotBlank(commentHash)) {
					    try {
					        // Debug mode can only be on for users with super rights, even if the
					        // form enables debug.
					        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
					        boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);

    						// Removal comes first so the formula recalculation sees the field
    						// without the comment, and save runs last so the stored entry includes
    						// both changes together with the IFTTT rules.
    						SaveAction.removeComment(commentHash, def, regEntry);
    						recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
    
    						storageManager.save(page, getPage(), formName
    		                        , regEntry, username, iftttRules, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
					    
					    } catch (ConfiFormsEventsAwareException e) {
					        // show the error next to the field instead of the session errors
	                        errorMessage = createErrorMessageBlock(e);
	                        // The error block is appended to the rendered field HTML, so the
	                        // session errors are cleared to keep the same message from appearing
	                        // twice.
	                        clearActionErrorsInSession();
					    }				    
					}
				    ((CommentRegEntryDef) def).setInlineCommentsEnabled(false);
				}
	
				// When the field name is not defined on the form, def is null and the result is an
				// empty string; otherwise the value is read from the same regEntry object passed
				// to removeComment, followed by any error block.
				readyHtml = def == null ? "" : def.toReadOnlyHtml(regEntry.getFieldValue(fieldName), def.getCss()) + errorMessage;
			}
		}
		
		// Reached with null when the entry was not found or errors were recorded, giving the
		// caller an empty fragment instead of null.
		if (readyHtml == null) {
			readyHtml = "";
		}

		return "success";
	}
}
