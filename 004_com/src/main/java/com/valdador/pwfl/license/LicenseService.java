package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Co obejmuje licencja systemu: funkcje, definicje procesów i wtyczki.
 */
public interface LicenseService {

    /**
     * Wczytuje licencję funkcji z pliku.
     */
    FeatureLicense loadFeatureLicense(Resource resource) throws Exception;

    void checkFeature(String featureKey) throws LicenseInvalidException;

    boolean hasFeature(String featureKey);

    List<String> getFeatures();

    boolean hasAllProcessDefinitions();

    boolean hasProcessDefinition(String processDefinitionId);

    List<String> getProcessDefinitions();

    boolean hasAllPlugins();

    boolean hasPlugin(String pluginId);

    List<String> getPlugins();
}
