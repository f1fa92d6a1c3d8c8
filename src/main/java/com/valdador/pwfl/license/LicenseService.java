package com.valdador.pwfl.license;

import org.springframework.core.io.Resource;

/**
 * Co obejmuje licencja systemu: funkcje, definicje procesów i wtyczki.
 */
public interface LicenseService {

    /**
     * Wczytuje licencję funkcji z pliku.
     */
    FeatureLicense loadFeatureLicense(Resource resource) throws Exception;

    boolean hasFeature(String featureKey);

    boolean hasAllProcessDefinitions();

    boolean hasProcessDefinition(String processDefinitionId);

    boolean hasPlugin(String pluginId);
}
