package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;

/**
 * Checks this app's licence as the plugin licence manager (UPM) reports it.
 */
public class LicenseHelper {

    /**
     * No licence, or a licence with an error, gives a licence error. A licence whose maintenance
     * has expired says so, with or without an error.
     */
    public static LicenseCheckResult verifyLicense(PluginLicenseManager licenseManager, LicenseService licenseService) {
        Option<PluginLicense> license = licenseManager == null ? Option.none() : licenseManager.getLicense();
        if (!license.isDefined()) {
            return new LicenseCheckResult(true, false, false, "This app is not licensed. Please install a valid license to use it.");
        }
        PluginLicense pluginLicense = license.get();
        boolean maintenanceExpired = pluginLicense.isMaintenanceExpired();
        Option<LicenseError> error = pluginLicense.getError();
        if (error.isDefined()) {
            return new LicenseCheckResult(true, maintenanceExpired, error.get() == LicenseError.VERSION_MISMATCH,
                    "The license of this app is not valid (" + error.get().name() + ").");
        }
        if (maintenanceExpired) {
            return new LicenseCheckResult(false, true, false, "The maintenance of this app's license has expired.");
        }
        return new LicenseCheckResult(false, false, false, "");
    }

    /**
     * As above; a valid licence still fails when the stored data of this Confluence server is
     * marked expired.
     */
    public static LicenseCheckResult verifyLicense(PluginLicenseManager licenseManager, LicenseService licenseService, ConfiContentPropertyManager confiContentPropertyManager) {
        LicenseCheckResult result = verifyLicense(licenseManager, licenseService);
        if (!result.hasLicenseError() && licenseService != null && licenseService.retrieve() != null
                && confiContentPropertyManager.isExpired(licenseService.retrieve().getServerId())) {
            return new LicenseCheckResult(true, result.isMaintenanceExpired(), false, "The license of this app has expired for this server.");
        }
        return result;
    }

    /**
     * The licence type's name, or "NONE" without a licence.
     */
    public static String getLicenseType(PluginLicenseManager licenseManager) {
        Option<PluginLicense> license = licenseManager.getLicense();
        return license.isDefined() ? license.get().getLicenseType().name() : "NONE";
    }
}
