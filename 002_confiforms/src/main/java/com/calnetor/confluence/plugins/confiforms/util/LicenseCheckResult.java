package com.calnetor.confluence.plugins.confiforms.util;

/**
 * Outcome of a licence check: whether the licence has an error, whether its maintenance has
 * expired, whether the error is a version mismatch, and the message to show.
 */
public class LicenseCheckResult {
    private final boolean licenseError;
    private final boolean maintenanceExpired;
    private final boolean versionMismatch;
    private final String message;

    LicenseCheckResult(boolean licenseError, boolean maintenanceExpired, boolean versionMismatch, String message) {
        this.licenseError = licenseError;
        this.maintenanceExpired = maintenanceExpired;
        this.versionMismatch = versionMismatch;
        this.message = message;
    }

    public boolean hasLicenseError() {
        return licenseError;
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpired;
    }

    public boolean isMaintenanceExpiredOrVersionMismatch() {
        return maintenanceExpired || versionMismatch;
    }

    public String getMessage() {
        return message;
    }
}
