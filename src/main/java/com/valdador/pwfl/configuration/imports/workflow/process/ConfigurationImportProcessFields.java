/*
 * Saves every field of a selected imported field section for the process, setting each field's
 * process id first. Fields are passed to saveProcessField without being compared with fields
 * already stored. One audit entry is added per process after the loop.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessFieldConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessFields {

    @Autowired
    private ProcessFieldService processFieldService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<ProcessField> allProcessesFieldsInBase,
                                    ConfigurationTransferAudit importAudit) {
        List<ProcessField> processFieldsListInBase = allProcessesFieldsInBase.stream()
                .filter(field -> field.getProcessDefId().equals(processDto.getProcessDefId()))
                .collect(Collectors.toList());

        // An absent or unselected section saves nothing and adds no audit entry.
        if (processDto.getFields() != null && processDto.getFields().getMetadata().isSelected()) {
            for (ConfigurationDtoProcessField fieldDto : processDto.getFields().getList()) {
                ProcessField processField = ConfigurationDtoProcessFieldConverter.convertToEntity(fieldDto);
                // The DTO's process id replaces whatever the converter set, tying each field to
                // the process being imported.
                processField.setProcessDefId(processDto.getProcessDefId());
                processFieldService.saveProcessField(processField);
            }
            // The entry is added once per process, even when the list is empty, so the audit
            // records that the section was imported rather than how many fields it held.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_FIELDS, processDto.getProcessDefId());
        }
    }
}
