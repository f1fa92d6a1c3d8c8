/*
 * Fills the documents column of every search result with a preview of its files. For each result
 * it asks DocumentsColumnResolver for the column variable. It then looks up the files of the
 * result's activity, or of its whole process when no activity is given, and wraps each file with
 * its translated document class name. The previews replace any earlier preview on the column,
 * leaving attach data untouched.
 */
package com.valdador.pwfl.features.documentspreview;

import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.features.documents.DocumentsColumn;
import com.valdador.pwfl.features.documents.DocumentsColumnResolver;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DocumentsPreviewEvaluator {
	
	/**
	 * Shared by all instances, taken once when the class is initialized.
	 */
	private static final FileFinder fileFinder = FinderFactory.getFileFinder();
	
	private AdvanceVariableForm variableForm;
	private List<AdvanceSearchResult> searchResults;
	
	public DocumentsPreviewEvaluator(AdvanceVariableForm variableForm, List<AdvanceSearchResult> searchResults) {
		this.variableForm = variableForm;
		this.searchResults = searchResults;
	}
	
	public void addDocumentsPreviewToSearchResults() {
		searchResults.forEach(result -> {
			// Every result gets the same position, taken from the form.
			String position = variableForm.getPosition();
			String processId = result.getProcessId();
			String activityId = result.getActivityId();
			AdvanceSearchResult.AdvanceVariable variable = DocumentsColumnResolver.createVariableIfNotExists(result, position);
			addPreviewDocument(variable, result, processId, activityId);
		});
	}
	
	private void addPreviewDocument(AdvanceSearchResult.AdvanceVariable variable, AdvanceSearchResult searchResult, String processId, String activityId) {
		// The cast relies on the variable's parameter being a DocumentsColumn, as the resolver
		// sets for variables it creates.
		DocumentsColumn documentsColumn = (DocumentsColumn) variable.getParameter();
		Optional<DocumentsPreview> documentsPreview = createDocumentsPreview(searchResult, processId, activityId);
		documentsColumn.setPreview(documentsPreview);
	}
	
	private Optional<DocumentsPreview> createDocumentsPreview(AdvanceSearchResult searchResult, String processId, String activityId) {
		// Information links are enabled only for results whose search link contains
		// ProcesActivity.do; the flag is copied into every preview of that result.
		boolean attachInformation = searchResult.getSearchLink().contains("ProcesActivity.do");
		List<DocumentPreview> documents = getDocuments(processId, activityId, attachInformation);
		DocumentsPreview documentsPreview = new DocumentsPreview(documents);
		// The preview object is never null, so the result is always present, even with an empty
		// file list.
		return Optional.ofNullable(documentsPreview);
	}
	
	private List<DocumentPreview> getDocuments(String processId, String activityId, boolean attachInformation) {
		List<DocumentPreview> documentsDto = Lists.newArrayList();
		List<WfFile> files = findFiles(processId, activityId);
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		files.forEach(file -> {
			// The translation is looked up once per file, so files sharing a class repeat the
			// lookup.
			String translatedDocClass = documentClassService.getDocumentClassTranslation(file.getDocumentClass().getId(), TranslatedFieldType.NAME); 
			DocumentPreview documentPreview = new DocumentPreview(file, processId, activityId, attachInformation, translatedDocClass);
			documentsDto.add(documentPreview);
		});
		return documentsDto;
	}
	
	private List<WfFile> findFiles(String processId, String activityId) {
		List<WfFile> files = Lists.newArrayList();
		// Blank means null, empty or whitespace only, so an activity id of " " loads the process
		// documents.
		if (StringUtils.isBlank(activityId)) {
			files = fileFinder.getDocumentsFromProcess(processId, "documentClass");
		} else {
			files = fileFinder.getDocumentsFromActivity(processId, activityId, "documentClass");
		}
		return files;
	}
}
