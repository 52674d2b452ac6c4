/*
 * Builds the plugin's configuration page. doDefault gathers database, variable and web-service
 * configurations from the storage manager, sorts each list by name and adds last-used times from
 * the cache. It then loads the global settings and limits, and marks which spaces are in the
 * restricted list. Everything is rendered through one Velocity template into configHtml, which the
 * page reads through getConfigHtml, and execute only delegates to doDefault. Web-service
 * configurations are cut down to those the current user owns, while database and variable
 * configurations are listed in full.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfigAction extends BaseUrlAwareConfluenceActionSupport {
    /**
     * With ConfiFormMacro in com.calnetor.confluence.plugins.confiforms, this resolves to
     * "com/calnetor/confluence/plugins/confiforms/config/configContent.vm".
     */
    static final String TEMPLATE_QUICK_START_CONTENT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/configContent.vm";

    protected StorageManager storageManager;
    protected SpaceManager spaceManager;

    ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiFormsCacheManager confiFormsCacheManager;
    private String configHtml;
    /**
     * This flag is set from the request. When it is true, doDefault returns ERROR before loading
     * or rendering anything, and configHtml stays null.
     */
    private boolean invalidToken;
    /**
     * The tab name is passed to the template as is. A blank or missing value falls back to
     * "settings".
     */
    private String tab;


    public String getConfigHtml() {
        return configHtml;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @ParameterSafe
    public void setInvalidToken(boolean invalidToken) {
        this.invalidToken = invalidToken;
    }

    @ParameterSafe
    public void setTab(String tab) {
        this.tab = tab;
    }

    @Override
    public String execute() throws Exception
    {
        return doDefault();
    }

    @Override
    public String doDefault() throws Exception
    {

        if (invalidToken) return ERROR;

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        final List<DBConfig> dbConfigs = storageManager.loadDbConfigs();
        // The sort happens in place on the list returned by loadDbConfigs, so that list must be
        // mutable; the same holds for the variable and web-service lists below.
        dbConfigs.sort(ComparatorFactory.getComparator("name"));
        context.put("dbConfigs", dbConfigs);
        // The cache manager is optional. Without it, each config keeps the lastTimeUsed it was
        // loaded with. Cache contents are looked up by config id and used only when they parse as
        // a long: for example, "123456" sets lastTimeUsed to 123456, while any other text is
        // ignored.
        if (confiFormsCacheManager != null) {
            for (DBConfig config : dbConfigs) {
                String contents = confiFormsCacheManager.getContents(config.getId(), -1);
                if (GeneralUtils.isLongNumber(contents)) {
                    config.setLastTimeUsed(GeneralUtils.toLong(contents));
                }
            }
        }
        final List<VarConfig> vars = storageManager.loadVarConfigs();
        vars.sort(ComparatorFactory.getComparator("name"));
        context.put("vars", vars);
        List<WSConfig> wsConfigs = storageManager.loadWsConfigs();
        // Drops every web-service config the current user does not own before sorting, so the
        // template and the last-used loop below only see owned ones.
        wsConfigs.removeIf(wsConfig -> !UserSettingsAction.isOwner(wsConfig, permissionManager, userAccessor));
        wsConfigs.sort(ComparatorFactory.getComparator("name"));
        context.put("wsConfigs", wsConfigs);
        if (confiFormsCacheManager != null) {
            for (WSConfig config : wsConfigs) {
                String contents = confiFormsCacheManager.getContents(config.getId(), -1);
                if (GeneralUtils.isLongNumber(contents)) {
                    config.setLastTimeUsed(GeneralUtils.toLong(contents));
                }
            }
        }
        // The full settings map goes to the template, and the specific limits and defaults below
        // are also put in as their own keys.
        context.put("settings", confiFormsSettingsManager.loadSettings());

        final String restrictedSpaces = confiFormsSettingsManager.loadRestrictedSpaces();
        context.put("restrictedSpaces", restrictedSpaces);
        // Gives the template every space with a flag for whether its key is in the restricted
        // list, as worked out by getSpaces.
        context.put("availableSpaces", getSpaces(restrictedSpaces));
        // These are the choices for the records-in-view limit, with an empty entry ahead of the
        // numeric values.
        context.put("records", Arrays.asList("", "1", "5", "10", "20", "50", "100", "200", "500", "1000", "2000"));
        context.put("recsInView", confiFormsSettingsManager.getMaxRecordsInView());
        context.put("maxInsightObjects", confiFormsSettingsManager.getMaxInsightObjectsPerRequest());
        context.put("maxJiraIssues", confiFormsSettingsManager.getMaxIssuesPerRequest());
        context.put("connectionTimeout", confiFormsSettingsManager.getConnectionTimeout());
        context.put("maxIFTTTsPerAction", confiFormsSettingsManager.getMaxIFTTTsPerAction());
        context.put("maxSpacesCount", confiFormsSettingsManager.getMaxSpacesCount());
        context.put("defaultSender", confiFormsSettingsManager.getDefaultSender());
        context.put("defaultFooter", confiFormsSettingsManager.getDefaultFooter());
        context.put("apiToken", confiFormsSettingsManager.getApiToken());
        // The shared static collection of migrations is passed as is, so the page shows whatever
        // is running at render time.
        context.put("activeMigrations", MigrationRoutineService.activeMigrations);

        context.put("baseUrl", GeneralUtils.getBaseUrl());
        context.put("tab", StringUtils.isBlank(tab) ? "settings" : tab);
        context.put("fsm", new ConfiFormFieldValuesFormatter(storageManager.getFormatSettingsManager(), storageManager.getLocaleManager()));

        // All the context entries above must be in place before this call. The rendered HTML is
        // kept in configHtml, and super.doDefault then picks the result.
        configHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_QUICK_START_CONTENT, context);

        return super.doDefault();
    }

    /**
     * Wraps every space from the space manager and marks it selected when its key is in the
     * comma-separated restricted list. Keys are split without trimming: with "A, B", space "A"
     * matches but "B" does not, because the second element is " B". A null list gives an empty
     * set, so no space is selected.
     */
    private List<SelectedSpace> getSpaces(String restrictedSpaces) {
        HashSet<String> restrictedSpacesSet = restrictedSpaces == null ? new HashSet<>() : new HashSet<>(Arrays.asList(restrictedSpaces.split(",")));

        List<SelectedSpace> spaces = new ArrayList<>();
        final List<Space> allSpaces = spaceManager.getAllSpaces();
        for (Space space : allSpaces) {
            final SelectedSpace selectedSpace = new SelectedSpace(space);
            selectedSpace.setSelected(restrictedSpacesSet.contains(space.getKey()));
            spaces.add(selectedSpace);
        }

        return spaces;
    }


    /**
     * A view wrapper that pairs a space with a selected flag for the template. Key and name are
     * read from the wrapped space each time they are asked for.
     */
    public static class SelectedSpace {
        private final Space space;
        private boolean selected;

        public SelectedSpace(Space space) {
            this.space = space;
        }

        @SuppressWarnings("unused") // Passed via velocity
        public String getKey() {
            return space.getKey();
        }

        @SuppressWarnings("unused") // Passed via velocity
        public String getName() {
            return space.getName();
        }

        @SuppressWarnings("unused") // Passed via velocity
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
