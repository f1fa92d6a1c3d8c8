/*
 * Writes the settings listed in one process DTO through the process data service, one call per
 * setting, and adds a PROCESSES_SETTINGS audit entry under the process id for each. The whole list
 * is skipped when the settings container is missing or not selected.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessSettings {

    @Autowired
    private ProcessDataService processDataService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit) {
        if (processDto.getSettings() == null || !processDto.getSettings().getMetadata().isSelected()) {
            return;
        }
        for (ConfigurationDtoProcessSetting optionDto : processDto.getSettings().getList()) {
            // Each value is saved under the combination of process id, task type name and field
            // name, with the process id taken from the parent process DTO and the rest from the
            // setting.
            processDataService.saveProcessData(processDto.getProcessDefId(), optionDto.getTaskTypeName(),
                    optionDto.getProcessFieldName(), optionDto.getProcessFieldValue());
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_SETTINGS, processDto.getProcessDefId());
        }
    }
}
