/*
 * Declares the operations for moving plugin configuration between systems: looking up transfer
 * definitions by plugin id, exporting each plugin's configuration, validating one plugin's
 * configuration for export or import against the whole configuration, importing it with an audit,
 * and ordering plugins for import.
 */
package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.List;
import java.util.Optional;

public interface PluginConfigurationService {

	Optional<PluginConfigurationTransferDefinition> getPluginTransferDefinitionByPluginId(String pluginId);

	List<PluginConfigurationTransferDefinition> getAllPluginTransferDefinitions();

	List<PluginConfigurationDtoRoot> getAllPluginConfigurations();

	/**
	 * The audit is handed through to the plugin's own import so that its changes are recorded with
	 * the rest of the transfer.
	 */
	void importPluginConfiguration(PluginConfigurationDtoRoot config, ConfigurationTransferAudit audit);

	List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuratoin);

	List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuratoin);

	/**
	 * Returns the given plugins reordered so that each one follows the plugins it declares it must
	 * be imported after.
	 */
	List<PluginConfigurationDtoRoot> sortPluginsByImportOrder(List<PluginConfigurationDtoRoot> plugins);

}
