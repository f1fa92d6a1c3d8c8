package com.valdador.plugin.framework.license;

import com.valdador.pwfl.license.LicenseDecrypter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Plugin licences verified in this run. A plugin licence is a licence file read by the
 * {@link LicenseDecrypter}; as long as none has been read, no plugin is licensed.
 */
@Service
public class PluginLicenseServiceImpl implements LicenseService {

    private final Set<String> licensedPlugins = ConcurrentHashMap.newKeySet();

    @Override
    public boolean hasAllPluginLicense() {
        return false;
    }

    @Override
    public boolean hasValidLicense(String pluginId) {
        return licensedPlugins.contains(pluginId);
    }

    @Override
    public List<String> getPluginsWithLicense() {
        return new ArrayList<>(licensedPlugins);
    }
}
