package com.talrarex.util.documents.handlers;

/**
 * Rodzaje akcji (handlerow) wykonywanych na zdarzenia dokumentow klasy dokumentow.
 */
public enum DocumentHandlerTypes {
	/** utworzenie nowego procesu z dokumentem */
	CREATE_NEW_PROCESS,
	/** dolaczenie dokumentu do procesu */
	ADD_DOC_TO_PROCESS,
	/** przepisanie indeksow z procesu do dokumentu */
	REWRITE_IDX_FROM_PROCESS_TO_DOC,
	/** usuniecie dokumentu */
	DELETE_DOCUMENT,
	/** przepisanie indeksow z dokumentu do procesu */
	REWRITE_IDX_FROM_DOC_TO_PROCESS,
	/** uruchomienie klasy wdrozenia (DocumentEventHandler) */
	RUN_SCRIPT
}
