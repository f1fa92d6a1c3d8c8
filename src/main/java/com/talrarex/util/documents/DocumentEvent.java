package com.talrarex.util.documents;

import com.talrarex.util.DocumentData;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Zdarzenie dotyczace dokumentu przekazywane do handlerow akcji klasy dokumentow.
 */
@Getter
@AllArgsConstructor
public class DocumentEvent {

	/** dokument, ktorego dotyczy zdarzenie */
	private final DocumentData document;

	private final DocumentEventTypes eventType;
}
