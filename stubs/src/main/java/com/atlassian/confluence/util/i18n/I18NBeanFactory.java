// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.i18n;

/** Gives the i18n texts of a locale; the plugin only passes it on. */
public class I18NBeanFactory {
}
