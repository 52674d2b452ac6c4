// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.bandana;

public interface BandanaContext {
    String getKey();
}
