/*
 * Imports the header fields of one process. When the section is selected, override mode first
 * deletes every header field the service currently returns for the process. Then each DTO header
 * field is converted, tied to the process id and saved. One audit entry is recorded for the
 * process whenever the section is selected, even if no field was saved.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessHeaderField;
import com.valdador.pwfl.support.EditableService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class ConfigurationImportProcessHeaderFields {

    @Autowired
    private ProcessHeaderFieldService processHeaderFieldService;


    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        if (processDto.getHeaderFields() == null || !processDto.getHeaderFields().getMetadata().isSelected()) {
            return;
        }

        if (isOverrideMode) {
            // Unlike process fields, existing header fields are read from the service at this
            // point rather than taken from a preloaded list.
            deleteProcessHeaderFieldsForProcess(processDto.getProcessDefId());
        }

        // A selected section with a null list saves nothing, as an empty list does.
        if (processDto.getHeaderFields().getList() != null) {
            for (ConfigurationDtoProcessHeaderField fieldDto : processDto.getHeaderFields().getList()) {
                ProcessHeaderField processField = ConfigurationDtoProcessHeaderFieldConverter.convertToEntity(fieldDto);
                processField.setProcessDefId(processDto.getProcessDefId());
                processHeaderFieldService.saveProcessHeaderField(processField);
            }
        }
        // This is recorded outside the null check, so a selected but null or empty list still
        // counts as imported in the audit.
        importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_HEADER_FIELDS, processDto.getProcessDefId());
    }

    private void deleteProcessHeaderFieldsForProcess(String processDefId) {
        processHeaderFieldService.getProcessHeaderFields(processDefId)
                .forEach(((EditableService) processHeaderFieldService)::delete);
    }

}
