/*
 * Imports the rights attached to one process from a configuration DTO, within a transaction. When
 * the rights section is present and selected, override mode first deletes the process's non-global
 * protections and clears the rights tree of each affected resource. Every right in the list is
 * then passed to the system rights importer and recorded in the import audit under the process id.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionDto;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionService;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class ConfigurationImportProcessRights {

    @Autowired
    private ConfigurationImportSystemRights importRights;
    @Autowired
    private ProcessProtectionService processProtectionService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        if (processDto.getRights() == null || !processDto.getRights().getMetadata().isSelected()) {
            return;
        }

        // Deletion runs before the import, so the imported rights replace the process-specific
        // ones instead of adding to them.
        if (isOverrideMode) {
            deleteExistingRightsForProcessDefId(processDto.getProcessDefId(), processDto.getRights());
        }

        // Each right adds its own audit entry, so a process with three rights is recorded three
        // times under the same id.
        for (final ConfigurationDtoRight right : processDto.getRights().getList()) {
            importRights.importRight(right);
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_RIGHTS, processDto.getProcessDefId());
        }
    }

    /**
     * Repeats the caller's selected check, so a null or unselected container returns without
     * deleting anything. Global protections are kept; only process-specific ones are removed.
     */
    private void deleteExistingRightsForProcessDefId(String processDefId, ConfigurationDtoRightsContainer rightsContainer) {
        if (rightsContainer == null || !rightsContainer.getMetadata().isSelected()) {
            return;
        }

        // The filtered list is built once and then used both for deletion and for collecting
        // resource ids.
        var processProtections = processProtectionService.getProcessProtectionsForProcess(processDefId).stream()
                .filter(p -> p.getIsGlobal() == false)
                .toList();

        for (var processProtection : processProtections) {
            processProtectionService.deleteProcessProtection(processProtection);
        }

        // Collecting into a set means each resource's rights tree is cleared once, even when
        // several protections point to it.
        Set<String> resourceIdsWithRemovedRights = processProtections.stream()
                .map(ProcessProtectionDto::getResourceId)
                .collect(Collectors.toSet());

        // Trees are cleared through the Hibernate session from the transaction wrapper, after all
        // protections have been deleted.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            for (var rightResourceId : resourceIdsWithRemovedRights) {
                Authorization.clearRightsTree(session, rightResourceId);
            }
        });
    }

}
