/*
 * Picks the process fields of one process definition from a preloaded list and converts them to
 * export DTOs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessFieldConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessFields {
	
	/**
	 * Matching is exact equality on the process definition id. Field order follows the preloaded
	 * list.
	 */
	public List<ConfigurationDtoProcessField> exportConfiguration(String processDefId, List<ProcessField> allProcessesFields) {
		return ConfigurationDtoProcessFieldConverter.convertToDto(
				allProcessesFields.stream()
				.filter(o -> o.getProcessDefId().equals(processDefId))
				.collect(Collectors.toList())
		);
	}
}
