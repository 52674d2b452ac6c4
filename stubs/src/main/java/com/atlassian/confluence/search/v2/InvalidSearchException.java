// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.search.v2;

/** A search the host cannot run. */
public class InvalidSearchException extends Exception {
    public InvalidSearchException(String message) {
        super(message);
    }
}
