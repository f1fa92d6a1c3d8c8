package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

import java.util.List;

/**
 * Export side of the configuration transfer.
 */
public interface ConfigurationExportService {

    /**
     * The whole configuration of this system as a transfer tree.
     */
    ConfigurationDtoRoot getBaseConfiguration();

    /**
     * One section of the configuration of this system.
     */
    List<?> exportConfiguration(ConfigurationTypes type);

    /**
     * Returns the configuration when it passes the export checks, else throws
     * ConfigurationTransferValidationException with every finding.
     */
    ConfigurationDtoRoot validConfig(ConfigurationDtoRoot config);
}
