/*
 * Imports the field definitions of one process. When the fields section is selected, override mode
 * first deletes this process's fields found in the preloaded list of all processes' fields. Then
 * every DTO field is converted, tied to the process id and saved. One audit entry is recorded for
 * the process, however many fields were saved.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessField;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class ConfigurationImportProcessFields {

    @Autowired
    private ProcessFieldService processFieldService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<ProcessField> allProcessesFieldsInBase, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        if (processDto.getFields() == null || !processDto.getFields().getMetadata().isSelected()) {
            return;
        }

        if (isOverrideMode) {
            // Deletion works from the preloaded list, not a fresh read, so fields missing from
            // that list stay in place.
            deleteProcessFieldsForProcessDefId(processDto.getProcessDefId(), allProcessesFieldsInBase);
        }

        for (ConfigurationDtoProcessField fieldDto : processDto.getFields().getList()) {
            ProcessField processField = ConfigurationDtoProcessFieldConverter.convertToEntity(fieldDto);
            processField.setProcessDefId(processDto.getProcessDefId());
            // Nothing is matched against existing fields here; every DTO field goes to
            // saveProcessField.
            processFieldService.saveProcessField(processField);
        }
        importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_FIELDS, processDto.getProcessDefId());
    }

    private void deleteProcessFieldsForProcessDefId(String processDefId, List<ProcessField> allProcessesFieldsInBase) {
        allProcessesFieldsInBase.stream()
                .filter(field -> field.getProcessDefId().equals(processDefId))
                .forEach(((EditableService) processFieldService)::delete);
    }

}
