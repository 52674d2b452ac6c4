// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.i18n;

import java.util.Arrays;

/** An i18n key with its arguments. */
public class Message {
    private final String key;
    private final Object[] arguments;

    private Message(String key, Object[] arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public static Message getInstance(String key, Object... arguments) {
        return new Message(key, arguments);
    }

    public String getKey() {
        return key;
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return key + Arrays.toString(arguments);
    }
}
