/*
 * Backs the configuration admin page. The permission manager, config manager and application link
 * service are injected through setters before doDefault runs. doDefault loads the stored configs,
 * sorts them by name, records whether whitelist enforcement is on and fetches the application
 * links. The getters then expose these results to the view, and they only hold data after
 * doDefault has run.
 */
package com.calnetor.confluence.plugins.confirest.config;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.utils.AppActionContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigAction extends ConfluenceActionSupport {

    protected ConfiDocConfigManager confiDocConfigManager;

    protected List<ConfiDocConfig>  configurations;

    protected PermissionManager permissionManager;

    protected String excerptHtml;

    protected ApplicationLinkService appLinkService;

    private Iterable<ApplicationLink> applicationLinks;

    private boolean whiteListEnforcementEnabled;

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setConfigManager(ConfiDocConfigManager configManager) {
        this.confiDocConfigManager = configManager;
    }

    public void setAppLinkService(ApplicationLinkService appLinkService) {
        this.appLinkService = appLinkService;
    }

    public String doDefault() throws Exception {
        configurations = confiDocConfigManager.load(true);
        // Names are compared case-insensitively, so "beta" sorts before "Gamma". Every loaded
        // config must have a non-null name, and the returned list must be modifiable.
        configurations.sort((confiDocConfig, confiDocConfig2) -> confiDocConfig.getName().compareToIgnoreCase(confiDocConfig2.getName()));
        whiteListEnforcementEnabled = confiDocConfigManager.isWhitelistEnforced();
        applicationLinks = appLinkService.getApplicationLinks();
        return SUCCESS;
    }

    /**
     * Copies the stored iterable into a fresh list on each call; it relies on doDefault having set
     * applicationLinks.
     */
    public List<ApplicationLink> getApplicationLinks() {
        List<ApplicationLink> al = new ArrayList<ApplicationLink>();
        for(ApplicationLink applicationLink : applicationLinks)
            al.add(applicationLink);
        return al;
    }

    public List<ConfiDocConfig> getConfigurations() {
        return configurations;
    }

    public String getExcerptHtml() {
        return excerptHtml;
    }

    /**
     * Forces an inline HTML response; when no response is available, nothing is set.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if(response != null) {
            response.setHeader("content-type", "text/html");
            response.setHeader("content-disposition", "inline");
        }
    }

    protected boolean isHasAdministrativeAccess() {
        // Requests with an empty user name are refused before any permission lookup.
        if(StringUtils.isEmpty(AuthenticatedUserThreadLocal.getUsername()) ) {
            return false;
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Either Confluence administrator rights or super-user status grants access; userAccessor
        // comes from the superclass.
        return permissionManager.isConfluenceAdministrator(user) || userAccessor.isSuperUser(user);
    }

    public boolean isWhiteListEnforcementEnabled() {
        return whiteListEnforcementEnabled;
    }
}
