package com.valdador.pwfl.dbconfig;

import com.valdador.pwfl.plugin.modules.dbconfig.DatabaseConnectionConfig;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The database connection configurations that one plugin module provides: plugin, module id and
 * the configurations.
 */
@Getter
@Setter
@NoArgsConstructor
public class DatabaseConnectionConfigEntry {

    private String pluginId;
    private String id;
    private List<DatabaseConnectionConfig> configs;
}
