// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.concurrent.Future;

/** A service of the host's workbox (notifications and tasks). */
public interface NotificationService {
    Future<Notification> createOrUpdate(String username, Notification notification);
}
