/*
 * Runs a fixed set of element validators over a configuration root and gathers all their results
 * into one outcome. The validators are created directly in the constructor, so they are plain
 * objects outside the Spring container. The list is protected, so subclasses can change it before
 * validate runs.
 */
package com.valdador.pwfl.configuration.validators;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationService;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorDocumentClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorLinks;
import com.valdador.pwfl.configuration.structure.ConfigurationTransferValidatorOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationTransferValidatorPositions;
import com.valdador.pwfl.configuration.user.ConfigurationTransferValidatorUsers;
import com.valdador.pwfl.configuration.validators.common.workflow.process.ConfigurationTransferValidatorProcesses;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConfigurationTransferValidatorBase {

    @Autowired
    protected PluginConfigurationService pluginConfigurationService;

    protected List<ConfigurationElementTransferValidator> validators;

    /**
     * The order of insertion is the order in which validate runs the validators and in which their
     * results appear: users, positions, org units, directories, document classes, links,
     * processes.
     */
    public ConfigurationTransferValidatorBase() {
        this.validators = new LinkedList<>();
        validators.add(new ConfigurationTransferValidatorUsers());
        validators.add(new ConfigurationTransferValidatorPositions());
        validators.add(new ConfigurationTransferValidatorOrgUnits());
        validators.add(new ConfigurationTransferValidatorDirectories());
        validators.add(new ConfigurationTransferValidatorDocumentClasses());
        validators.add(new ConfigurationTransferValidatorLinks());
        validators.add(new ConfigurationTransferValidatorProcesses());
    }

    /**
     * Every validator runs even after earlier ones report errors, and nothing is thrown here; the
     * caller checks success() on the returned result.
     */
    protected ConfigurationTransferValidationResult validate(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult result = new ConfigurationTransferValidationResult();
        for (ConfigurationElementTransferValidator validator : validators) {
            result.addErrors(validator.validate(config));
        }
        return result;
    }
}
