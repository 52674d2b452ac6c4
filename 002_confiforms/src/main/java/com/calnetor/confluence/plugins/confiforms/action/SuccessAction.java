/*
 * Chooses the result after a form action: a pending custom redirect is removed and "toredirect"
 * returned; otherwise "success".
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.util.GeneralUtil;

public class SuccessAction extends BaseAction {

	public String getRedirectToPage() {
        return GeneralUtil.getPageUrl(getPage());
    }
	
	@Override
	public String execute() throws Exception {
		if (hasToRedirectToCustomUrl()) {
			removeActiveRedirect();
			return "toredirect";
		}
		else 
			return "success";
	}

}
