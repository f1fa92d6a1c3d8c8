/*
 * Extends the shared transfer validation for export: after the base checks, if the plugins section
 * exists and is marked selected, each selected plugin configuration is checked by the plugin
 * service against the whole tree, and its errors are added to the same result.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportValidator extends ConfigurationTransferValidatorBase {

    @Override
    public ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult result = super.validate(config);

        if (config.getPlugins() != null && config.getPlugins().getMetadata().isSelected()) {

            for (PluginConfigurationDtoRoot pluginConfig : config.getPlugins()
                    .getOnlySelectedElements()) {
                result.addErrors(pluginConfigurationService.validateExportConfig(pluginConfig, config));
            }
        }

        return result;
    }

}
