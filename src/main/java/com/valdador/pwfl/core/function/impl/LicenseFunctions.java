/*
 * Exposes three license checks as functions, each passing its one string identifier unchanged to
 * the injected LicenseService and returning that service's Boolean answer.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.license.LicenseService;

import org.springframework.beans.factory.annotation.Autowired;

@Functions
public class LicenseFunctions {

    /**
     * Filled by Spring field injection, so instances must come from the Spring context before any
     * check is called.
     */
    @Autowired
    private LicenseService licenseService;

    @Function
    public Boolean hasFeatureLicense(String featureKey) {
        return licenseService.hasFeature(featureKey);
    }

    @Function
    public Boolean hasProcessDefinitionLicense(String processDefinitionId) {
        return licenseService.hasProcessDefinition(processDefinitionId);
    }

    @Function
    public Boolean hasPluginLicense(String pluginId) {
        return licenseService.hasPlugin(pluginId);
    }
}
