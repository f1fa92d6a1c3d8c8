/*
 * Turns a database connection config into a JDBC connection URL string.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;

public interface ConnectionUrlTemplate {

    String build(DatabaseConfig.Connection config);

}
