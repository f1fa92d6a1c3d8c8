/*
 * Declares reading, adding, updating and deleting WfDocument objects, and attaching them to a
 * process activity for a user, either as an object or by document id and class id.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface DocumentService {

	WfDocument getDocument(Long documentId, Long documentClassId);

	void updateDocument(WfDocument document);

	void deleteAllDocumentVersions(WfDocument document);

	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

	/**
	 * Adds the acceptClosed flag to the four-argument overload.
	 */
	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId, boolean acceptClosed);

	WfDocument getDocument(Long fileId);

	WfDocument addDocument(DocumentDefinition definition);

	void deleteDocument(WfDocument document);

	void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId);

}
