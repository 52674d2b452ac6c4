package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.plugins.osgi.javaconfig.ImportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

/**
 * A host service that may be missing (its app disabled): looked up when asked for, null when it
 * is not there.
 */
public class OptionalService<T> {
    private final Class<T> type;

    /**
     * @param type the interface class
     */
    public OptionalService(Class<T> type) {
        this.type = type;
    }

    public T getService() {
        return type.cast(OsgiServices.importOsgiService(type, ImportOptions.defaultOptions().optional()));
    }
}
