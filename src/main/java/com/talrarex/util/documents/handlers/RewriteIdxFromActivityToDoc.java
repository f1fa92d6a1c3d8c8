/*
 * Copies process variable values back onto a document's indexes, the reverse of the index-rewrite
 * handlers. It reads the process context and maps each variable onto an index id through the
 * reverse mapping. It then runs the document class patterns over the new values and writes them to
 * the database. Finally it refreshes the full-text index when the document class uses indexing,
 * and clears the document search cache.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.database.ActionTable;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

public class RewriteIdxFromActivityToDoc implements DocumentEventHandler {

	String activityId;
	String processId;
	HashMap<String, String> indexes;
	/**
	 * Both constructors build the same state, one from an ActionTable and one from a
	 * DocumentClassAction, each taking the mapping from its second value.
	 */
	public RewriteIdxFromActivityToDoc(String activityId,
			String processId, ActionTable at) {

		indexes = CoreTools
				.getReverseMappingForAction(at.getActionValue2());

		this.activityId = activityId;
		this.processId = processId;

	}
	
	public RewriteIdxFromActivityToDoc(String activityId,
			String processId, DocumentClassAction at) {

		indexes = CoreTools
				.getReverseMappingForAction(at.getValue2());

		this.activityId = activityId;
		this.processId = processId;

	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent) {
		ProcessService processService = ServiceFactory.getProcessService();
		DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);		
		
		Map<String, Object> processContext = processService.getProcessContext(processId);

		Map<Long, Object> newDocumentIndexes = new HashMap<>();
		Object processVariableValue;
		
		// Keys must parse as longs, or parseLong throws NumberFormatException. A variable missing
		// from the context gives a null index value: {12=invoiceNo} with no invoiceNo yields
		// {12=null}.
		for (Map.Entry<String, String> indexEntry : indexes.entrySet()) {
			processVariableValue = processContext.get(indexEntry.getValue());
			newDocumentIndexes.put(Long.parseLong(indexEntry.getKey()), processVariableValue);
		}
		
		HashMap<String, Object> indexesToUpdate = new HashMap<>();
		// executePatterns returns the values to store, keyed by index id; the keys are turned back
		// into strings for UpdateIndeciesToDB.
		for (Map.Entry<Long, Object> entry : documentClassService.executePatterns(newDocumentIndexes).entrySet()) {
			indexesToUpdate.put(entry.getKey().toString(), entry.getValue());
		}
		
		DocumentData documentData = documentEvent.getDocument();
		CoreTools.UpdateIndeciesToDB(indexesToUpdate, String.valueOf(documentData.getLDocClassId()), String.valueOf(documentData.getLDocumentId()));

		DocumentService documentService = ServiceFactory.getDocumentService();
		// Looked up by the document's file id to reach its file and document class.
		WfDocument doc = documentService.getDocument(Long.valueOf(documentData.getLFileId()));
		if (doc.getFile().getDocumentClass().isIndexing()) {
			saveFullTextSearchIndex(doc);
		}

		// Runs on every call, whether or not full-text indexing was done.
		SpringContext.getBean(DocumentSearchCache.class).invalidateAll();
	}
	
	/**
	 * Reads the file's indexes inside a Hibernate transaction, after the database update above. It
	 * then adds the file with its content stream and document class to the full-text index under
	 * the document id.
	 */
	private void saveFullTextSearchIndex(WfDocument doc) {
		FileService fs = ServiceFactory.getFileService();

		TransactionWrapper.get().doInHibernateTransaction(

				(Session session) -> {

					Map<Long, Object> newIndexes = fs.getFileIndexes(doc.getFile()
							.getId(), doc.getDocumentClassId());
					IndexFiles.addFile(fs
							.getFileInputStream(doc.getFile().getId()), doc.getFile(), doc
							.getFile().getDocumentClass(), String.valueOf(doc.getId()),
							newIndexes);
				});
	}
}
