/*
 * Abstract base that holds an ordered list of element validators for configuration transfer. The
 * constructor fills it with seven transfer checks, and subclasses may append more. validate runs
 * each validator in list order on the same root configuration and collects every returned error
 * into one fresh result. The plugin configuration service is injected here for subclasses to use.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorDocumentClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorLinks;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationService;
import com.valdador.pwfl.configuration.structure.ConfigurationTransferValidatorOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationTransferValidatorPositions;
import com.valdador.pwfl.configuration.user.ConfigurationTransferValidatorUsers;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationTransferValidatorProcesses;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConfigurationTransferValidatorBase {
    @Autowired
    protected PluginConfigurationService pluginConfigurationService;

    /**
     * Shared with subclasses, which append to it; list order decides both the order of execution
     * and the order of errors in the result.
     */
    protected List<ConfigurationElementTransferValidator> validators = new LinkedList<>();

    public ConfigurationTransferValidatorBase() {
        validators.add(new ConfigurationTransferValidatorUsers());
        validators.add(new ConfigurationTransferValidatorPositions());
        validators.add(new ConfigurationTransferValidatorOrgUnits());
        validators.add(new ConfigurationTransferValidatorDirectories());
        validators.add(new ConfigurationTransferValidatorDocumentClasses());
        validators.add(new ConfigurationTransferValidatorLinks());
        validators.add(new ConfigurationTransferValidatorProcesses());
    }

    /**
     * Each call builds a new result, so repeated validations never share errors; subclasses may
     * override this with a public method, as the import validator does.
     */
    protected ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult result = new ConfigurationTransferValidationResult();

        for(var validator : validators) {
            result.addErrors(validator.validate(config));
        }

        return result;
    }
}
