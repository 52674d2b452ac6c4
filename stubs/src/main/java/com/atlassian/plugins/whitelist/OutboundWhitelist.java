// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugins.whitelist;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The admin's list of allowed outbound URL prefixes ("*" allows any); empty allows nothing. */
public class OutboundWhitelist {
    private final List<String> rules = new CopyOnWriteArrayList<>();

    public void add(String rule) {
        rules.add(rule);
    }

    public boolean isAllowed(URI uri) {
        for (String rule : rules) {
            if ("*".equals(rule) || uri.toString().startsWith(rule)) {
                return true;
            }
        }
        return false;
    }
}
