/*
 * Contract for an action run on a document event within an activity transaction; implementations
 * may throw any exception.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.util.documents.DocumentEvent;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;

/**
 * Akcja wykonywana na zdarzenie dokumentu.
 */
public interface DocumentEventHandler {

	void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception;
}
