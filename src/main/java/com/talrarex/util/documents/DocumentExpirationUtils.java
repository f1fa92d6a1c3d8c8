package com.talrarex.util.documents;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sprawdzanie ważności dokumentów: dokumenty, których data ważności minęła, a które nie są
 * jeszcze oznaczone jako wygasłe, dostają zdarzenie DOCUMENT_EXPIRED (akcje archiwum klasy
 * dokumentów), które oznacza je jako wygasłe.
 */
public class DocumentExpirationUtils {

	private static Logger logger = Logger.getLogger(DocumentExpirationUtils.class);

	public void test() {
		List<WfDocument> expired = FinderFactory.getDocumentFinder().findExpiredDocuments();
		logger.info("Dokumentów, których ważność minęła: " + expired.size());
		DocumentClassActionService actionService = SpringContext.getBean(DocumentClassActionService.class);
		for (WfDocument document : expired) {
			// Błąd jednego dokumentu nie wstrzymuje sprawdzania pozostałych.
			try {
				actionService.executeArchiveActions(document, DocumentEventTypes.DOCUMENT_EXPIRED);
			} catch (Exception e) {
				logger.error("Nie udało się obsłużyć wygaśnięcia dokumentu " + document.getId(), e);
			}
		}
	}
}
