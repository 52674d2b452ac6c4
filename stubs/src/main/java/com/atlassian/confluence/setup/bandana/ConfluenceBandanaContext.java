// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

/** The global context, or a space's context. */
public class ConfluenceBandanaContext implements BandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getKey() {
        return spaceKey == null ? "_GLOBAL" : spaceKey;
    }
}
