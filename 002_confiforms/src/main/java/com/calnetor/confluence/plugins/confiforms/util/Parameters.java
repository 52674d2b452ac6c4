package com.calnetor.confluence.plugins.confiforms.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Name and value pairs written as "name1=value1&name2=value2" (the preset values of an action
 * button). Each pair splits at its first "="; a pair without one is skipped; names are trimmed.
 */
public class Parameters {
    private final Map<String, String> parameters;

    private Parameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public static Parameters parse(String values) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(values)) {
            for (String pair : values.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0 && StringUtils.isNotBlank(pair.substring(0, i))) {
                    parameters.put(pair.substring(0, i).trim(), pair.substring(i + 1));
                }
            }
        }
        return new Parameters(parameters);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
