/*
 * Removes one file reference from a file field of a form entry, together with the requested stored
 * version of that attachment. execute gathers the same page, rule and macro context as
 * DeleteAction, then requires the entry to exist and the caller to be an admin or its owner. It
 * first tries to delete the stored attachment and swallows any failure there. It then strips the
 * attachment ID from the field value and saves the entry with the page's IFTTT rules passed along.
 * The status here is plain text, not JSON.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Inherits the status field, the DELETED constant and setHeaders from DeleteAction.
 */
public class DeleteAttachmentAction extends DeleteAction {
    
    /*--------------------------------------------------------------------+
    |                                                                     |
    |                            Dependencies                             |
    |                                                                     |
    +--------------------------------------------------------------------*/            
    
    TransactionTemplate transactionTemplate;
    
    /**
     * Needed by the attachment deletion helper that is called for each matching version.
     */
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String execute() throws Exception {

        // Validate license
        if (!validLicense()) {
            // An invalid license returns ERROR before any status or headers are set.
            return ERROR;
        }

        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String fieldName = getParameterValue("fieldName");
        String attachmentId = getParameterValue("attachmentId");
        // A missing or non-numeric attachmentVersion gives 0; for example, "3" targets version 3.
        int attachmentVersion = NumberUtils.toInt(getParameterValue("attachmentVersion"), 0);

        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page not found [pageId = '" + storagePageId + "']");
        }

        // Read the storage page body
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
        
        UserServiceContext userServiceContext = createUserServiceContext(
                ConfiFormsPage.create(page, getPage(), formName));

        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        // Unlike the parent, there is no switch to skip IFTTT rules; they are always loaded and
        // passed to the save.
        List<IFTTTRule> ifttRules = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
                "confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        String username = AuthenticatedUserThreadLocal.getUsername();
        
        // At first assume failure
        setStatus("Not allowed to delete.");

        // Find record holding the attachment
        RegEntry regEntry = storageManager.findById(page, formName, entryId);
        // The initial "Not allowed to delete." status remains when the caller lacks rights, the
        // field is blank, or the field does not reference attachmentId.
        if (regEntry != null) {
        	if (isAdmin || regEntry.isOwnedBy(username)) {
	            // Find an old value of the field
                String fieldValue = regEntry.getFieldValue(fieldName);
	            // The ID counts as referenced when removing it changes the field value.
	            if (StringUtils.isNotBlank(fieldValue)
	                    && !StringUtils.equals(FileRegEntryDef.removeAttachment(fieldValue, attachmentId), fieldValue)) {

                    try {
						// A non-numeric attachmentId throws here and is caught below, so the field
						// is still cleaned and the entry saved.
						Attachment attachment = GeneralUtils.getAttachment(attachmentManager, Long.parseLong(attachmentId));
						if (attachment != null) {
							// Look for the requested version of the attachment
							List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
							for (Attachment attach : allVersions) {
								// Every stored version whose number equals the requested one is
								// passed to the delete helper. A failure is logged only in debug
								// mode, and the loop continues.
								if (attach.getVersion() == attachmentVersion) {
									// Remove that attachment
									try {
										SaveAction.attemptToDeleteAttachment(attachmentManager, transactionTemplate, attach);
									} catch (Throwable e) {
										ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", e);
									}
								}
							}
						}
                    } catch (Exception e) {
                        //DO nothing
                    }

                    // Check if debug parameter is set
                    boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                    
                    // Remove attachment ID from the field value
                    regEntry.addFieldValue(fieldName, FileRegEntryDef.removeAttachment(fieldValue, attachmentId));
                    // The entry is saved under the caller's username, with the cleaned field value
                    // and the execution context flags. The status becomes DELETED only after this
                    // call returns.
                    storageManager.save(page, getPage(), formName, regEntry, username, ifttRules, 
                            null,
                            FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission),
                            null);
                    setStatus(STATE_DELETED);
	            }
        	}
        } else {
            // A missing entry gets its own message instead of the not-allowed one.
            setStatus("Record (holding an attachment) was not found");
        }

        // Every path past the page check ends by setting the response headers and returning
        // SUCCESS.
        setHeaders();

        return SUCCESS;
    }
    
}
