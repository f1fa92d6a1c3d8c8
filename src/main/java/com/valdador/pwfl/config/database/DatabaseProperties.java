/*
 * Supplies the database configuration read during resolution and environment setup.
 */
package com.valdador.pwfl.config.database;

public interface DatabaseProperties {

    DatabaseConfig getDatabaseConfig();

}
