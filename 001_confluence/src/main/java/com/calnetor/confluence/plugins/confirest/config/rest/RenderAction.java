/*
 * Re-renders one ConfiDoc macro on a page using values taken from the current request, and exposes
 * the view HTML through getExcerptHtml. execute loads the page, checks that the user may view it,
 * collects macros of the kind named by viewType, and picks the one whose body signature matches
 * bodyHash. The request's cr_field_ parameters are folded into that macro's values parameter
 * before its storage XHTML is converted to view HTML. Managers and the XHTML helper arrive through
 * setters, and the other fields are bound from request parameters.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@UnrestrictedAccess
public class RenderAction extends ConfluenceActionSupport {
    protected ConfiDocConfigManager configManager;
    private XhtmlContent xhtmlUtils;
    private PageManager pageManager;

    private long pageId;
    private String configId;

    private String viewType;
    private String formHash;
    private String bodyHash;
    private String excerptHtml;


    /**
     * Copies the request parameter map into a new LinkedHashMap on each call. As the servlet API
     * supplies them, the values are String arrays.
     */
    public Map getParameters() {
        return new LinkedHashMap<>(GeneralUtils.getRequest().getParameterMap());
    }

    public void setConfigManager(ConfiDocConfigManager configManager) {
        this.configManager = configManager;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }


    @StrutsParameter
    public void setBodyHash(String bodyHash) {
        this.bodyHash = bodyHash;
    }

    @StrutsParameter
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    @StrutsParameter
    public void setFormHash(String formHash) {
        this.formHash = formHash;
    }

    @StrutsParameter
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    @StrutsParameter
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }


    public String getExcerptHtml() {
        return excerptHtml;
    }

    @Override
    public String doDefault() throws Exception {
        return execute();
    }

    @Override
    public String execute() throws Exception {
        Page page = pageManager.getPage(pageId);
        // A missing page or no view permission ends in success with excerptHtml still null, so the
        // caller gets an empty result rather than an error.
        if (page == null || !permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, page)) {
            return "success";
        }
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();

        // viewType selects the single macro name that is searched for. An unknown or null viewType
        // leaves the list empty, so nothing is rendered.
        if ("table".equals(viewType)) {
            macroDefinitions.addAll(MacroUtils.getMacroDefinitions("confidoc-table", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext())));
        }
        if ("card".equals(viewType)) {
            macroDefinitions.addAll(MacroUtils.getMacroDefinitions("confidoc-card", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext())));
        }
        if ("list".equals(viewType)) {
            macroDefinitions.addAll(MacroUtils.getMacroDefinitions("confidoc-list", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext())));            
        }
        if ("excerpt".equals(viewType)) {
            macroDefinitions.addAll(MacroUtils.getMacroDefinitions("confidoc-excerpt", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext())));
        }

        for (MacroDefinition definition : macroDefinitions) {
            String bodyText = definition.getBodyText();

            // Each macro is matched by the signature of its body text against bodyHash. If several
            // match, the last one's output wins because excerptHtml is overwritten.
            if (MacroUtils.signature(bodyText).equals(bodyHash)) {
                definition.getParameters().put("values", prepareAsMacroValues());
                excerptHtml = MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(definition), conversionContext);
            }
        }

        return "success";
    }

    /**
     * Builds the values string from every request parameter whose name starts with cr_field_,
     * keeping only the first value of each. For example, cr_field_city=Oslo and cr_field_zip=123
     * give "[city]Oslo;[zip]123;", in the map's iteration order.
     */
    private String prepareAsMacroValues() {
        StringBuilder vals = new StringBuilder();
        for (Object o : getParameters().keySet()) {
            String key = (String) o;
            if (key.startsWith("cr_field_")) {
                vals.append("[").append(key.substring("cr_field_".length())).append("]").append(getParameterValue(key)).append(";");
            }
        }
        return vals.toString();
    }

    protected String getParameterValue(String key) {
        Map parameters = getParameters();
        // Returns null when the key is absent. For a present key, only the first of its values is
        // used.
        return parameters.containsKey(key) ? ((String[]) parameters.get(key))[0] : null;
    }

}
