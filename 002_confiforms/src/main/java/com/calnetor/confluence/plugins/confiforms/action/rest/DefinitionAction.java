/*
 * Returns a form's field definitions as JSON for one page. execute reads the form name and page,
 * builds a user service context for that form, and checks the user's rights. If the check passes,
 * it finds the field definitions in the page body, applies the current user's field restrictions,
 * and turns them into JSON through defsToJSON. The result, or a JSON error object, is stored in
 * readyHtml, which the view reads through getReadyHtml.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Describes a form's fields as JSON: the form "f" on the page "pageId", for those who may view it. */
public class DefinitionAction extends BaseAction {
    protected String readyHtml = "";

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {
        String formName = getParameterValue("f");
        AbstractPage page = getContentPage(getParameterValue("pageId"));
        // The context is null when the page is missing, but the next check stops on a null page
        // before the context would be used.
        UserServiceContext userServiceContext = page == null ? null : createUserServiceContext(ConfiFormsPage.create(page, formName));
        // && binds tighter than ||, so the request fails when the page or form name is missing or
        // when the user has neither super rights nor view rights on the form.
        if (page == null || formName == null || !isWithSuperRights(page, formName, userServiceContext) && !MacroUtils.isWithViewRights(page, formName, userServiceContext)) {
            readyHtml = new JSONObject().put("error", "Form or page not found, or not allowed to view").toString();
            return ERROR;
        }
        List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, false);
        // Restrictions are applied to defs before serialization, so the JSON shows the fields as
        // they stand for the current user.
        MacroUtils.applyRestrictionsOnFields(defs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername());
        readyHtml = defsToJSON(formName, defs).toString();
        return SUCCESS;
    }

    /** {"name": form name, "fields": [each field's JSON]}. */
    public static JSONObject defsToJSON(String formName, List<RegEntryDef> defs) {
        // An empty list gives {"name":"f1","fields":[]}; each field's JSON keeps the order of
        // defs.
        JSONArray fields = new JSONArray();
        for (RegEntryDef def : defs) {
            fields.put(def.toJSON());
        }
        return new JSONObject().put("name", formName).put("fields", fields);
    }
}
