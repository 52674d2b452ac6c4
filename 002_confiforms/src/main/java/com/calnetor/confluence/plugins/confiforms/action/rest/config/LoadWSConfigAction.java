/*
 * Renders the edit form for a web-service connection config into HTML that the view reads through
 * getReadyHtml. A stored config is shown to administrators and to its owners, as decided by
 * UserSettingsAction.isOwner. Any other caller gets a blank WSConfig. Beyond the config itself,
 * the template context gets a list of authentication choices built from the Jira application
 * links. When user-owned connections are enabled in ConfiFormsSettingsManager, it also gets
 * owner-group options and owner user data as JSON. The userSettings flag marks a request coming
 * from a user's own settings page and changes how a new config is prefilled.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.struts.xsrf.XsrfProtectionRequired;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WsAuthOption;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.AppLinkService;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rest service for editing web-service connection configs
 */
public class LoadWSConfigAction extends BaseUrlAwareConfluenceActionSupport {
    static final String TEMPLATE_WS_CONFIG_EDIT =
            ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/wsconfigEdit.vm";
    protected StorageManager storageManager;
    protected PageManager pageManager;
    JiraConnectionManager jiraConnectionManager;
    ConfiFormsSettingsManager confiFormsSettingsManager;
    protected String id;
    private boolean resetId;
    private boolean userSettings;
    protected String readyHtml;

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    @StrutsParameter
    public void setId(String id) {
        this.id = id;
    }

    @StrutsParameter
    public void setResetId(boolean resetId) {
        this.resetId = resetId;
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    @StrutsParameter
    public void setUserSettings(boolean userSettings) {
        this.userSettings = userSettings;
    }

    @XsrfProtectionRequired
    public String execute() throws Exception {
        WSConfig config = null;

        // Unlike the DB and variable actions, the lookup happens for any caller with an id, and
        // access is checked afterwards against ownership.
        if (StringUtils.isNotBlank(id)) {
            config = storageManager.loadWsConfig(id, true, false);
        }

        boolean hasAdministrativeAccess = MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
        if (config == null) {
            config = new WSConfig();
        } else if (!hasAdministrativeAccess && !UserSettingsAction.isOwner(config, permissionManager, userAccessor)) {
            config = new WSConfig();
        }

        // A new connection created from the user settings page by a non-administrator starts
        // restricted to that user's username.
        if (config.isNew() && userSettings && !hasAdministrativeAccess) {
            config.setRestrictions(AuthenticatedUserThreadLocal.getUsername());
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);
        // This happens after the config is put into the context, and the template still sees the
        // change because the same object is mutated. Clearing id and password makes saving the
        // form create a copy, and a non-blank name gets " cloned" appended.
        if (resetId) {
            config.setId(null);
            config.setPassword(null);
            if (StringUtils.isNotBlank(config.getName())) {
                config.setName(GeneralUtils.unnullify(config.getName()) + " cloned");
            }
        }

        // The auth options are built after any cloning, but cloning does not change the applink
        // fields they read.
        context.put("wsAuthOptions", loadAuthOptions(config));
        boolean allowUserConnectionsEnabled = confiFormsSettingsManager.isAllowUserConnectionsEnabled();
        context.put("withOwners", allowUserConnectionsEnabled);
        // The owner-related context keys are only added when user-owned connections are enabled,
        // and withOwners tells the template whether they are present.
        if (allowUserConnectionsEnabled) {
            List<String> groupsNames = new ArrayList<String>();
            // An anonymous caller gets an empty group list. Anyone else gets every group name,
            // found by the empty prefix with offset 0 and a limit of Integer.MAX_VALUE.
            if (!AuthenticatedUserThreadLocal.isAnonymousUser()) {
                Iterable<String> groups = storageManager.getUserManager().findGroupNamesByPrefix("", 0, Integer.MAX_VALUE);
                for (String group : groups) {
                    groupsNames.add(group);
                }
            }

            context.put("securityGroupsHtml", renderSecurityGroupsOptions(groupsNames, config.getOwnerGroups()));

            JSONArray ownersData = new JSONArray();
            String owners = config.getOwners();

            // Owners are stored as a comma-separated list of usernames. Each name is trimmed,
            // blank entries are skipped, and each remaining name becomes one JSON lookup object.
            // The user value passed in may be null if the lookup finds nothing or fails.
            if (StringUtils.isNotBlank(owners)) {
                String[] ownersArray = owners.split(",");
                for (String username : ownersArray) {
                    if (StringUtils.isNotBlank(username)) {
                        ownersData.put(new JSONObject(MultiUserSelectRegEntryDef.userToJSONLookup(username.trim(), loadUserValue(username.trim()))));
                    }
                }
            }

            context.put("ownersJSON", ownersData.toString());
        }
        context.put("userSettings", userSettings);

        // The template gets a value formatter built from the format settings and locale managers
        // that StorageManager exposes.
        context.put("fsm", new ConfiFormFieldValuesFormatter(storageManager.getFormatSettingsManager(),
                storageManager.getLocaleManager()));

        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_WS_CONFIG_EDIT, context);

        return SUCCESS;
    }

    /**
     * Builds the option tags for the owner-group select. An empty option comes first, then one
     * option for each group in the order given, marked selected when it is among the saved owner
     * groups.
     */
    public String renderSecurityGroupsOptions(List<String> groups, String selectedOwnerGroups) {
        StringBuilder sb = new StringBuilder();
        Set<Object> selectedOwnerGroupsSet = new LinkedHashSet<Object>();
        if (StringUtils.isNotBlank(selectedOwnerGroups)) {
            // Saved groups are split on commas and trimmed, and blank parts are dropped. For
            // example, "dev, qa," gives the set {dev, qa}, so the groups dev and qa are selected.
            // The match is exact and case-sensitive.
            String[] ownerGroups = selectedOwnerGroups.split(",");
            for (String ownerGroup : ownerGroups) {
                if (StringUtils.isNotBlank(ownerGroup)) {
                    selectedOwnerGroupsSet.add(ownerGroup.trim());
                }
            }
        }
        sb.append("<option value=\"\"></option>");
        for (String group : groups) {
            // The group name goes through GeneralUtils.xssSafe in the value attribute and through
            // GeneralUtils.escapeXml in the visible text.
            sb.append("<option ").append(selectedOwnerGroupsSet.contains(group) ? " selected=\"selected\" " : "")
                    .append(" value=\"").append(GeneralUtils.xssSafe(group)).append("\">")
                    .append(GeneralUtils.escapeXml(group))
                    .append("</option>");
        }
        return sb.toString();
    }

    /**
     * Looks up a user by username or user key for the owners JSON. A blank value returns null
     * without a lookup, and any exception from the lookup is swallowed and also gives null.
     */
    private UserFromEntry loadUserValue(String value) {
        if (value == null) {
            value = "";
        }
        if (StringUtils.isNotBlank(value)) {
            try {
                return storageManager.lookupUserByUserNameOrUserKey(value.trim(), true);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the authentication choices for the form. The first entry, with an empty key, is
     * Custom authentication and is selected when the config is not an application link.
     */
    private List<WsAuthOption> loadAuthOptions(WSConfig config) {
        List<WsAuthOption> authOptions = new ArrayList<WsAuthOption>();
        authOptions.add(WsAuthOption.create("", !config.isApplink(), "Custom authentication"));
        List<AppLinkService> appLinkServices = lookupAllServices();
        for (AppLinkService appLinkService : appLinkServices) {
            // Each application link adds one option named after it. The option is selected only
            // when the config is an application link and the link's non-null name equals the
            // stored applink name.
            authOptions.add(WsAuthOption.create(
                    appLinkService.getName(),
                    config.isApplink()
                    && appLinkService.getName() != null
                    && appLinkService.getName().equals(config.getApplinkName()),
                    "Application link: " + appLinkService.getName()
            ));
        }
        return authOptions;
    }

    /**
     * Wraps every application link that JiraConnectionManager returns in an AppLinkService
     * carrying the link name and false, keeping the order of iteration.
     */
    private List<AppLinkService> lookupAllServices() {
        List<AppLinkService> appLinkServices = new ArrayList<AppLinkService>();

        Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupAllAppLinks();
        for (ApplicationLink appLink : applicationLinks) {
            appLinkServices.add(new AppLinkService(appLink.getName(), false));
        }

        return appLinkServices;
    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }
}
