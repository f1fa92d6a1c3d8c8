/*
 * Picks the header fields of one process definition from a preloaded list and converts them to
 * export DTOs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessHeaderFieldConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessHeaderField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportProcessHeaderFields {
	
	/**
	 * Matching is exact equality on the process definition id, and header field order follows the
	 * list the caller loaded.
	 */
	public List<ConfigurationDtoProcessHeaderField> exportConfiguration(String processDefId, List<ProcessHeaderField> allProcessesFields) {
		return ConfigurationDtoProcessHeaderFieldConverter.convertToDto(
				allProcessesFields.stream()
				.filter(field -> field.getProcessDefId().equals(processDefId))
				.collect(Collectors.toList())
		);
	}	
}
