/*
 * Saves the header fields of a selected imported section for the process, tying each one to the
 * process definition id before saving. Fields are not compared with header fields already stored,
 * and one audit entry is added per process.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessHeaderFieldConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessHeaderField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessHeaderFields {

    @Autowired
    private ProcessHeaderFieldService processHeaderFieldService;

    /**
     * A selected container with a null list saves nothing, as an empty list does.
     */
    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit) {
        // With no section or an unselected section, nothing is saved and no audit entry is
        // written.
        if (processDto.getHeaderFields() != null && processDto.getHeaderFields().getMetadata().isSelected()) {
            if (processDto.getHeaderFields().getList() != null) {
                for (ConfigurationDtoProcessHeaderField fieldDto : processDto.getHeaderFields().getList()) {
                    ProcessHeaderField processField = ConfigurationDtoProcessHeaderFieldConverter.convertToEntity(fieldDto);
                    // The DTO's process id overrides whatever the converter produced.
                    processField.setProcessDefId(processDto.getProcessDefId());
                    processHeaderFieldService.saveProcessHeaderField(processField);
                }
            }
            // The entry is written whenever the section is selected, including the null and empty
            // list cases, so there is one entry per process however many fields were saved.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_HEADER_FIELDS, processDto.getProcessDefId());
        }
    }
}
