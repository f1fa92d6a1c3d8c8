/*
 * Selects the document templates whose process id equals the given process definition id and
 * converts them to export DTOs; equals is called on the id argument, so templates with no process
 * id are simply skipped.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessDocumentTemplates {

    public List<ConfigurationDtoProcessDocumentTemplate> exportConfiguration(String processDefId, List<DocumentTemplateTable> allProcessesTemplates) {
        List<DocumentTemplateTable> processTemplates = allProcessesTemplates.stream().filter(t -> processDefId.equals(t.getProcessId())).collect(Collectors.toList());
        return ConfigurationDtoProcessDocumentTemplateConverter.convertToDto(processTemplates);
    }

}
