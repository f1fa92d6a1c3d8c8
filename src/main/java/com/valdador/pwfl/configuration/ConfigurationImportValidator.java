/*
 * Validates a configuration before import. The base constructor first registers the transfer
 * checks; after dependency injection, initializeValidators appends the import checks, ending with
 * the injected favourites validator. validate runs every registered validator in list order
 * through the base class. If the plugins section exists and is marked selected, it then adds the
 * errors that the plugin configuration service reports for each selected plugin configuration. All
 * errors are gathered into one result rather than stopping at the first.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.archive.ConfigurationImportValidatorDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationImportValidatorDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationImportValidatorDocClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationImportValidatorLinks;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.structure.ConfigurationImportValidatorOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationImportValidatorPositions;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorDomains;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorGroups;
import com.valdador.pwfl.configuration.user.ConfigurationImportValidatorUsers;
import com.valdador.pwfl.configuration.view.ConfigurationImportValidatorViews;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationImportValidatorProcesses;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationImportValidatorFavourites;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportValidator extends ConfigurationTransferValidatorBase {
    /**
     * A Spring bean, unlike the other validators, which are created with new; it is only set once
     * injection has finished.
     */
    @Autowired
    private ConfigurationImportValidatorFavourites configurationImportValidatorFavourites;

    /**
     * Runs after field injection, so the favourites validator is already set when it is added; in
     * a constructor it would still be null. The import checks land after the base class's transfer
     * checks, so they run later.
     */
    @PostConstruct
    public void initializeValidators() {
        validators.add(new ConfigurationImportValidatorGroups());
        validators.add(new ConfigurationImportValidatorDomains());
        validators.add(new ConfigurationImportValidatorUsers());
        validators.add(new ConfigurationImportValidatorPositions());
        validators.add(new ConfigurationImportValidatorOrgUnits());
        validators.add(new ConfigurationImportValidatorDirectories());
        validators.add(new ConfigurationImportValidatorDevices());
        validators.add(new ConfigurationImportValidatorDocClasses());
        validators.add(new ConfigurationImportValidatorLinks());
        validators.add(new ConfigurationImportValidatorProcesses());
        validators.add(new ConfigurationImportValidatorViews());
        validators.add(configurationImportValidatorFavourites);
    }

    @Override
    public ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        var result = super.validate(config);

        // The null check has to come first because getMetadata is called on the plugins section; a
        // missing or unselected section means no plugin checks.
        if (config.getPlugins() != null && config.getPlugins().getMetadata().isSelected()) {
            // Only selected plugin entries are checked, and each also receives the whole root
            // configuration, so a plugin check can consult other sections.
            for (PluginConfigurationDtoRoot pluginConfig : config.getPlugins().getOnlySelectedElements()) {
                result.addErrors(pluginConfigurationService.validateImportConfig(pluginConfig, config));
            }
        }

        return result;
    }
}
