package com.valdador.pwfl.dbconfig;

import java.util.List;

/**
 * Database connection configurations provided by plugins ("database-connection-config" modules).
 */
public interface DatabaseConnectionConfigService {

    List<DatabaseConnectionConfigEntry> getConfigs();

    List<DatabaseConnectionConfigEntry> getConfigsByPluginId(String pluginId);
}
