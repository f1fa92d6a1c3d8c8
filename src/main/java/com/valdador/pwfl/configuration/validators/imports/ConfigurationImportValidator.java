/*
 * Validates a configuration before import. The constructor fills the inherited validator list with
 * import-specific element checks. validate takes the base class result and appends each selected
 * plugin's import checks, as the export validator does but through validateImportConfig.
 */
package com.valdador.pwfl.configuration.validators.imports;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorBase;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDevices;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDirectories;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDocClasses;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorLinks;
import com.valdador.pwfl.configuration.structure.ConfigurationImportValidatorOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationImportValidatorPositions;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorDomains;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorGroups;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorUsers;
import com.valdador.pwfl.configuration.validators.imports.view.ConfigurationImportValidatorViews;
import com.valdador.pwfl.configuration.validators.imports.workflow.process.ConfigurationImportValidatorProcesses;

import org.springframework.stereotype.Component;

/**
 * As a Spring component, it is built once by the container, and with it one set of these validator
 * objects.
 */
@Component
public class ConfigurationImportValidator extends ConfigurationTransferValidatorBase {

    /**
     * Runs after the base constructor, so these validators come after any the base class
     * registers, in the order users, structure, archive, workflow, view.
     */
    public ConfigurationImportValidator() {

        // users
        validators.add(new ConfigurationImportValidatorGroups());
        validators.add(new ConfigurationImportValidatorDomains());
        validators.add(new ConfigurationImportValidatorUsers());

        // structure
        validators.add(new ConfigurationImportValidatorPositions());
        validators.add(new ConfigurationImportValidatorOrgUnits());

        // archive
        validators.add(new ConfigurationImportValidatorDirectories());
        validators.add(new ConfigurationImportValidatorDevices());
        validators.add(new ConfigurationImportValidatorDocClasses());
        validators.add(new ConfigurationImportValidatorLinks());

        // workflow
        validators.add(new ConfigurationImportValidatorProcesses());

        // view
        validators.add(new ConfigurationImportValidatorViews());
    }

    @Override
    public ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult result = super.validate(config);

        // Plugin errors come after all element validator errors, and only when the plugins section
        // is present and selected; an unselected section skips every plugin, even those marked
        // selected.
        if(config.getPlugins() != null && config.getPlugins().getMetadata().isSelected()){
            for(PluginConfigurationDtoRoot pluginConfig: config.getPlugins().getOnlySelectedElements()){
                result.addErrors(pluginConfigurationService.validateImportConfig(pluginConfig, config));
            }
        }

        // Returns the same result object the base class built, now also holding the plugin errors.
        return result;
    }

}
