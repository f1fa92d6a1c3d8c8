/*
 * Adds document templates from an imported process when the process has no stored template of that
 * name. Stored templates with the same name are left unchanged. Each newly saved template adds one
 * audit entry for the process.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessDocumentTemplateConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessDocumentTemplates {

    @Autowired
    private DocumentTemplateService documentTemplateService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentTemplateTable> allProcessesTemplatesInBase,
                                    ConfigurationTransferAudit importAudit) {
        // A null section, an unselected section or an empty list imports nothing.
        if (processDto.getTemplates() != null && processDto.getTemplates().getMetadata().isSelected() &&
                CollectionUtils.isNotEmpty(processDto.getTemplates().getList())) {

            // Restricting the check to this process means a template of the same name on another
            // process does not block the import.
            List<DocumentTemplateTable> processTemplatesInBase = allProcessesTemplatesInBase.stream()
                    .filter(t -> t.getProcessId().equals(processDto.getProcessDefId())).collect(Collectors.toList());

            for (ConfigurationDtoProcessDocumentTemplate templateDto : processDto.getTemplates().getList()) {
                Optional<DocumentTemplateTable> templateInBase = processTemplatesInBase.stream()
                        .filter(t -> t.getTemplateName().equals(templateDto.getTemplateName())).findAny();

                if (templateInBase.isPresent()) {
                    // Only the flag on the DTO is cleared; the stored template is not touched.
                    if (templateDto.getMetadata().isCanBeOverride()) {
                        // TODO: I don't know what should we do in this case
                        templateDto.getMetadata().setCanBeOverride(false);
                    }
                } else {
                    DocumentTemplateTable template = ConfigurationDtoProcessDocumentTemplateConverter.convertToEntity(templateDto);
                    // The process id is set after conversion, so the saved row belongs to the
                    // process being imported whatever the converter set.
                    template.setProcessId(processDto.getProcessDefId());
                    documentTemplateService.save(template);
                    // One audit entry is added per saved template, so importing three new
                    // templates adds three entries with the same process id.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_TEMPLATES, processDto.getProcessDefId());
                }
            }
        }
    }
}
