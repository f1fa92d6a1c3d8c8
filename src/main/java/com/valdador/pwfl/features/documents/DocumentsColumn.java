/*
 * Carries the optional document preview and attach data for one search result's extra column.
 */
package com.valdador.pwfl.features.documents;

import com.valdador.pwfl.features.documentsattach.DocumentsAttach;
import com.valdador.pwfl.features.documentspreview.DocumentsPreview;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

public class DocumentsColumn {

	public static final String DOCUMENT_COLUMN_VAR_NAME = "documentExtraColumn";

	/**
	 * Starts empty, so readers get an empty Optional rather than null until a value is set.
	 */
	@Getter @Setter
	private Optional<DocumentsPreview> preview = Optional.empty();
	
	@Getter @Setter
	private Optional<DocumentsAttach> attach = Optional.empty();
	
}
