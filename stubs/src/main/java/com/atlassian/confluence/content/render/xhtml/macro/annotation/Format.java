// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
    Storage, View
}
