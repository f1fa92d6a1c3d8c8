/*
 * Copies the template name between template rows and transfer DTOs in both directions, and uses it
 * as the DTO display value. The list method converts each row and then sorts by that name with
 * nulls last, so the export order does not depend on row order.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the document templates of a process; the process id is set by the importer.
 */
public class ConfigurationDtoProcessDocumentTemplateConverter {

    public static List<ConfigurationDtoProcessDocumentTemplate> convertToDto(List<DocumentTemplateTable> templates) {
        return templates.stream()
                .map(ConfigurationDtoProcessDocumentTemplateConverter::convertToDto)
                .sorted(Comparator.comparing(t -> t.getMetadata().getDisplayValue(), Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessDocumentTemplate convertToDto(DocumentTemplateTable template) {
        ConfigurationDtoProcessDocumentTemplate dto = new ConfigurationDtoProcessDocumentTemplate();
        dto.getMetadata().setDisplayValue(template.getTemplateName());
        dto.setTemplateName(template.getTemplateName());
        return dto;
    }

    public static DocumentTemplateTable convertToEntity(ConfigurationDtoProcessDocumentTemplate dto) {
        // Only the name is set; every other field of the new row keeps whatever value its
        // constructor gives it.
        DocumentTemplateTable template = new DocumentTemplateTable();
        template.setTemplateName(dto.getTemplateName());
        return template;
    }
}
