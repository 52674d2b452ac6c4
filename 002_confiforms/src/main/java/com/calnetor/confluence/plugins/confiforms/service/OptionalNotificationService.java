package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.mywork.service.NotificationService;

/**
 * Binds OptionalService to the My Work NotificationService type.
 */
public class OptionalNotificationService extends OptionalService<NotificationService> {
    public OptionalNotificationService(Class<NotificationService> type) {
        super(type);
    }
}
