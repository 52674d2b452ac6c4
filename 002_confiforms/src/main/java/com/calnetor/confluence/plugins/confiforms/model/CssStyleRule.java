package com.calnetor.confluence.plugins.confiforms.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One "name: value" declaration of a field's CSS setting ("color:red; width: 10em").
 */
public class CssStyleRule {
    private final String name;
    private final String value;

    public CssStyleRule(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The declarations in their order; parts without a name and a colon are skipped. */
    public static List<CssStyleRule> createRules(String css) {
        List<CssStyleRule> rules = new ArrayList<>();
        if (StringUtils.isNotBlank(css)) {
            for (String declaration : css.split(";")) {
                int i = declaration.indexOf(':');
                if (i > 0 && StringUtils.isNotBlank(declaration.substring(0, i))) {
                    rules.add(new CssStyleRule(declaration.substring(0, i).trim(), declaration.substring(i + 1).trim()));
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
        return name + ": " + value;
    }
}
