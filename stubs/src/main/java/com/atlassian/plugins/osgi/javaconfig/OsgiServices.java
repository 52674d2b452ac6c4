// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The services the host and other apps offer, by type, in memory. */
public class OsgiServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The host (or another app) offers a service under a type. */
    public static <T> void exportOsgiService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    /** The service offered under the type; null when it is missing and the import is optional. */
    public static Object importOsgiService(Class<?> type, ImportOptions options) {
        Object service = SERVICES.get(type);
        if (service == null && !options.isOptional()) {
            throw new IllegalStateException("No service of type " + type.getName());
        }
        return service;
    }
}
