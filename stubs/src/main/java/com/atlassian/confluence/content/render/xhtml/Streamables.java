// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml;

public class Streamables {
    public static Streamable from(String text) {
        return writer -> writer.write(text == null ? "" : text);
    }
}
