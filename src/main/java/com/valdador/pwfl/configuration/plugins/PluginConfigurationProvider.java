package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.List;
import java.util.Set;

/**
 * Implemented by a plugin that takes part in the configuration transfer; the plugin names its
 * class in its "plugin-configuration-transfer" module.
 */
public interface PluginConfigurationProvider {

    /**
     * The plugin's configuration, or null when it has nothing to transfer.
     */
    PluginConfigurationDtoRoot exportConfig();

    void importConfig(PluginConfigurationDtoRoot config, ConfigurationTransferAudit audit);

    List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuration);

    List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuration);

    /**
     * Ids of the plugins whose configuration must be imported before this one.
     */
    Set<String> importMeAfterPluginsIds(PluginConfigurationDtoRoot config);

    /**
     * How the plugin's gadget properties map between systems.
     */
    List<PluginConfigurationPropertiesMapping> getPropertiesMapping();
}
