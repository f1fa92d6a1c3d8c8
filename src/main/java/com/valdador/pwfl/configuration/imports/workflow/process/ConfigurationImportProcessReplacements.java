/*
 * Imports the replacements listed in one process DTO, adding only those the database does not
 * already hold for that process. The caller supplies every stored replacement across all
 * processes, and this list is narrowed here to the DTO's process. Each DTO entry is matched on
 * type and variable id, and unmatched entries are converted, tied to the process, saved and
 * recorded in the audit.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessReplacementConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessReplacements {

    @Autowired
    private ReplacementService replacementService;

    /**
     * Example: if the base holds two replacements for process A and the DTO lists three, one of
     * which has the same type and variable id as a stored one, two are saved and the audit gets
     * two PROCESSES_REPLACEMENTS entries for A.
     */
    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<Replacement> allProcessesReplacementsInBase,
                                    ConfigurationTransferAudit importAudit) {
        // A missing container, or one not marked selected, means replacements are not part of this
        // import, so nothing is read or written.
        if (processDto.getReplacements() == null || !processDto.getReplacements().getMetadata().isSelected()) {
            return;
        }

        final List<Replacement> processReplacementsInBase = allProcessesReplacementsInBase.stream()
                .filter(r -> r.getProcessDefId().equals(processDto.getProcessDefId()))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(processDto.getReplacements().getList())) {
            for (ConfigurationDtoProcessReplacement replacementDto : processDto.getReplacements().getList()) {
                Optional<Replacement> replacementInBase = processReplacementsInBase.stream()
                        .filter(r -> r.getType().toString().equals(replacementDto.getType())
                                && r.getVariableId().equals(replacementDto.getVariableId()))
                        .findAny();
                if (replacementInBase.isPresent()) {
                    // Existing replacements are never overridden
                    replacementDto.getMetadata().setCanBeOverride(false);
                    if (replacementDto.getMetadata().isCanBeOverride()) {
                    }
                } else {
                    Replacement replacement = ConfigurationDtoProcessReplacementConverter.convertToEntity(replacementDto);
                    // The converted entity takes its process id from the enclosing process DTO.
                    replacement.setProcessDefId(processDto.getProcessDefId());
                    replacementService.save(replacement);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_REPLACEMENTS, processDto.getProcessDefId());
                }
            }
        }
    }
}
