// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.service;

/** A service of the host's workbox (notifications and tasks); the plugin only looks it up. */
public interface NotificationService {
}
