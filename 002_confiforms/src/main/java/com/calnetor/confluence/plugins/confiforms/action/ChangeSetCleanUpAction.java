/*
 * Deletes all stored change sets of a form on the current page when the caller has form super
 * rights, and reports the outcome as a plain message in readyHtml. Other users get a permission
 * message, and nothing is removed.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

public class ChangeSetCleanUpAction extends BaseAction {
	
	private String readyHtml;
	
	public String getReadyHtml() {
		return readyHtml;
	}
	
	@Override
	public String execute() throws Exception {
		AbstractPage page = getPage();
		String formName = getParameterValue("registrationFormName");
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);

		if (isAdmin) {
			storageManager.removeChangeSets(page, formName);
			readyHtml = "Changeset data has been cleaned";
		} else {
			readyHtml = "No permissions. You have to be the administrator of the form";
		}

		return SUCCESS;
	}	
	
}
