// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.content.render.xhtml;

public class Streamables {
    public static Streamable from(String text) {
        return writer -> writer.write(text == null ? "" : text);
    }

    public static Streamable empty() {
        return writer -> { };
    }

    public static Streamable combine(Streamable... parts) {
        return writer -> {
            for (Streamable part : parts) {
                part.writeTo(writer);
            }
        };
    }

    public static String writeToString(Streamable streamable) {
        java.io.StringWriter writer = new java.io.StringWriter();
        try {
            if (streamable != null) {
                streamable.writeTo(writer);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
