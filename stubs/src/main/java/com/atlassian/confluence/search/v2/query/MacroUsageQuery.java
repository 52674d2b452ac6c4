// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.regex.Pattern;

/** Content whose body (storage format) uses the named macro. */
public class MacroUsageQuery implements SearchQuery {
    private final Pattern usage;

    public MacroUsageQuery(String macroName) {
        usage = Pattern.compile("<ac:(structured-)?macro\\b[^>]*\\bac:name=\"" + Pattern.quote(String.valueOf(macroName)) + "\"");
    }

    public boolean matches(String title, String body) {
        return body != null && usage.matcher(body).find();
    }
}
