/*
 * Imports the access rights attached to one process DTO by handing each right to the system rights
 * importer and adding one PROCESSES_RIGHTS audit entry per right under the process id. Nothing
 * happens when the rights container is missing or not selected.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessRights {

    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit) {
        if (processDto.getRights() == null || !processDto.getRights().getMetadata().isSelected()) {
            return;
        }
        for (ConfigurationDtoRight right : processDto.getRights().getList()) {
            // This class does no check against stored rights before the call.
            importRights.importRight(right);
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_RIGHTS, processDto.getProcessDefId());
        }
    }
}
