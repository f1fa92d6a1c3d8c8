/*
 * Exports the document views of one process. It keeps the views whose process definition id
 * matches and converts them together with the full list of document classes, which the converter
 * receives alongside the views.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessDocumentViews {

    @Autowired
    private DocumentClassService documentClassService;

    public List<ConfigurationDtoDocumentView> exportConfiguration(String processDefId, List<DocumentViewsTable> allProcessesView) {
        // Fetched from the service on each call rather than passed in, unlike the views list,
        // which the caller loads once.
        List<DocumentClass> docClasses = documentClassService.getAll();
        List<DocumentViewsTable> processViews = allProcessesView.stream()
                .filter(v -> v.getProc_def_id().equals(processDefId))
                .collect(Collectors.toList());
        return ConfigurationDtoDocumentViewConverter.convertToDto(processViews, docClasses);
    }

}
