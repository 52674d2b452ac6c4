// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;

public class GeneralUtil {
    private static final Settings GLOBAL_SETTINGS = new Settings();

    public static Settings getGlobalSettings() {
        return GLOBAL_SETTINGS;
    }

    public static String htmlEncode(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The host's version: an 8.x release (Struts actions, four-argument content search). */
    public static String getVersionNumber() {
        return "8.5.16";
    }

    public static String escapeForJavascript(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String urlEncode(String text) {
        return text == null ? "" : java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The page's address below the base URL (view page by id), "" for no page. */
    public static String getPageUrl(com.atlassian.confluence.pages.AbstractPage page) {
        return page == null ? "" : page.getUrlPath();
    }
}
