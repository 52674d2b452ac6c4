// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

/** The kind of application a link points to. */
public class ApplicationType {
}
