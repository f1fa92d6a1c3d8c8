/*
 * Picks the settings of one process definition from the preloaded process options and converts
 * them to export DTOs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessSettingConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessData;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessSettings {

	/**
	 * Options are matched on getProcessTypeName against the process definition id, using exact,
	 * case-sensitive equality.
	 */
	public List<ConfigurationDtoProcessSetting> exportConfiguration(String processDefId, List<ProcessData> allProcessesOptions) {
		return ConfigurationDtoProcessSettingConverter.convertToDto(
				allProcessesOptions.stream()
				.filter(o -> o.getProcessTypeName().equals(processDefId))
				.collect(Collectors.toList())
		);
	}
}
