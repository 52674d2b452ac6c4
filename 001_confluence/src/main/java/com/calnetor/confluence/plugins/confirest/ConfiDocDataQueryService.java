/*
 * Exposes stored configurations to other plugins as an OSGi service. It looks up a configuration
 * by id through ConfiDocConfigManager, packs the caller's parameters into the factory's parameter
 * string, and passes both to ConfiDocDataFactory.
 */
package com.calnetor.confluence.plugins.confirest;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(IConfiDocDataQueryService.class)
public class ConfiDocDataQueryService implements IConfiDocDataQueryService {

    ConfiDocDataFactory confiDocDataFactory;
    ConfiDocConfigManager confiDocConfigManager;

    public ConfiDocDataQueryService(@Autowired ConfiDocDataFactory confiDocDataFactory,
                                    @Autowired ConfiDocConfigManager confiDocConfigManager) {
        this.confiDocDataFactory = confiDocDataFactory;
        this.confiDocConfigManager = confiDocConfigManager;
    }

    @Override
    public String requestData(String configurationId, Map<String, String> parameters, boolean useCache) throws IOException {
        ConfiDocConfig confiDocConfig = confiDocConfigManager.load(configurationId);
        if (confiDocConfig == null) {
            throw new IOException("Could not find configuration by id: '" + configurationId + "'");
        }
        return confiDocDataFactory.loadData(confiDocConfig, getAsParamValues(parameters), useCache);
    }

    @Override
    public Map<String, String> getConfigurations() {
        // Keeps the stored order of the configurations, mapping each id to its name.
        List<ConfiDocConfig> configs = confiDocConfigManager.load();
        Map<String, String> configurations = new LinkedHashMap<String, String>();
        for (ConfiDocConfig config: configs) {
            configurations.put(config.getId(), config.getName());
        }
        return configurations;
    }

    /**
     * Builds entries of the form "[key]value;" in the map's iteration order. A null value becomes
     * empty, and a null map gives "". For example, {a=1, b=null} yields "[a]1;[b];".
     */
    private String getAsParamValues(Map<String, String> parameters) {
        StringBuilder paramValues = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                paramValues.append("[").append(entry.getKey()).append("]").append(entry.getValue() == null ? "" : entry.getValue()).append(";");
            }
        }
        return paramValues.toString();
    }
}
