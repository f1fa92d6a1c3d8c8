/*
 * Imports the settings of one process, stored as process data entries, from a configuration DTO
 * within a transaction. Field names in the skip set are neither deleted nor imported here. In
 * override mode the process's other stored settings are deleted first. Then each remaining DTO
 * setting is saved with its task type name, field name and value, logged, and added to the import
 * audit.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class ConfigurationImportProcessSettings {

    /**
     * The replacement-type name is read from the replacements importer's constant, so both classes
     * use the same name.
     */
    private static final Set<String> PROCESS_SETTINGS_TO_SKIP = Set.of( // these are imported in another step
            ConfigurationImportProcessReplacements.PROCESS_REPLACEMENT_SETTING_NAME,
            "processDocClassType");

    @Autowired
    private ProcessDataService processDataService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        if (processDto.getSettings() == null || !processDto.getSettings().getMetadata().isSelected()) {
            return;
        }

        // The ids are collected into a list first and then deleted one by one, while skipped names
        // keep their stored values.
        if (isOverrideMode) {
            var processSettingsToDelete = processDataService.findProcessDataForProcess(processDto.getProcessDefId()).stream()
                    .filter(s -> !PROCESS_SETTINGS_TO_SKIP.contains(s.getProcessFieldName()))
                    .map(ProcessData::getId)
                    .toList();
            processSettingsToDelete.forEach(processDataService::deleteProcessData);
        }

        // The DTO list is filtered as well, so skipped names are not imported here even when the
        // source contains them.
        var settingsToImport = processDto.getSettings().getList().stream()
                .filter(s -> !PROCESS_SETTINGS_TO_SKIP.contains(s.getProcessFieldName()))
                .toList();

        for (ConfigurationDtoProcessSetting optionDto : settingsToImport) {
            processDataService.saveProcessData(processDto.getProcessDefId(), optionDto.getTaskTypeName(),
                    optionDto.getProcessFieldName(), optionDto.getProcessFieldValue());

            log.trace("[CONFIG TRANSFER] Settings in process {} updated", processDto.getProcessDefId());
            // One audit entry is added per saved setting, all under the same process id.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_SETTINGS, processDto.getProcessDefId());
        }
    }

}
