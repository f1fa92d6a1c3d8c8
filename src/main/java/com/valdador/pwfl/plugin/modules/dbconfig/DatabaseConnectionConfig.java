package com.valdador.pwfl.plugin.modules.dbconfig;

/**
 * One database connection configuration supplied by a plugin through its
 * {@link DatabaseConnectionConfigProvider}; the plugin's own configuration types implement it.
 */
public interface DatabaseConnectionConfig {
}
