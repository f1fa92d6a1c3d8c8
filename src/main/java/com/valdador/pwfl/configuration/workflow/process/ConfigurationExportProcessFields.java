/*
 * Returns the fields of one process as export DTOs, keeping from the preloaded list only entries
 * whose process definition id equals the given id, in list order.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessFields {

    public List<ConfigurationDtoProcessField> exportConfiguration(String processDefId, List<ProcessField> allProcessesFields) {
        return ConfigurationDtoProcessFieldConverter.convertToDto(allProcessesFields.stream().filter(o -> o.getProcessDefId().equals(processDefId)).collect(Collectors.toList()));
    }

}
