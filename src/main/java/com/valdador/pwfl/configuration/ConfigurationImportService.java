package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

import java.util.List;

/**
 * Import side of the configuration transfer.
 */
public interface ConfigurationImportService {

    void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup);

    void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks);

    ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup);

    ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup,
                                                               boolean deactivateScheduledTasks, boolean overrideMode);

    /**
     * Removes from the configuration, in place, the entries that refer to elements missing from it
     * and returns the warnings telling what was removed.
     */
    List<String> removeUnnecessaryElements(ConfigurationDtoRoot config);
}
