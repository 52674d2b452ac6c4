/*
 * Looks up the optional notification and task services on demand, wrapping each lookup so that any
 * failure is logged and turned into a null result.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.mywork.service.NotificationService;
import com.atlassian.mywork.service.TaskService;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import org.springframework.stereotype.Component;

@Component
public class MyWorkServiceAbstractionProxy {

    public NotificationService getLocalNotificationService() {
        try {
            // A new wrapper is built on every call and nothing is cached; catching Throwable also
            // covers errors, not just exceptions, so callers must check for null.
            return new OptionalNotificationService(com.atlassian.mywork.service.NotificationService.class).getService();
        } catch (Throwable e) {
            ConfiLogger.log("Could not lookup notification service", e);
            return null;
        }
    }

    public TaskService getLocalTaskService() {
        try {
            return new OptionalTaskService(com.atlassian.mywork.service.TaskService.class).getService();
        } catch (Throwable e) {
            ConfiLogger.log("Could not lookup task service", e);
            return null;
        }
    }

}
