/*
 * Wraps the preview list for one search result, exposing its size and its JSON form.
 */
package com.valdador.pwfl.features.documentspreview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class DocumentsPreview {
	
	public static final String FEATURE_KEY = "process-search-documents-preview";
	
	private static final ObjectMapper mapper = new ObjectMapper();

	
	private List<DocumentPreview> documents;
	
	public DocumentsPreview(List<DocumentPreview> documents) {
		this.documents = documents;	
	}
	
	public int getCount() {
		return this.documents.size();
	}
	
	public List<DocumentPreview> getDocuments() {
		return this.documents;
	}
	
	public void setDocuments(List<DocumentPreview> documents) {
		this.documents = documents;
	}
	
	public String getDocumentsAsJson() throws JsonProcessingException {
		// Jackson serializes each DocumentPreview through its getters, so the JSON includes the
		// computed url and urlInformation values along with the file fields.
		return mapper.writeValueAsString(this.documents);
	}
}
