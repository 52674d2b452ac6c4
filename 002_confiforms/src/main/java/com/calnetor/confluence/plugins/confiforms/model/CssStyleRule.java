package com.calnetor.confluence.plugins.confiforms.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One declaration of a CSS style text: a property name and its value.
 */
public class CssStyleRule {
    private final String name;
    private final String value;

    public CssStyleRule(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Splits "color: red; font-weight:bold" into its declarations, each at its first colon, with
     * names and values trimmed. Pieces without a name or a colon are skipped; blank css gives none.
     */
    public static List<CssStyleRule> createRules(String css) {
        List<CssStyleRule> rules = new ArrayList<>();
        if (StringUtils.isNotBlank(css)) {
            for (String declaration : css.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0 && StringUtils.isNotBlank(declaration.substring(0, colon))) {
                    rules.add(new CssStyleRule(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim()));
                }
            }
        }
        return rules;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value + ";";
    }
}
