/*
 * Picks the document templates of one process definition from a preloaded list and converts them
 * to export DTOs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessDocumentTemplateConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessDocumentTemplates {

	/**
	 * The comparison starts from processDefId, so a template whose process id is null is left out
	 * instead of causing an error. A process with no templates passes an empty list to the
	 * converter.
	 */
	public List<ConfigurationDtoProcessDocumentTemplate> exportConfiguration(String processDefId, List<DocumentTemplateTable> allProcessesTemplates) {
		List<DocumentTemplateTable> processTemplates = allProcessesTemplates.stream()
				.filter(t -> processDefId.equals(t.getProcessId()))
				.collect(Collectors.toList());
		
		return ConfigurationDtoProcessDocumentTemplateConverter.convertToDto(processTemplates);
	}
}
