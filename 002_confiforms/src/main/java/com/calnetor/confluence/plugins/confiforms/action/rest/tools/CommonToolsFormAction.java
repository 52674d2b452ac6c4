/*
 * Collects the `formName` parameter of every confiform macro found in the current page body, for
 * tool views that let the user pick a form. The `formName` request value is decoded on set, and
 * `getFormHash` hashes it for use in views. `execute` fills the protected `names` list, which
 * subclasses and views read through `getNames`.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class CommonToolsFormAction extends BaseAction {

    /**
     * Filled by `execute` in the order definitions are returned; duplicate names are kept.
     */
    protected List<String> names = new ArrayList<>();

    private String formName;

    public String getFormName() {
        return formName;
    }

    @StrutsParameter
    public void setFormName(String formName) throws UnsupportedEncodingException {
        // `decodeParam` can throw `UnsupportedEncodingException`, which is passed on to the
        // caller.
        this.formName = GeneralUtils.decodeParam(formName);
    }

    /**
     * Returns an empty string rather than hashing a blank name.
     */
    public String getFormHash() {
        return StringUtils.isNotBlank(formName)
                ? MacroUtils.hash(formName)
                : StringUtils.EMPTY;
    }

    @Override
    public String execute() throws Exception {
        AbstractPage page = getPage();
        // The user service context is built from the page and the decoded `formName` field.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(getPage(), getPage(), formName));
        // getting form definitions
        List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(),
                xhtmlUtils, new DefaultConversionContext(page.toPageContext()), userMacroLibraryManager.getUserMacros(), userServiceContext);
        // Definitions whose `formName` parameter is missing or blank are skipped.
        for (MacroDefinition formDef : formDefs) {
            Map<String, String> parameters = formDef.getParameters();
            // This local shadows the field, so the field keeps the requested form name while the
            // loop reads each macro's own name.
            String formName = parameters.get("formName");
            if (StringUtils.isNotBlank(formName)) {
                names.add(formName);
            }
        }

        return "success";
    }

    public List<String> getNames() {
        return names;
    }
}
