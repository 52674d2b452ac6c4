/*
 * Keeps the plugin's list of connection configurations and its list of named global values as
 * XStream XML strings in Confluence's Bandana store under the global context, next to a
 * whitelist-enforcement flag. Nothing is held in memory between calls: every change loads the
 * whole list, edits it, then writes the whole list back, so the stored XML is the only shared
 * state. Calling load(true) seeds a default set of connections when nothing has been stored yet.
 * Saving or removing a database connection also calls DBConnectionFactory.evict with that config's
 * id.
 */
package com.calnetor.confluence.plugins.confirest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class ConfiDocConfigManager {
    /**
     * Bandana keys for the two XML lists; data already stored under them is read back through
     * these exact strings.
     */
    private static final String CONFIDOC_CONFIGS = "ConfiREST_CONFIGS";
    private static final String CONFIDOC_GLOBALS = "CONFIDOC_GLOBALS";
    /**
     * Built once when the class loads; isKnownParameter compares against it, so the only parameter
     * it accepts is "whitelistEnforcement".
     */
    private static final String isWhitelistEnforced = toFullParameter("whitelistEnforcement");

    private final XStream xStream;

    private BandanaManager bandanaManager;

    ApplicationLinkService appLinkService;

    /**
     * Prefixes the package name, so "whitelistEnforcement" becomes
     * "com.calnetor.confluence.plugins.confirest_whitelistEnforcement".
     */
    private static String toFullParameter(String parameterName) {
        return ConfiDocConfigManager.class.getPackage().getName() + "_" + parameterName;
    }

    public ConfiDocConfigManager(@ComponentImport BandanaManager bandanaManager,
                                 @ComponentImport ApplicationLinkService appLinkService) {
        this.bandanaManager = bandanaManager;
        this.appLinkService = appLinkService;

        // The wrapped mapper skips every field declared on Object itself and leaves all other
        // fields to XStream's normal rules.
        this.xStream = new XStream() {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        return definedIn != Object.class && super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };
        // These aliases give the stored XML its <configs> and <config> element names, and fromXML
        // depends on them to map XML that was saved earlier.
        xStream.alias("config", ConfiDocConfig.class);
        xStream.alias("configs", ArrayList.class);
        // Adds this plugin's class loader so that fromXML can find plugin classes such as
        // ConfiDocConfig.
        if (xStream.getClassLoader() instanceof CompositeClassLoader) {
            ((CompositeClassLoader) xStream.getClassLoader()).add(this.getClass().getClassLoader());
        }
        // Default security runs first and the wildcard is allowed after it. Stored XML naming
        // types outside XStream's defaults and com.calnetor.confluence makes fromXML throw.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[]{ "com.calnetor.confluence.**" });
    }

    public List<ConfiDocConfig> load() {
        return load(false);
    }

    /**
     * With checkInit set and no stored value, the default connections are built and persisted. A
     * stored empty list is not null, so it comes back empty and the defaults are not rebuilt.
     */
    public List<ConfiDocConfig> load(boolean checkInit) {
        Object configs = bandanaManager.getValue(new ConfluenceBandanaContext(), CONFIDOC_CONFIGS);
        if (checkInit && configs == null) {
            return initCommonConnections();
        }
        return (List<ConfiDocConfig>) (configs == null ? new ArrayList<ConfiDocConfig>() : xStream.fromXML(configs.toString()));
    }

    /**
     * Drops every entry whose id matches, duplicates included, and writes the list back even when
     * nothing matched.
     */
    public void remove(String configId) {
        List<ConfiDocConfig> configs = load();
        for (Iterator<ConfiDocConfig> iterator = configs.iterator(); iterator.hasNext(); ) {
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
     * A new config gets the signature of its name as its id, or a random lower-case UUID when it
     * has no name, and is appended. An existing config replaces every stored entry with the same
     * id. When no stored id matches, the list is saved unchanged but the id is still returned.
     */
    public String save(ConfiDocConfig config) {
        List<ConfiDocConfig> configs = load();
        if (config.isNew()) {
            config.setId(config.getName() != null ? MacroUtils.signature(config.getName()) : UUID.randomUUID().toString().toLowerCase());
            configs.add(config);
        } else {
            for (int i = 0; i < configs.size(); i++) {
                ConfiDocConfig storedConf = configs.get(i);
                if (storedConf.getId().equals(config.getId())) {
                    // An incoming password equal to the stored encoded form was sent back
                    // unchanged, so the real stored password is copied in before the entry is
                    // replaced.
                    if (storedConf.getPasswordEncoded().equals(config.getPassword())) {
                        config.setPassword(storedConf.getPassword());
                    }
                    configs.set(i, config);
                }
            }
        }
        if (config.isDatabaseConnection()) {
            DBConnectionFactory.evict(config.getId());
        }
        save(configs);
        return config.getId();
    }

    /**
     * Removes at most one trailing slash, so a URL ending in "//" still ends in "/" afterwards.
     */
    String normalizeUrl(URI rpcUrl) {
        String baseUrl = rpcUrl.toString();
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Overwrites whatever is stored with three local entries and then adds entries for each
     * application link. A Jira link adds two, one search by JQL and one issue lookup by KEY, both
     * built on its RPC URL. Any other link type adds one entry using its display URL.
     */
    public List<ConfiDocConfig> initCommonConnections() {
        List<ConfiDocConfig> configs = new ArrayList<ConfiDocConfig>();
        configs.add(ConfiDocConfig.createConf("LO", "", "Local Pages/BlogPosts"));
        configs.add(ConfiDocConfig.createConf("LF", "", "Local Attachments"));
        configs.add(ConfiDocConfig.createConf("LS", "", "Local Search"));

        if (appLinkService != null) {
            Iterable<ApplicationLink> applicationLinks = appLinkService.getApplicationLinks();
            for (ApplicationLink applicationLink : applicationLinks) {
                String type = "AL-" + applicationLink.getId();
                if (applicationLink.getType() instanceof JiraApplicationType) {
                    configs.add(ConfiDocConfig.createConf(type, normalizeUrl(applicationLink.getRpcUrl()) + "/rest/api/latest/search?jql=[JQL]", applicationLink.getName() + " (by JQL)"));
                    configs.add(ConfiDocConfig.createConf(type, normalizeUrl(applicationLink.getRpcUrl()) + "/rest/api/latest/issue/[KEY]", applicationLink.getName() + " (by KEY)"));
                } else {
                    configs.add(ConfiDocConfig.createConf(type, applicationLink.getDisplayUrl().toString(), applicationLink.getName()));
                }
            }
        }
        save(configs);
        return configs;
    }

    public List<ConfiDocGlobals> loadGlobals() {
        Object globals = bandanaManager.getValue(new ConfluenceBandanaContext(), CONFIDOC_GLOBALS);
        return (List<ConfiDocGlobals>) (globals == null ? new ArrayList<ConfiDocGlobals>() : xStream.fromXML(globals.toString()));
    }

    /**
     * Works as an upsert by name: every global with a matching name gets the new value and
     * restrictions, and a new global is appended only when none matched.
     */
    public void saveGlobals(String name, String value, String restrictions) {
        List<ConfiDocGlobals> globals = loadGlobals();
        boolean replaced = false;
        for (ConfiDocGlobals global : globals) {
            if (name.equals(global.getName())) {
                global.setValue(value);
                global.setRestrictions(restrictions);
                replaced = true;
            }
        }

        if (!replaced) {
            globals.add(new ConfiDocGlobals(name, value, restrictions));
        }

        saveGlobals(globals);
    }

    /**
     * Removes every global with this name; an unknown name leaves the list as it was, but the list
     * is still rewritten.
     */
    public void deleteGlobals(String name) {
        List<ConfiDocGlobals> globals = loadGlobals();
        for (Iterator<ConfiDocGlobals> iterator = globals.iterator(); iterator.hasNext(); ) {
            ConfiDocGlobals global = iterator.next();
            if (name.equals(global.getName())) {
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
     * A name is valid when no other stored config, told apart by id, already uses it, so a config
     * that keeps its own name passes.
     */
    public boolean isValidConfigName(ConfiDocConfig config) {
        List<ConfiDocConfig> loadedConfigs = this.load();
        for (ConfiDocConfig loadedConfig : loadedConfigs) {
            if (!loadedConfig.getId().equals(config.getId()) && loadedConfig.getName().equals(config.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when a value is stored and its text parses as true, ignoring case; a
     * missing or unreadable value counts as false.
     */
    public boolean isWhitelistEnforced() {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isWhitelistEnforced);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public boolean isKnownParameter(String parameter) {
        if(parameter != null && isWhitelistEnforced.equals(toFullParameter(parameter))){
            return true;
        }
        return false;
    }

    /**
     * Stores any parameter name under its package-prefixed key; callers can use isKnownParameter
     * to limit names first.
     */
    public void saveSettings(String parameterName, String paramState) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), toFullParameter(parameterName), paramState);
    }

}
