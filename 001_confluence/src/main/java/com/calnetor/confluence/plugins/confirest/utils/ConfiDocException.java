/*
 * An unchecked exception that carries the config in use and one of four failure kinds. The is*
 * methods test that kind, and getOriginalMessage takes a message from the cause chain.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;

public class ConfiDocException extends RuntimeException {

    private ConfiDocConfig config;
    private Type type;

    public enum Type {
        CONNECTION,
        RESOURCE_NOT_FOUND,
        PERMISSIONS,
        FORMAT_NOT_SUPPORTED,
    }

    /**
     * The type is stored as given. The is* methods call equals on it, so they need a non-null
     * type.
     */
    public ConfiDocException(Throwable throwable, ConfiDocConfig config, Type type) {
        super(throwable);
        this.config = config;
        this.type = type;
    }

    public ConfiDocConfig getConfig() {
        return config;
    }

    public boolean isConnection() {
        return type.equals(Type.CONNECTION);
    }

    public boolean isPermissions() {
        return type.equals(Type.PERMISSIONS);
    }

    public boolean isResourceMissing() {
        return type.equals(Type.RESOURCE_NOT_FOUND);
    }

    public boolean isUnsupportedFormat() {
        return type.equals(Type.FORMAT_NOT_SUPPORTED);
    }

    /**
     * With no cause the message is "". For a JiraStorageException that has its own cause, the
     * inner cause's message is used; otherwise it is the direct cause's message, which may be
     * null.
     */
    public String getOriginalMessage() {
        return getCause() == null ? "" :
        getCause() instanceof ConfiDocDataFactory.JiraStorageException && getCause().getCause() != null ? getCause().getCause().getMessage() :
                getCause().getMessage();
    }
}
