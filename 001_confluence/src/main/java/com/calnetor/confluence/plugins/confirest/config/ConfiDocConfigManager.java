/*
 * Stores the plugin's connection configurations and global variables as XStream XML strings under
 * fixed keys in Confluence's global Bandana context, plus one boolean setting. Every change loads
 * the whole stored list, edits it in memory and writes the whole list back, so callers never touch
 * a single entry directly. Bandana and the application-link service arrive through setters and
 * must be set before any load or save, though the link service may stay null. When a connection is
 * saved or removed, its database connection is evicted from DBConnectionFactory.
 */
package com.calnetor.confluence.plugins.confirest.config;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.calnetor.confluence.plugins.confirest.DBConnectionFactory;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ConfiDocConfigManager {
    /**
     * Bandana key of the setting that turns whitelist enforcement for macro parameters on or off.
     */
    private static String isWhitelistEnforced = toFullParameter("whitelistEnforcement");

    /**
     * Bandana keys of the serialized connection list and the serialized global-variable list.
     */
    private static final String CONFIDOC_CONFIGS = "ConfiREST_CONFIGS";
    private static final String CONFIDOC_GLOBALS = "CONFIDOC_GLOBALS";

    /**
     * Bandana keys are the package name, an underscore and the parameter name, e.g.
     * "whitelistEnforcement" becomes
     * "com.calnetor.confluence.plugins.confirest.config_whitelistEnforcement".
     */
    private static String toFullParameter(String parameterName) {
        return ConfiDocConfigManager.class.getPackage().getName() + "_" + parameterName;
    }

    /**
     * Serializer shared by every load and save; its mapper skips any field that Object itself
     * declares.
     */
    private final XStream xStream = new XStream(){
        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    return definedIn != Object.class && super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    };
    private BandanaManager bandanaManager;

    ApplicationLinkService appLinkService;

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setAppLinkService(ApplicationLinkService appLinkService) {
        this.appLinkService = appLinkService;
    }

    /**
     * Aliases shorten the XML tags, and adding the plugin's class loader lets XStream resolve the
     * plugin's own classes when reading.
     */
    public ConfiDocConfigManager() {
        xStream.alias("config", ConfiDocConfig.class);
        xStream.alias("configs", ArrayList.class);
        if (xStream.getClassLoader() instanceof CompositeClassLoader) {
            ((CompositeClassLoader) xStream.getClassLoader()).add(getClass().getClassLoader());
        }
        // The wildcard permission is added after the default security setup, which begins by
        // denying every type, so the plugin's own classes under com.calnetor.confluence can still
        // be read back.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[] {
                "com.calnetor.confluence.**"
        });
    }

    public List<ConfiDocConfig> load() {
        return load(false);
    }

    /**
     * With checkInit true and nothing stored, the default connections are built and persisted;
     * otherwise an empty list stands in for a missing value and nothing is written.
     */
    public List<ConfiDocConfig> load(boolean checkInit) {
        Object configs = bandanaManager.getValue(new ConfluenceBandanaContext(), CONFIDOC_CONFIGS);
        if (checkInit && configs == null) {
            return initCommonConnections();
        } else {
            return configs == null ? new ArrayList<ConfiDocConfig>() :
                    (List<ConfiDocConfig>) xStream.fromXML(configs.toString());
        }
    }

    /**
     * Removes every entry with a matching id and evicts its database connection if it has one; the
     * list is written back even when nothing matched.
     */
    public void remove(String configId) {
        List<ConfiDocConfig> configs = load();
        Iterator<ConfiDocConfig> iterator = configs.iterator();
        while (iterator.hasNext()) {
            ConfiDocConfig config = iterator.next();
            if (config.getId().equals(configId)) {
                iterator.remove();
                if (config.isDatabaseConnection()) {
                    DBConnectionFactory.evict(config.getId());
                }
            }
        }
        save(configs);
    }

    private void save(List<ConfiDocConfig> configs) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONFIDOC_CONFIGS, xStream.toXML(configs));
    }

    /**
     * Linear scan of a freshly deserialized list; returns null when no id matches, and the object
     * returned is not the one held in Bandana.
     */
    public ConfiDocConfig load(String configId) {
        List<ConfiDocConfig> configs = load();
        for (ConfiDocConfig config : configs) {
            if (config.getId().equals(configId)) {
                return config;
            }
        }
        return null;
    }

    /**
     * update stored configuration or create and stored it
     *
     * @param config configuration to be updated or created
     * @return stored configId
     */
    public String save(ConfiDocConfig config) {
        List<ConfiDocConfig> configs = load();
        // A new config gets its id from MacroUtils.signature of its name, or a lower-case random
        // UUID when the name is null.
        if (config.isNew()) {
            config.setId(config.getName() != null ? MacroUtils.signature(config.getName()) :
                    UUID.randomUUID().toString().toLowerCase());
            configs.add(config);
        } else {
            // Replaces each stored entry whose id matches; if none matches, the config is not
            // added and the list is saved unchanged.
            for (int i = 0; i < configs.size(); i++) {
                ConfiDocConfig storedConf = configs.get(i);
                if (storedConf.getId().equals(config.getId())) {
                    // takes saved password if it wasn't updated
                    if (storedConf.getPasswordEncoded().equals(config.getPassword())) {
                        config.setPassword(storedConf.getPassword());
                    }
                    configs.set(i, config);
                }
            }
        }
        // Eviction runs for new and updated configs alike, so the next use of a database
        // connection is built from the saved settings.
        if (config.isDatabaseConnection()) {
            DBConnectionFactory.evict(config.getId());
        }
        save(configs);
        return config.getId();
    }

    /* package */ String normalizeUrl(URI rpcUrl) {
        String baseUrl = rpcUrl.toString();
        // Only one trailing slash is dropped, so a path ending in "/" becomes the same path
        // without it, and the "/rest/..." suffixes appended later join with a single slash.
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Initialize scope with common local connections - alias "LO" for local pages and blog posts, "LF"
     * for local attachments, "LS" for local Confluence search and, for every
     * application link, a connection of type "AL-" followed by the link id
     *
     * @return list of the stored connections
     */
    public List<ConfiDocConfig> initCommonConnections() {
        // The built list replaces whatever connections were stored before, with no merge.
        List<ConfiDocConfig> configs = new ArrayList<ConfiDocConfig>();
        configs.add(ConfiDocConfig.createConf("LO", "", "Local Pages/BlogPosts"));
        configs.add(ConfiDocConfig.createConf("LF", "", "Local Attachments"));
        configs.add(ConfiDocConfig.createConf("LS", "", "Local Search"));
        if (appLinkService != null) {
            Iterable<ApplicationLink> applicationLinks = appLinkService.getApplicationLinks();
            for (ApplicationLink applicationLink : applicationLinks) {
                String type = "AL-" + applicationLink.getId();
                // A Jira link produces two entries, one for searching by JQL and one for fetching
                // an issue by key; the [JQL] and [KEY] placeholders are left in the URL as they
                // are.
                if (applicationLink.getType() instanceof JiraApplicationType) {
                    configs.add(ConfiDocConfig.createConf(type,
                            normalizeUrl(applicationLink.getRpcUrl()) + "/rest/api/latest/search?jql=[JQL]",
                            applicationLink.getName() + " (by JQL)"));
                    configs.add(ConfiDocConfig.createConf(type,
                            normalizeUrl(applicationLink.getRpcUrl()) + "/rest/api/latest/issue/[KEY]",
                            applicationLink.getName() + " (by KEY)"));
                } else {
                    // Every other link type gets a single entry pointing at its display URL.
                    configs.add(ConfiDocConfig.createConf(type,
                            applicationLink.getDisplayUrl().toString(), applicationLink.getName()));
                }
            }
        }
        save(configs);
        return configs;
    }

    /**
     * Same storage pattern as load(), under the globals key; a missing value yields an empty list.
     */
    public List<ConfiDocGlobals> loadGlobals() {
        Object globals = bandanaManager.getValue(new ConfluenceBandanaContext(), CONFIDOC_GLOBALS);
        return (List<ConfiDocGlobals>) (globals == null ? new ArrayList<ConfiDocGlobals>() :
               xStream.fromXML(globals.toString()));
    }

    /**
     * Updates value and restrictions on every global whose name matches, else appends a new one;
     * name must not be null.
     */
    public void saveGlobals(String name, String value, String restrictions) {
        List<ConfiDocGlobals> globals = loadGlobals();
        boolean replaced = false;
        for (ConfiDocGlobals globalVar : globals) {
            if (name.equals(globalVar.getName())) {
                globalVar.setValue(value);
                globalVar.setRestrictions(restrictions);
                replaced = true;
            }
        }
        if (!replaced) {
            globals.add(new ConfiDocGlobals(name, value, restrictions));
        }
        saveGlobals(globals);
    }

    /**
     * Removes every global with this name and saves even if none matched; name must not be null.
     */
    public void deleteGlobals(String name) {
        List<ConfiDocGlobals> globals = loadGlobals();
        Iterator<ConfiDocGlobals> iterator = globals.iterator();
        while (iterator.hasNext()) {
            ConfiDocGlobals globalVar = iterator.next();
            if (name.equals(globalVar.getName())) {
                iterator.remove();
            }
        }
        saveGlobals(globals);
    }

    private void saveGlobals(List<ConfiDocGlobals> globals) {
        String xml = xStream.toXML(globals);
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONFIDOC_GLOBALS, xml);
    }

    /**
     * Returns false only when a stored config with a different id already has the same name, so
     * re-saving a config under its own name stays valid.
     */
    public boolean isValidConfigName(ConfiRESTConfig config) {
        List<ConfiDocConfig> loadedConfigs = load();
        for (ConfiDocConfig loadedConfig : loadedConfigs) {
            if (! loadedConfig.getId().equals(config.getId()) &&
                    loadedConfig.getName().equals(config.getName())) {
                return false;
            }
        }
        return true;
    }

    public boolean isWhitelistEnforced() {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isWhitelistEnforced);
        // A missing value counts as off, and only a stored string equal to "true", ignoring case,
        // counts as on.
        return (value != null && Boolean.parseBoolean(value.toString()));
    }

    public boolean isKnownParameter(String parameter){
        // Compares full Bandana keys, so "whitelistEnforcement" is the only parameter name that
        // returns true.
        return (parameter != null && isWhitelistEnforced.equals(toFullParameter(parameter)));
    }

    /**
     * Stores paramState as given; isWhitelistEnforced parses it later.
     */
    public void saveSettings(String parameterName, String paramState) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), toFullParameter(parameterName), paramState);
    }
}
