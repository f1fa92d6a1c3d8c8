/*
 * Imports the replacement variables of one process from a configuration DTO, within a transaction.
 * If the replacements section is absent or not selected, nothing is changed. In override mode the
 * process's stored replacement variables are deleted first. Then the replacement-type setting is
 * written and each listed replacement is saved. The caller passes the already loaded replacements
 * of all processes, and they are filtered here by process id to decide which entries already
 * exist. Each saved replacement is logged and recorded in the shared import audit under the
 * process id.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class ConfigurationImportProcessReplacements {

    /**
     * Process data name under which the replacement type value is stored; the settings import
     * excludes this name, so only this class writes it.
     */
    static final String PROCESS_REPLACEMENT_SETTING_NAME = "processReplacementVarType";

    @Autowired
    private ReplacementService replacementService;

    @Autowired
    private ProcessDataService processDataService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto,
                                    List<Replacement> allProcessesReplacementsInBase,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        // Returning here leaves stored data untouched even in override mode, because the deletion
        // only runs after this check.
        if (processDto.getReplacements() == null || !processDto.getReplacements().getMetadata().isSelected()) {
            return;
        }

        // Deletion comes before the empty-list check, so an override with a selected but empty
        // list still clears every replacement variable of the process.
        if (isOverrideMode) {
            replacementService.deleteReplacementVariables(processDto.getProcessDefId());
        }

        // The setting is written even when the list is empty, as long as the section is selected.
        updateProcessReplacementSetting(processDto);

        if (CollectionUtils.isEmpty(processDto.getReplacements().getList())) {
            return;
        }

        // This snapshot comes from the caller and is not updated inside the loop, so two DTO
        // entries with the same type and variable id that are not in the base both reach save.
        List<Replacement> processReplacementsInBase = allProcessesReplacementsInBase.stream()
                .filter(r -> r.getProcessDefId().equals(processDto.getProcessDefId()))
                .collect(Collectors.toList());

        for (ConfigurationDtoProcessReplacement replacementDto : processDto.getReplacements().getList()) {
            // An entry counts as existing when the stored type's string form equals the DTO type
            // and the variable ids are equal.
            boolean replacementExists = processReplacementsInBase.stream()
                    .anyMatch(r -> r.getType().toString().equals(replacementDto.getType())
                            && r.getVariableId().equals(replacementDto.getVariableId()));
            // Existing entries are skipped only in merge mode; in override mode every listed entry
            // is saved after the deletion above.
            if (replacementExists && !isOverrideMode)
                continue;

            Replacement replacement = ConfigurationDtoProcessReplacementConverter.convertToEntity(replacementDto);
            // The process id comes from the enclosing process DTO, not from the replacement DTO.
            replacement.setProcessDefId(processDto.getProcessDefId());

            replacementService.save(replacement);

            log.trace("[CONFIG TRANSFER] Replacement {} ({}) in process {} created",
                    replacementDto.getVariableId(), replacementDto.getType(), processDto.getProcessDefId());
            // One audit entry is added per saved replacement; skipped entries are not recorded.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_REPLACEMENTS, processDto.getProcessDefId());
        }
    }

    /**
     * Saves the replacement type value as process data with a null task type name; a null value
     * leaves the stored setting unchanged.
     */
    private void updateProcessReplacementSetting(ConfigurationDtoProcess processDto) {
        var replacementTypeValue = processDto.getReplacements().getReplacementTypeValue();
        if (replacementTypeValue != null) {
            processDataService.saveProcessData(processDto.getProcessDefId(), null,
                    PROCESS_REPLACEMENT_SETTING_NAME, replacementTypeValue);
        }
    }

}
