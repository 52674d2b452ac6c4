/*
 * A Spring configuration class that lazily creates optional-service wrappers for the license and
 * notification services and returns the services they look up, logging each outcome. Notification
 * lookup can fall back to importing NotificationService, and then LocalNotificationService,
 * through OsgiServices as optional imports with a 5-second timeout. License lookup has no
 * fallback. Both methods return null when nothing is found.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugins.osgi.javaconfig.ImportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.time.Duration;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceAbstractionProxy {
    /**
     * The wrappers are created on first use without synchronization, so concurrent first calls may
     * each create one.
     */
    private OptionalLicenseService optionalLicenseService = null;
    private OptionalNotificationService optionalNotificationService = null;

    private OptionalLicenseService getOptionalLicenseService() {
        if (optionalLicenseService == null) {
            optionalLicenseService = new OptionalLicenseService(LicenseService.class);
        }
        return optionalLicenseService;
    }

    private OptionalNotificationService getOptionalNotificationService() {
        if (optionalNotificationService == null) {
            optionalNotificationService = new OptionalNotificationService(NotificationService.class);
        }
        return optionalNotificationService;
    }

    public NotificationService getLocalNotificationService() {
        try {
            NotificationService service = getOptionalNotificationService().getService();
            // When the wrapper returns null without throwing, only the NotificationService import
            // is tried. The LocalNotificationService import is reached only on the exception path.
            if (service == null) {
                ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices...");
                service = getImportedOsgiNotificationService();
            }
            ConfiLogger.log("NotificationService -> " + service);
            return service;
        } catch (Throwable e) {
            // If the first import also throws, the failure is logged and the
            // LocalNotificationService import is tried next.
            try {
                ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices...");
                return getImportedOsgiNotificationService();
            } catch (Throwable t) {
                // Logs the original lookup exception e, not the import failure t.
                ConfiLogger.log("Could not lookup notification service. Workbox - Host Plugin is disabled? Exception: " + e.getMessage(), e);
            }
            try {
                ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices as a LocalNotificationService...");
                return getImportedOsgiLocalNotificationService();
            } catch (Throwable t) {
                ConfiLogger.log("Could not lookup notification service. Workbox - Host Plugin is disabled? (Please be aware that there is a known issue with local notifications not working on Confluence 8.9.x). Exception: " + e.getMessage(), e);
            }
        }
        // Reached only when both OSGi imports throw.
        return null;
    }

    private static NotificationService getImportedOsgiNotificationService() {
        return (NotificationService) OsgiServices.importOsgiService(NotificationService.class, ImportOptions.defaultOptions().optional().withTimeout(Duration.ofSeconds(5)));
    }

    private static NotificationService getImportedOsgiLocalNotificationService() {
        // The service is imported under the LocalNotificationService interface, but the cast
        // succeeds only if the object is also a NotificationService. A failed cast throws inside
        // the caller's try block, which then returns null.
        return (NotificationService) OsgiServices.importOsgiService(LocalNotificationService.class, ImportOptions.defaultOptions().optional().withTimeout(Duration.ofSeconds(5)));
    }
    public LicenseService getLicenseService() {
        try {
            LicenseService service = getOptionalLicenseService().getService();
            // Unlike notification lookup, there is no OSGi import fallback here.
            if (service == null) {
                ConfiLogger.log("Could not lookup license service");
                return null;
            }
            ConfiLogger.log("LicenseService -> " + service);
            return service;
        } catch (Throwable e) {
            ConfiLogger.log("Could not lookup license service. Exception: " + e.getMessage(), e);
        }
        return null;
    }
}
