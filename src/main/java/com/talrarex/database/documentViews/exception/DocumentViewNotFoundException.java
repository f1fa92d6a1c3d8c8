/*
 * Unchecked exception for a document view that cannot be found, so callers need not declare it.
 */
package com.talrarex.database.documentViews.exception;

public class DocumentViewNotFoundException  extends RuntimeException{

	public DocumentViewNotFoundException(String message) {
        super(message);
    }
	
}
