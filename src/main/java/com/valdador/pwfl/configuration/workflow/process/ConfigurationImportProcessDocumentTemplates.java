/*
 * Creates document templates for one process from the imported DTO and skips any template whose
 * name already exists for that process. Existing templates are looked up in the preloaded list of
 * every process's templates, narrowed to this process id. Each created template is saved through
 * the template service and adds one audit entry for the process.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class ConfigurationImportProcessDocumentTemplates {

    @Autowired
    private DocumentTemplateService documentTemplateService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentTemplateTable> allProcessesTemplatesInBase, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        if (processDto.getTemplates() == null || !processDto.getTemplates().getMetadata().isSelected()) {
            return;
        }

        if (CollectionUtils.isEmpty(processDto.getTemplates().getList())) {
            return;
        }

        // The list is narrowed once before the loop, so each DTO below is compared only with
        // templates of its own process.
        List<DocumentTemplateTable> processTemplatesInBase = allProcessesTemplatesInBase.stream()
                .filter(t -> t.getProcessId().equals(processDto.getProcessDefId()))
                .collect(Collectors.toList());
        for (ConfigurationDtoProcessDocumentTemplate templateDto : processDto.getTemplates().getList()) {

            // Names are compared exactly; if a DTO's name equals any existing template name of
            // this process, nothing is saved for it.
            Optional<DocumentTemplateTable> templateInBase = processTemplatesInBase.stream()
                    .filter(t -> t.getTemplateName().equals(templateDto.getTemplateName()))
                    .findAny();

            // existing templates are left untouched, also in override mode
            if (templateInBase.isPresent()) {
                continue;
            }
            DocumentTemplateTable template = ConfigurationDtoProcessDocumentTemplateConverter.convertToEntity(templateDto);
            // The process id is set after conversion, so the saved template belongs to the process
            // being imported whatever the conversion filled in.
            template.setProcessId(processDto.getProcessDefId());
            documentTemplateService.save(template);
            log.trace("[CONFIG TRANSFER] Document template {} in process {} created", templateDto.getTemplateName(), processDto.getProcessDefId());
            // Each created template adds one audit element, so three new templates add three
            // entries with the same process id.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_TEMPLATES, processDto.getProcessDefId());
        }
    }

}
