/*
 * Validates a configuration before export: it takes the base class result and appends the export
 * checks of each selected plugin configuration.
 */
package com.valdador.pwfl.configuration.validators.exports;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorBase;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportValidator extends ConfigurationTransferValidatorBase {

    @Override
    public ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult result = super.validate(config);

        // Plugin checks run only when the plugins section exists and is itself selected; each
        // plugin also receives the whole configuration.
        if(config.getPlugins() != null && config.getPlugins().getMetadata().isSelected()){
            for(PluginConfigurationDtoRoot pluginConfig: config.getPlugins().getOnlySelectedElements()){
                result.addErrors(pluginConfigurationService.validateExportConfig(pluginConfig, config));
            }
        }

        return result;
    }
}
