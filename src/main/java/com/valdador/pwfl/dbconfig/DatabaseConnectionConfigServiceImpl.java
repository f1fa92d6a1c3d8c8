/*
 * A Spring service, exposed through @Provides as DatabaseConnectionConfigService, that hands both
 * lookups straight to the registry and returns the registry's lists unchanged.
 */
package com.valdador.pwfl.dbconfig;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.plugin.modules.dbconfig.DatabaseConnectionConfigRegistry;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(DatabaseConnectionConfigService.class)
public class DatabaseConnectionConfigServiceImpl implements DatabaseConnectionConfigService {

    /**
     * Field injection leaves this null on an instance that Spring did not build, and both methods
     * would then fail.
     */
    @Autowired
    private DatabaseConnectionConfigRegistry registry;

    @Override
    public List<DatabaseConnectionConfigEntry> getConfigs() {
        return registry.getAllEntries();
    }

    @Override
    public List<DatabaseConnectionConfigEntry> getConfigsByPluginId(String pluginId) {
        return registry.getEntriesByPluginId(pluginId);
    }
}
