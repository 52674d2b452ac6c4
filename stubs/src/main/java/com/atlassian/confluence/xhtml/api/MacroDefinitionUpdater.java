// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
