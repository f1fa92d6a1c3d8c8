/*
 * Declares view lookups by process definition, name or user, plus adding, changing and deleting
 * views. It also checks whether global settings permit an external preview.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;

import java.util.List;

/**
 * Document views: how the documents of a process or task are listed and previewed.
 */
public interface DocumentViewsService extends EditableService<DocumentViewsTable, Long> {

	/**
	 * The DAO is a settable dependency of the service.
	 */
	void setDao(DocumentViewsDao dao);

	DocumentViewsTable getDocumentView(String processDefId, String documentViewName);

	List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId);

	List<DocumentViewsTable> getDocumentViewsByUsername(String username);

	long addDocumentView(DocumentViewsTable documentViewsTable);

	void changeDocumentView(DocumentViewsTable view);

	/**
	 * This overload also takes the process definition id, unlike the id-only form below.
	 */
	void deleteDocumentViewById(Long id, String procDefId);

	void deleteDocumentViewById(Long id);

	/**
	 * Decides this for one file and one external source, OneDrive or Google Docs, within a process
	 * and activity definition. The result is a boxed Boolean.
	 */
	Boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(String procDefId, String actDefId, DocumentViewDto file,
			DocumentViewExternalSource documentViewExternalSource);
}
