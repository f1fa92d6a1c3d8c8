package com.valdador.plugin.framework.license;

import java.util.List;

/**
 * Licences of plugins.
 */
public interface LicenseService {

    /**
     * Whether the system licence covers every plugin.
     */
    boolean hasAllPluginLicense();

    boolean hasValidLicense(String pluginId);

    List<String> getPluginsWithLicense();
}
