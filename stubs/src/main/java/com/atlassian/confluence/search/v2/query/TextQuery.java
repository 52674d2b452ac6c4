// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Locale;

/** Free text: every word must occur in the title or the body, ignoring case. */
public class TextQuery implements SearchQuery {
    private final String rawQuery;

    public TextQuery(String rawQuery) {
        this.rawQuery = rawQuery == null ? "" : rawQuery;
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public boolean matches(String title, String body) {
        String text = ((title == null ? "" : title) + " " + (body == null ? "" : body)).toLowerCase(Locale.ROOT);
        for (String word : rawQuery.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
