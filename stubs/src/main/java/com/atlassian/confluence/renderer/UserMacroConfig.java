// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.macro.browser.beans.MacroParameter;

import java.util.LinkedHashSet;
import java.util.Set;

/** A user macro: its Velocity template and parameters. */
public class UserMacroConfig {
    private String template;
    private final Set<MacroParameter> parameters = new LinkedHashSet<>();

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Set<MacroParameter> getParameters() {
        return parameters;
    }
}
