// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.service;

/** The workbox notification service of this host itself. */
public interface LocalNotificationService extends NotificationService {
}
