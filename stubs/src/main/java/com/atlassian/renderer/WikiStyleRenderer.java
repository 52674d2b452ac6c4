// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.renderer;

import com.atlassian.confluence.renderer.PageContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wiki markup to XHTML: headings, bold, italics, links and paragraphs; the rest is escaped text. */
public class WikiStyleRenderer {
    public String convertWikiToXHtml(PageContext context, String wiki) {
        StringBuilder html = new StringBuilder();
        for (String line : (wiki == null ? "" : wiki).split("\\r?\\n")) {
            String text = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            text = text.replaceAll("\\*([^*]+)\\*", "<strong>$1</strong>").replaceAll("(^|\\s)_([^_]+)_", "$1<em>$2</em>")
                    .replaceAll("\\[([^|\\]]+)\\|([^\\]]+)\\]", "<a href=\"$2\">$1</a>");
            Matcher heading = Pattern.compile("^h([1-6])\\.\\s*(.*)$").matcher(text);
            if (heading.matches()) {
                html.append("<h").append(heading.group(1)).append(">").append(heading.group(2)).append("</h").append(heading.group(1)).append(">");
            } else if (!text.trim().isEmpty()) {
                html.append("<p>").append(text).append("</p>");
            }
        }
        return html.toString();
    }
}
