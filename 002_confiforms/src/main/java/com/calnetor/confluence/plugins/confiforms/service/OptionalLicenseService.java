package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.license.LicenseService;

/**
 * Binds OptionalService to the host's LicenseService type.
 */
public class OptionalLicenseService extends OptionalService<LicenseService> {
    public OptionalLicenseService(Class<LicenseService> type) {
        super(type);
    }
}
