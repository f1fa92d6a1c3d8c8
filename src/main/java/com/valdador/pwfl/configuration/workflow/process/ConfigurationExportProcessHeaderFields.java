/*
 * Filters the preloaded header fields down to those of one process definition id and converts them
 * to export DTOs; nothing is re-read here, so the list reflects what the caller loaded before its
 * loop.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessHeaderField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessHeaderFields {

    public List<ConfigurationDtoProcessHeaderField> exportConfiguration(String processDefId, List<ProcessHeaderField> allProcessesFields) {
        return ConfigurationDtoProcessHeaderFieldConverter.convertToDto(allProcessesFields.stream().filter(field -> field.getProcessDefId().equals(processDefId)).collect(Collectors.toList()));
    }

}
