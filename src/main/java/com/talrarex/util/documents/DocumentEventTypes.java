package com.talrarex.util.documents;

/**
 * Zdarzenia dotyczace dokumentu, na ktore reaguja akcje klasy dokumentow.
 */
public enum DocumentEventTypes {
	/** nowy dokument dodany do archiwum */
	NEW_DOCUMENT_IN_ARCHIVE,
	/** nowy dokument dodany w procesie */
	NEW_DOCUMENT_IN_PROCESS,
	/** zmiana danych procesu, do ktorego podlaczony jest dokument */
	CHANGE_PROCESS_DATA,
	/** uplynela data waznosci dokumentu */
	DOCUMENT_EXPIRED,
	/** dokument usuniety z archiwum */
	DELETE_DOCUMENT_FROM_ARCHIVE
}
