/*
 * Pairs a plugin key and a module key with the provider that supplies that module's connection
 * configs.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DatabaseConnectionConfigDefinition {

    private String pluginId;
    private String id;
    private DatabaseConnectionConfigProvider provider;

}
