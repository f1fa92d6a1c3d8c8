/*
 * Selects the document views assigned to one process definition and converts them, together with
 * all document classes, into export DTOs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessDocumentViews {
	
	@Autowired private DocumentClassService documentClassService;
	
	/**
	 * All document classes are loaded on every call, so the process exporter reads them once per
	 * process. The converter receives them together with the matched views. A view whose process
	 * id is null would fail in equals here.
	 */
	public List<ConfigurationDtoDocumentView> exportConfiguration(String processDefId, List<DocumentViewsTable> allProcessesView) {
		List<DocumentClass> docClasses = documentClassService.getAll();
		
		List<DocumentViewsTable> processViews = allProcessesView.stream()
				.filter(v -> v.getProc_def_id().equals(processDefId))
				.collect(Collectors.toList());
		
		return ConfigurationDtoDocumentViewConverter.convertToDto(processViews, docClasses);
	}
}
