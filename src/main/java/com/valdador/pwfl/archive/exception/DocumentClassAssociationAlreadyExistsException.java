/*
 * Unchecked exception for a document class association that already exists; each constructor
 * passes its message and cause straight to RuntimeException.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassAssociationAlreadyExistsException extends RuntimeException {

    public DocumentClassAssociationAlreadyExistsException()  {
        super();
    }

    public DocumentClassAssociationAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentClassAssociationAlreadyExistsException(String message)  {
        super(message);
    }

    public DocumentClassAssociationAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
