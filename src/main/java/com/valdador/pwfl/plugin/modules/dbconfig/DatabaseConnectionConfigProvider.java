package com.valdador.pwfl.plugin.modules.dbconfig;

import java.util.List;

/**
 * Implemented by a plugin class named in the "provider" attribute of its "database-connection-config"
 * module; supplies the database connection configurations of that plugin.
 */
public interface DatabaseConnectionConfigProvider {

    List<DatabaseConnectionConfig> getDatabaseConnectionConfigs();
}
