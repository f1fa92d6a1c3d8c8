/*
 * Holds the key of the plugin that contributed a transfer provider together with the provider
 * instance created for it, as stored in the registry.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import com.valdador.pwfl.datasource.transfer.DataSourceConfigurationTransferProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceConfigurationTransferDefinition {
    private String pluginId;
    private DataSourceConfigurationTransferProvider provider;
}
