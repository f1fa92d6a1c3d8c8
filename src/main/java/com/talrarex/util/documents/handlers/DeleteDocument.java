/*
 * Handles a document event by looking the document up again in the archive by its document and
 * class ids, then deleting it. If the lookup finds nothing, it logs and returns without deleting.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import org.apache.log4j.Logger;

/**
 * Deletes from the archive the document an event is about; a document that is already gone is
 * left alone.
 */
public class DeleteDocument implements DocumentEventHandler
{
	private static Logger log = Logger.getLogger(DeleteDocument.class);

	public DeleteDocument(DocumentClassAction actionTable)
	{
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
	{
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(de.getDocument().getLDocumentId(), de.getDocument().getLDocClassId());
		// A null lookup means the document is already gone, so the delete call is skipped instead
		// of being made with null.
		if (doc == null) {
			log.info("Dokument " + de.getDocument().getLDocumentId() + " nie istnieje. Nie usuwam");
			return;
		}
		ds.deleteDocument(doc);
	}
}
